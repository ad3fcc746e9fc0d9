/*
 * Renders an XML file through an XSLT stylesheet to the client's stream. With a query string the
 * output is written straight out; otherwise it goes through a spool file that is rebuilt only when
 * stale. Staleness compares the spool file's time with the XML file, the stylesheet and every file
 * it includes or imports. Those links are kept in the static m_deps map: collectDep fills it,
 * youngestDep walks it, and all instances and threads share it.
 */
package com.beltelin.hiawatha;

import com.icl.saxon.trax.Processor;
import com.icl.saxon.trax.Result;
import com.icl.saxon.trax.Transformer;
import com.beltelin.tools.HTTP;
import com.beltelin.tools.SAX;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.XMLReader;

class AXSL	{
	String		url	= null;
	String		xsl	= null;
	String		xml	= null;
	String		q	= null;
	OutputStream	os	= null;
	InputStreamReader	ir	= null;
	String		mime	= null;

	/**
	 * Maps a stylesheet path to the Vector of paths it includes or imports; it is written only
	 * inside the synchronized collectDep.
	 */
	static Hashtable m_deps = new Hashtable();

	/**
	 * Tries the stylesheet name as given, then with ".xsls", then with ".xsl". If none exists, xsl
	 * stays null, as xml does for a missing XML file, and run() rejects it because SECURITY.CHK
	 * returns false for null.
	 */
	AXSL (String _url, String _xsl, String _xml, String _q, OutputStream _os, InputStreamReader _ir, String _mime) {
		if ( new File(_xsl).exists() )
			xsl = _xsl;
		else if ( new File(_xsl + ".xsls").exists() )
			xsl = _xsl + ".xsls";
		else if ( new File(_xsl + ".xsl" ).exists() )
			xsl = _xsl + ".xsl";

		if ( new File(_xml).exists() )
			xml = _xml;
		q		= _q;
		os		= _os;
		ir		= _ir;
		mime	= _mime;
		url		= _url;
	}

	/**
	 * Recurses into each include or import, so the map covers the whole tree; a file with none
	 * stores nothing, and any parse failure becomes an internal-error HEx.
	 */
	private static synchronized void collectDep (String f) throws HEx {
		try {
			AXSLdepsCollector sh = new AXSLdepsCollector(f);

			XMLReader rd = SAX.CreateXMLReader();
			rd.setContentHandler (sh);
			rd.parse (SAX.source(f));

			Vector res = sh.getResults();
			if ( res == null )
				return;

			m_deps.put (f, res);

			for ( int i = 0; i < res.size(); i++) {
				collectDep ((String)res.elementAt(i));
			}

		} catch ( Exception e ) {
			throw new HEx(HTTP.INT_ERROR, e );
		}
	}

	/**
	 * A missing spool file has lastModified 0, so any existing source forces a rebuild; e.g. a
	 * spool file at 100 and an include touched at 150 gives 150 > 100.
	 */
	private boolean needToGenerate (String spoolName) {
		File f = new File(spoolName);
		long t = f.lastModified();

		long y = youngestDep (xsl, 0);
		if ( y > t )
			return true;

		if ( (new File(xml)).lastModified() > t )
			return true;

		return false;
	}

	void run() throws Exception {
		OutputStreamWriter osw = null;

		try {
			if ( !SECURITY.CHK(xml) )
				throw new HEx(HTTP.NOT_FOUND, "Can't access XML file.");

			if ( !SECURITY.CHK(xsl) )
				throw new HEx(HTTP.NOT_FOUND, "Can't access XSL file.");

			if ( q != null && q.length() != 0 ) {
				// If query string is not empty, don't spool.

				ERR.Say ("re-generating:" + xsl + " " + xml + " " + q);

				HTTP.sendMime(os, mime);
				transform(new Result(os));

			} else {

				// The spool name depends only on the URL, which is why requests with a query
				// string are not spooled.
				String spool_name = SPOOL.calcSName(url);
				if ( needToGenerate ( spool_name ) )	{
					ERR.Say ("re-generating:" + spool_name);
					// Links are collected after the staleness check, so the check relies on links
					// stored by earlier runs; on a first run the missing spool file forces
					// generation anyway.
					collectDep (xsl);
					osw = new FileWriter (spool_name);

					transform(new Result(osw));
					osw.close();
					// Clearing osw marks the spool file as complete, so the catch block below
					// won't delete it.
					osw = null;
				}

				HTTP.sendFile(spool_name, os, mime);
			}
		} catch ( Exception e ) {
			// A spool file left partly written would be served as fresh, so it is removed.
			if ( osw != null ) {
				osw.close();
				new File(SPOOL.calcSName(url)).delete();
			}
			throw e;
		}
	}

	private void setQueryParameters (Transformer t) {
		ERR.Say ("REQUEST_URI: " + url);
		t.setParameter("REQUEST_URI", null, url);

		// REQUEST_URI is set in every case; a null parse result leaves it as the only parameter.
		Hashtable h = HTTP.ParseQueryString (q);
		if ( h == null )
			return;

		Enumeration k = h.keys();
		while ( k.hasMoreElements() ) {
			String key = (String)k.nextElement();
			t.setParameter(key, null, h.get(key));
		}
	}

	private void transform (Result r) throws Exception {
		Processor processor = Processor.newInstance("xslt");
		processor.setXMLReader(SAX.CreateXMLReader());

		Transformer t = processor.process(SAX.source(xsl)).newTransformer();
		t.setXMLReader(SAX.CreateXMLReader());

		setQueryParameters (t);

		t.transform(SAX.source(xml), r); 
	}

	/**
	 * Returns the latest time among fn, y and every recorded dependency; e.g. a stylesheet at 50
	 * with includes at 80 and 30 gives max(50, 80) = 80, then max(30, 80) = 80.
	 */
	private long youngestDep (String fn, long y) {
		long t = (new File(fn)).lastModified();
		long x = t > y ? t : y;

		Vector deps = (Vector)m_deps.get(fn);
		if ( deps == null )
			return x;

		for ( int i = 0; i < deps.size(); i++) {
			long z = youngestDep ((String)deps.elementAt(i), x);
			x = z > x ? z : x;
		}
		return x;
	}
}
