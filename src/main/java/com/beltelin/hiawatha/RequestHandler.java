/*
 * Serves one parsed request. The "action" entry picks a file dump, a CGI script run or an XSL
 * rendering through AXSL, and a null body reader selects the GET variant over POST. The request
 * map supplies the path in "#text", an optional query in "param" and an optional MIME type in
 * "mime". Headers are keyed in lower case with a trailing colon, and every failure leaves as a HEx
 * whose code ERR reports.
 */
package com.beltelin.hiawatha;

import com.beltelin.tools.HTTP;
import com.beltelin.tools.MISC;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.concurrent.FutureTask;

class RequestHandler	{
	private Hashtable	request = null;
	private String		url = null;

	private BufferedReader in  = null;
	private OutputStream   out = null;

	private Hashtable headers = null;

	RequestHandler (Hashtable _request, String _url, BufferedReader _in, OutputStream _out, Hashtable _h) {
		request		= _request;
		url			= _url;
		in			= _in;
		out			= _out;
		headers		= _h;
	}

    /**
     * Only "#dump", "#cgi" and "#xsl" are accepted, and "#dump" ignores whether a body is present.
     */
    void dispatchGetPost() throws HEx {
		String action 	= (String)request.get("action");

		if ( action.equals("#dump") )
			do_dump_get ();
        else   if ( action.equals("#cgi") )
			if ( in == null)
				do_cgi_get ();
			else
				do_cgi_post ();
        else   if ( action.equals("#xsl") )
			if ( in == null)
				do_xsl_get ();
			else
				do_xsl_post ();
		else
			throw new HEx(HTTP.INT_ERROR, "Bad action: '" + action + "'");
    }

    /**
     * Any failure becomes an internal error carrying only the exception text.
     */
    void dispatchHead() throws HEx {
		try {
			HTTP.sendHead(out);
		} catch ( Exception e ) {
			throw new HEx(HTTP.INT_ERROR, e.toString() );
		}
	}
		
    private void do_cgi_get() throws HEx {
        String  fname = (String)request.get("#text");
        String  q 	  = (String)request.get("param");
		Process pr 	  = null;

		// A missing param becomes "". A leading '?' is dropped so QUERY_STRING holds only the
		// pairs, e.g. "?a=1" becomes "a=1".
		if ( q == null )
			q = "";
		if (q.startsWith("?"))
			q = q.substring(1);

		ERR.Say ("Serving GET: " + fname + " Q: " + q);

		// A refused path is reported as forbidden with the URL rather than the file name.
		if ( !SECURITY.CHK(fname) )
			throw new HEx(HTTP.FORBID, url);

        String  interpreter = null;
        // A failed lookup is reported as not found, and a null result as not implemented.
        try {
			interpreter = MISC.GetInterpreter(fname);
        } catch ( Exception e ) {
			System.err.println(e.toString());
            throw new HEx(HTTP.NOT_FOUND, "File not found.");
        }

        if ( interpreter == null )
            throw new HEx(HTTP.NOT_IMPL, "Only !# cgi's are supported.");

        // Runtime.exec splits this command on whitespace, so a path containing spaces reaches the
        // interpreter as several arguments.
        String cmd = interpreter + " " + fname;

		ERR.Say ("Executing: '" + cmd + "'" );

		String out_err = null;

		try {
			// Send request to CGI.

			Hashtable h = new Hashtable();
			h.put("QUERY_STRING", q);			// The things CGI's expect:
			h.put("REQUEST_METHOD", "GET");
			h.put("REQUEST_URI", url);

			// Because an explicit environment array is given, the script inherits none of this
			// server's environment variables, only these three.
			pr = Runtime.getRuntime().exec(cmd, MISC.HtoArray(h));

			// The status line goes out first, and the script's own output, headers included,
			// follows it unchanged.
			out.write ("HTTP/1.0 200\n".getBytes());

			FutureTask<String> err = readErrors(pr);

			MISC.CopyStream (pr.getInputStream(), out);

			// Waits until the stderr reader hits end of stream, which happens after stdout has
			// been fully copied.
			out_err = err.get();

			pr.waitFor();
			// Any stderr text counts as a failure, even when the exit code is 0.
			if ( pr.exitValue() != 0 || out_err.length() != 0 )
				throw new HEx(HTTP.INT_ERROR, "Failed to execute.\n" + out_err);

		} catch ( Exception e ) {
			// The script is killed on any failure, including the exit check above; that HEx is
			// wrapped again here, and ERR unwraps it later.
			if ( pr != null )
				pr.destroy();
			throw new HEx(HTTP.INT_ERROR, e );
		}
	}

