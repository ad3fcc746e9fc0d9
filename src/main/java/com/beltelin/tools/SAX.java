/*
 * Helpers for SAX parsing: a factory returning the Xerces SAXParser as an XMLReader, a formatter
 * that puts location details in front of parse-error messages, and a converter that turns a local
 * filename into an InputSource with a file URL.
 */
package com.beltelin.tools;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/*
 *  --------------------------------------------------------------------
 *              SAX -- SAX helper functions.
 *  --------------------------------------------------------------------
 */

public class SAX {

  /**
   * 
   *      Instantiate a new reader.
   */

  public static XMLReader CreateXMLReader() throws SAXException {
    // Each call makes a new parser.
    return new SAXParser();
  }

  /**
   * 
   *      Get an exception (line#) as a string.
   */

  public static String SAXException2String(Exception e) {
    String message = null;

    if (e instanceof SAXParseException) {
      message = "ERR: ";

      String systemId = ((SAXParseException) e).getSystemId();
      String publicId = ((SAXParseException) e).getPublicId();
      int line = ((SAXParseException) e).getLineNumber();

      /*
       *              Format.
       */
      if (systemId != null) {
        message += systemId + ":";
      }
      if (publicId != null) {
        message += (publicId + ":");
      }
      if (line >= 0) {
        message += (line + ":");
      }
      // The space is added only when systemId or line is present; a publicId alone gives "ERR:
      // pub:message".
      if ((systemId != null) || (line >= 0)) {
        message += " ";
      }
      message += ((SAXParseException) e).getMessage();
    } else {
      message = e.toString();
    }

    return message;
  }

  /**
   * 
   *      Turn the filename into a SAX InputSource.
   */

  public static InputSource source(String a_filename) {
    return new InputSource("file://" + MISC.NormalizePath(a_filename));
  }

}
