// Stand-in for the old trax Processor API: only the members AXSL calls, handing the work to the JDK's javax.xml.transform.
package com.icl.saxon.trax;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Processor {
	private XMLReader reader = null;

	public static Processor newInstance(String type) {
		return new Processor();
	}

	public void setXMLReader(XMLReader _reader) {
		reader = _reader;
	}

	/**
	 * Compiles the stylesheet, read with the reader given to setXMLReader.
	 */
	public Templates process(InputSource xsl) throws Exception {
		return new Templates(TransformerFactory.newInstance().newTemplates(new SAXSource(reader, xsl)));
	}
}
