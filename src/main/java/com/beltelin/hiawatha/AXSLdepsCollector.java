/*
 * SAX handler that collects, during one stylesheet parse, the href of each element whose qualified
 * name is exactly xsl:include or xsl:import, prefixed with the stylesheet's normalized directory.
 * It returns null when there are none, which ends collectDep's recursion.
 */
package com.beltelin.hiawatha;

import com.beltelin.tools.MISC;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class AXSLdepsCollector extends DefaultHandler {
	private Vector res = new Vector();
	private String base = null;

	AXSLdepsCollector (String _xsl) {
		base = MISC.NormalizedDir(_xsl);
	}

	Vector getResults () {
		return res.size() > 0 ? res : null;
	}

	public void startElement(String uri, String name,
			String qName, Attributes atts)
		throws SAXParseException {

		if ( qName.equals("xsl:include") ||
			 qName.equals("xsl:import") ) {
			res.addElement (base + atts.getValue("href"));
		}
	}
}
