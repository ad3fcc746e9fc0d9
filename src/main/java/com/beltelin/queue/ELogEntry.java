/*
 * Holds one worker log record (worker id, status code, client socket and request text) and turns
 * it into an access-log line when toString is called. The timestamp is taken when the line is
 * formatted, not when the entry is made.
 */
package com.beltelin.queue;

import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 *  --------------------------------------------------------------------
 *              ELogEntry -- Logging event for Worker threads
 *  --------------------------------------------------------------------
 */

public class ELogEntry extends E {

    private String code = "no code";
    private Socket soc = null;
    private String msg = "no message";
    private int wrkid = -1;

    public ELogEntry(int _wrkid, String _code, Socket _soc, String _msg) {
        wrkid = _wrkid;
        code = _code;
        soc = _soc;
        msg = _msg;
    }

    /**
     * 
     *      toString method.
     */

    public String toString() {
        String outstr;
        String ip = ""; /* client IP */

        // Day, month name, year and time, in the JVM's default locale and time zone.
        String timestamp = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss")
                .format(new Date());

        /*
         *              Resolve the IP to a hostname, if possible.
         */
        if (soc != null) {
            InetAddress _ip = soc.getInetAddress();
            // getHostName may do a reverse lookup each time the entry is formatted; with no socket
            // the host part stays empty.
            ip = _ip.getHostName();
            if (ip == null)
                ip = _ip.getHostAddress();
        }

        /*
         *              Sanitize the request - only print the first line.
         */
        if (msg.indexOf("\n") != -1)
            msg = msg.substring(0, msg.indexOf("\n")) + "...";

        // Only the first line of the message is kept, followed by "...", so "GET /\nHost: x"
        // prints as host -- [time] "GET /..." (200) <3>.
        outstr = ip + " -- " + "[" + timestamp + "]" + " \"" + msg + "\""
                + " (" + code + ")" + " <" + wrkid + ">" + "\n";

        return outstr;
    }

}
