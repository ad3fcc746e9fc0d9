package com.beltelin;

import org.apache.xerces.parsers.SAXParser;

/**
 * The SAX parser behind SAX.CreateXMLReader: Xerces' parser under the project's own name.
 */
public class XX extends SAXParser {
}
