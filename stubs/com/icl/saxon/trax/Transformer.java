// Stand-in for the old trax Transformer API: only the members AXSL calls, over a transformer of the JDK's javax.xml.transform.
package com.icl.saxon.trax;

import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Transformer {
	private javax.xml.transform.Transformer transformer = null;
	private XMLReader reader = null;

	Transformer(javax.xml.transform.Transformer _transformer) {
		transformer = _transformer;
	}

	public void setXMLReader(XMLReader _reader) {
		reader = _reader;
	}

	/**
	 * A namespace, when given, is put before the name as {namespace}name.
	 */
	public void setParameter(String name, String namespace, Object value) {
		transformer.setParameter(namespace == null ? name : "{" + namespace + "}" + name, value);
	}

	/**
	 * Transforms the XML, read with the reader given to setXMLReader, into the result.
	 */
	public void transform(InputSource xml, Result result) throws Exception {
		transformer.transform(new SAXSource(reader, xml), result);
	}
}
