/*
 * Holds status-code constants with their reason texts, and helpers that copy a POST body to a CGI
 * process, decode and parse query strings, and write HTTP/1.0 responses. The responses are error
 * pages, bare status lines, whole files, header-only replies and a status line with a content
 * type. Every response separates lines with a bare "\n". The reason table is filled once in the
 * static initializer and read by SayError.
 */
package com.beltelin.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

/*
 *  --------------------------------------------------------------------
 *              HTTP -- HTTP specific helper functions.
 *  --------------------------------------------------------------------
 */

public class HTTP {
    /* HTTP codes */
    public static final String OK = "200";
    public static final String BAD_REQ = "400";
    public static final String FORBID = "403";
    public static final String NOT_FOUND = "404";
    public static final String INT_ERROR = "500";
    public static final String NOT_IMPL = "501";

    /* Error strings */
    static Hashtable m_errors = new Hashtable();
    static {
        // SayError looks up reason texts by these code strings; a code missing from the table
        // prints as "null".
        m_errors.put(OK, "OK");
        m_errors.put(BAD_REQ, "Bad Request");
        m_errors.put(FORBID, "Forbidden");
        m_errors.put(NOT_FOUND, "Not Found");
        m_errors.put(INT_ERROR, "Internal Error");
        m_errors.put(NOT_IMPL, "Not Implemented");
    }

    /**
     * 
     *      Store output from the client and spew it into the CGI interpreter.
     */

    public static void CGICopyStream(BufferedReader r, OutputStream cos,
            Hashtable i_hdr) throws Exception {
        /*
         *              Did we get a valid content length?
         */
        int content_length = Integer.parseInt((String) i_hdr.get("content-length:"));

        // processHTTP keeps the colon in lowercased header names, hence the "content-length:" key;
        // a length of 0 is treated as missing.
        if (content_length == 0)
            throw new Exception("Missing Content-Length: in POST");

        if (content_length < 0)
            throw new Exception("Invalid Content-Length: in POST");

        /*
         *              Security--can't upload too much.
         */
        final int MAX_POST_UPLOAD = 500000; /* 500k max upload */

        // Bodies over 500000 bytes are refused before any buffer is allocated.
        if (content_length > MAX_POST_UPLOAD) {
            String msg = "Rejecting upload of " + content_length + " bytes";
            msg += "\nOnly " + MAX_POST_UPLOAD + " bytes are allowed\n";

            throw new Exception(msg);
        }

        char[] data = new char[content_length];

        /*
         *              Content-Length counts bytes: tot is the byte count of
         *              the nc chars read so far.
         */
        int n = 0;
        int nc = 0;
        int tot = 0;
        while (tot < content_length) {
            // Each read asks for at most content_length - tot more chars, and tot is then
            // recomputed as the byte length of all chars so far in the default charset. With
            // content length 5 and "café" read in UTF-8, nc is 4 but tot is 5, so the loop ends.
            n = r.read(data, nc, content_length - tot);
            // A negative count means the stream ended before the declared length.
            if (n < 0)
                throw new Exception("Premature end of POST data after "
                        + tot + " of " + content_length + " bytes");
            nc += n;
            tot = new String(data, 0, nc).getBytes().length;
        }

        System.err.println("Got: " + tot + " " + n + " bytes ("
                + content_length + ")");

        // Uses the default charset; the writer is flushed but not closed, so cos stays open for
        // the caller.
        BufferedWriter bf = new BufferedWriter(new OutputStreamWriter(cos));
        bf.write(data, 0, nc);
        bf.flush();
    }

    /**
     * 
     *      Decode a query string.
     */

