/*
 * Reports request errors to the client, to stderr and to the log queue, and prints debug lines
 * when debugging is on. setLoggingQueue must run before any error is logged, and Server.loop does
 * this before starting request workers.
 */
package com.beltelin.hiawatha;

import com.beltelin.queue.ELogEntry;
import com.beltelin.queue.Q;
import com.beltelin.tools.HTTP;
import com.beltelin.tools.SAX;

import java.io.OutputStream;
import java.net.Socket;

class ERR {
	private static boolean	debug	= false;
	private static Q		log_q	= null;

	/**
	 * A HEx that wraps a cause is unwrapped, so the innermost HEx code wins; e.g. an AXSL
	 * NOT_FOUND that do_xsl_get wraps as INT_ERROR is reported as NOT_FOUND.
	 */
	static void Error (int wrkid, String errcode, OutputStream os, Socket so, Exception e, String msg) {
		if ( e instanceof HEx && ((HEx)e).e != null ) {
			Error (wrkid, errcode, os, so, ((HEx)e).e, msg);
			return;
		} else if ( e instanceof HEx ) {
			String code   = ((HEx)e).code;
			String detail = ((HEx)e).detail;
			Error (wrkid, code, os, so, msg + " " + detail);
		} else {
			Error (wrkid, errcode, os, so, msg + " " + SAX.SAXException2String(e));
			e.printStackTrace();
		}
	}

	static void Error (int wrkid, String errcode, OutputStream os, Socket so, String msg) {
		HTTP.SayError (errcode, os, msg);
		System.err.println ("<" + wrkid + "> " + errcode + " : " + msg);
		WriteLog (wrkid, errcode, so, msg);
	}

	static void Say (String msg) {
		if ( debug )
			System.err.println (msg);
	}

	static void setDebug(boolean v) {
		debug = v;
	}

	static void setLoggingQueue(Q q) {
		log_q = q;
	}

	static void WriteLog (int wrkid, String errcode, Socket so, String msg) {
		log_q.put (new ELogEntry(wrkid, errcode, so, msg));
	}
}