    private void do_cgi_post() throws HEx {
        String  fname 	= (String)request.get("#text");
		Process pr 		= null;

		ERR.Say ("Serving POST: " + fname );

		if ( !SECURITY.CHK(fname) )
			throw new HEx(HTTP.FORBID, url);

        String  interpreter = null;
        try {
			interpreter = MISC.GetInterpreter(fname);
        } catch ( Exception e ) {
			System.err.println(e.toString());
            throw new HEx(HTTP.NOT_FOUND, "File not found.");
        }

        if ( interpreter == null )
            throw new HEx(HTTP.NOT_IMPL, "Only !# cgi's are supported.");

        String cmd = interpreter + " " + fname;

		ERR.Say ("Executing: '" + cmd + "'" );

		String out_err = null;

		try {
			Hashtable h = new Hashtable();
			h.put("REQUEST_METHOD", "POST");
			h.put("REQUEST_URI", url);

			String t = null;
			// Only the type and length headers are forwarded, and each only when the client sent
			// it.
			if ( (t = (String)headers.get("content-type:")) != null )
				h.put("CONTENT_TYPE", t);
			if ( (t = (String)headers.get("content-length:")) != null )
				h.put("CONTENT_LENGTH", t);

			pr = Runtime.getRuntime().exec(cmd, MISC.HtoArray(h));

			FutureTask<String> err = readErrors(pr);

			// Send request to CGI.

			HTTP.CGICopyStream (in, pr.getOutputStream(), headers);
			// Closing stdin gives the script end of input, so a script that reads to the end can
			// finish.
			pr.getOutputStream().close();

			// The request body has already been copied into the script's stdin, which is then
			// closed, before its output is read.
			out.write ("HTTP/1.0 200\n".getBytes());

			MISC.CopyStream (pr.getInputStream(), out);

			out_err = err.get();

			pr.waitFor();
			if ( pr.exitValue() != 0 || out_err.length() != 0 )
				throw new HEx(HTTP.INT_ERROR, "Failed to execute.\n" + out_err);

		} catch ( Exception e ) {
			if ( pr != null )
				pr.destroy();
			throw new HEx(HTTP.INT_ERROR, e );
		}
	}

	/**
	 * Reads the script's stderr on its own thread while its stdout is copied, so a script that
	 * writes much to stderr does not block.
	 */
	private static FutureTask<String> readErrors (Process pr) {
		InputStream es = pr.getErrorStream();
		FutureTask<String> err = new FutureTask<String>(() -> MISC.ReadStream(es));
		new Thread(err).start();
		return err;
	}

	private void do_dump_get () throws HEx {
		String fname 	= (String)request.get("#text");
		String mime 	= (String)request.get("mime");
		if ( mime == null )
			mime = "text/plain";

		ERR.Say ("Serving: " + fname + " mime: " + mime);

		if ( !SECURITY.CHK(fname) )
			throw new HEx(HTTP.FORBID, url);

		try {
			// Any send failure is reported as not found.
			HTTP.sendFile (fname, out, mime);
		} catch ( Exception e ) {
			throw new HEx(HTTP.NOT_FOUND, "Page not found." );
		}
		return;
	}

	private void do_xsl_get () throws HEx {
		String both	= (String)request.get ("#text");
		String q	= (String)request.get ("param");
		if ( q == null )
			q = "";

		String mime	= (String)request.get ("mime");
		if ( mime == null )
			mime = "text/html";

		// The first space separates the stylesheet from the XML path; e.g. "page /d/a.xml" gives
		// xsl "page", which AXSL also tries as page.xsls and page.xsl, and xml "/d/a.xml".
		int i = both.indexOf(" ");
			 
		String xsl = both.substring(0, i);
		String xml = both.substring(i + 1);

		if ( q.startsWith("?") )
			q = q.substring(1);

		ERR.Say ("Serving XSL GET : XSL: " + xsl + 
				" XML: " + xml + " Q: " + "'" + q + "'" +
				" mime: " + mime);

		try {
			// No input reader is passed because GET has no body.
			new AXSL(url, xsl, xml, q, out, null, mime).run();
		} catch ( Exception e ) {
			throw new HEx(HTTP.INT_ERROR, e );
		}
		return;
	}

	private void do_xsl_post () throws HEx {
		throw new HEx(HTTP.NOT_IMPL, "XSL POST is not implemented yet");
	}

}