    public static String decode(String s) {

        // "+" becomes a space and each %XX becomes one char with that hex code, so "a+b%41" gives
        // "a bA".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {

                case '+': {
                    sb.append(' ');
                    break;
                }

                case '%': {
                    try {
                        // If the two chars after "%" are missing or are not hex, the "%" is kept
                        // and the following chars are copied normally: "%G1" and "100%" stay
                        // unchanged.
                        sb.append((char) Integer.parseInt(s
                                .substring(i + 1, i + 3), 16));
                        i += 2;
                        break;
                    } catch (Exception e) {
                        sb.append(c);
                        break;
                    }
                }

                default: {
                    sb.append(c);
                    break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * 
     *      Parse
     */

    public static Hashtable ParseQueryString(String _qs) {
        // A null query string gives null.
        if (_qs == null) {
            return null;
        }

        Hashtable args = new Hashtable();
        // Splitting on "&" happens before decoding, so %26 stays inside its value. Tokens without
        // "=" are skipped and a repeated key overwrites the earlier value: "a=1&b&a=2" gives
        // {a=2}.
        StringTokenizer st = new StringTokenizer(_qs, "&");
        String tok;
        while (st.hasMoreTokens()) {
            tok = st.nextToken();
            int eq_i = tok.indexOf('=');
            if (eq_i == -1) {
                continue;
            }

            String key = tok.substring(0, eq_i);
            String val = tok.substring(eq_i + 1);

            key = decode(key);
            val = decode(val);

            args.put(key, val);
        }

        // When no pair remains, the result is null rather than an empty table.
        if (args.size() <= 0) {
            return null;
        }

        return args;
    }

    /**
     * 
     *      Format an error.
     */

    public static void SayError(String code, OutputStream os, String msg) {

        // The status line always reads 200; the given code and its reason appear only in the HTML
        // body, e.g. "404 : Not Found".
        String et = (String) m_errors.get(code);

        String errmsg = "HTTP/1.0 200" + "\n" + "Content-type: text/html" + "\n"
                + "\n" + "<HTML><BODY>" + "<BR>" + "<I>Hiawatha v 0.1</I>"
                + "<BR>" + "<FONT color='red'>" + code + " : " + et + "</FONT>"
                + "<BR>" + msg + "</BODY></HTML>" + "\n";

        // Write failures are ignored, so this method never throws to its caller.
        try {
            os.write(errmsg.getBytes());
        } catch (Exception e) {
        }
    }

    /**
     * Logs the code and message to standard error, and sends only a status line with the code
     * followed by a blank line.
     */
    private static void SayRealHttpError(String code, OutputStream os, String msg) {
        System.err.println(code + " : " + msg);

        String errmsg = "HTTP/1.0 " + code + "\n" + "\n";
        try {
            os.write(errmsg.getBytes());
        } catch (Exception e) {
        }
    }

    /**
     * 
     *      Send a file as a response back to the client.
     */

    public static void sendFile(String a_file, OutputStream os, String mtype)
            throws Exception {

        // The whole file is read into memory, with its length cast to int.
        File f = new File(a_file);
        int pageLength = (int) f.length();

        FileInputStream in = new FileInputStream(f);
        byte[] data = new byte[pageLength];
        // readNBytes stops when the buffer is full or the file ends.
        in.readNBytes(data, 0, pageLength);
        in.close();

        /*
         *              Send the file.
         */
        os.write(("HTTP/1.0 200" + "\n" + "Content-type: " + mtype + "\n" + "\n")
                .getBytes());
        // No Content-Length is sent, so under HTTP/1.0 the body ends when the connection closes.
        os.write(data);
        return;
    }

    /**
     * 
     *      Send header information.
     */

    public static void sendHead(OutputStream os) throws Exception {
        // The HEAD reply carries only the status and a Last-modified set to the current time in
        // Date.toString form.
        os.write(("HTTP/1.0 200" + "\n" + "Last-modified: " + new Date() + "\n" + "\n").getBytes());
    }

    /**
     * 
     *      Send "OK" response w/ mime type.
     */

    public static void sendMime(OutputStream os, String mtype) throws Exception {
        // Writes the status line, the content type and the blank line; the caller writes the body
        // after this.
        os.write(("HTTP/1.0 200" + "\n" + "Content-type: " + mtype + "\n" + "\n")
                .getBytes());
    }

}
