/*
 * Parses an XML configuration file with SAX into one flat Hashtable, following a schema that maps
 * each element name to a handling mode. startElement turns each element's attributes into a fresh
 * map, characters gathers its trimmed text, and endElement files that map or its text into dom.
 * Where it is filed depends on the mode: under the element name, appended to a Vector, or under
 * the element name joined to one attribute's value. The getters read dom, which stays null until
 * load has run; the Ex variants throw when a key is absent.
 */
package com.beltelin.config;

import com.beltelin.atoms.Pair;
import com.beltelin.tools.SAX;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class C extends DefaultHandler
{
	/**
	 * Values are SKIP, ARRAY, TEXT or NAME, or else the name of an attribute whose value becomes a
	 * key suffix.
	 */
	private Hashtable h_schema		= new Hashtable();
	private String    filename  	= null;
	/**
	 * Zero means no file has been parsed yet.
	 */
	private long      lastmodified  = 0;

	public static final String SKIP  = "#skip";
	public static final String ARRAY = "#array";
	public static final String TEXT  = "#text";
	public static final String NAME  = "#name"; 

	private Locator       locator = null;

	/**
	 * Only one element is under construction at a time; text is its accumulated character data.
	 */
	private Hashtable cur = null;
	private Hashtable dom = null;
	private String    text = null;

public C(Pair[] schema, String filename)
{
	super();

	// A repeated element name keeps the last entry, since Hashtable.put replaces.
	for(int i=0; i<schema.length; i++)
		h_schema.put(schema[i].name, schema[i].value);

	this.filename = filename;
}
public		void characters(char[] ch, int s, int l)
{
	String txt = new String(ch, s, l);

	// Text before the first element, or after a TEXT element has closed, is dropped here.
	if(cur == null)
		return;

	// Whitespace-only text is ignored. Text comes in several chunks, e.g. split at entity
	// references; they are joined and kept trimmed under TEXT in the current element's map.
	text += txt;
	if(text.trim().length() == 0)
		return;

	cur.put(TEXT, text.trim());
}
public		void endElement(String namespaceURI, String localName, String qName) throws SAXParseException
{
	String attr_key = (String)h_schema.get(qName);

	// Unknown names are already rejected in startElement.
	if(attr_key == null)
		throw new SAXParseException("Internal error: '" + qName + "'", locator);

	// Skipped elements never touch cur, so their closing tag adds nothing to dom.
	if(attr_key.equals(SKIP))
		return;

	if(attr_key.equals(TEXT))
	{
		// A TEXT element stores the bare string rather than a map, which is what getTxt expects;
		// clearing cur stops later whitespace from being attached to it.
		dom.put(qName, cur.get(TEXT));
		cur  = null;
		return;
	} else
		if(attr_key.equals(ARRAY))
		{
			// The first occurrence creates the Vector, so elements keep their document order.
			Vector a = (Vector)dom.get(qName);

			if(a == null)
			{
				a = new Vector();
				dom.put(qName, a);
			}
			a.addElement(cur);
		} else
			if(attr_key.equals(NAME))
			{//special case
				putGrove(qName, cur);
			} else
			{
				// With schema value "name", <CONST name="DOCROOT"> is stored under the key
				// "CONSTDOCROOT".
				putGrove(qName, attr_key, cur);
			}
}
public Vector getArray(String name)
{
	return (Vector)dom.get(name);
}
public Hashtable getGrove(String name)
{
	return (Hashtable)dom.get(name);
}
public Hashtable getGrove(String groupname, String key)
{
	// The key is the plain concatenation used by putGrove, so ("CONST", "DOCROOT") looks up
	// "CONSTDOCROOT".
	return (Hashtable)dom.get(groupname+key);
}
public Hashtable getGroveEx(String groupname, String name) throws Exception
{
	Hashtable h = (Hashtable)dom.get(groupname+name);

	if(h == null)
		throw new Exception("ERR: '"+groupname+":"+name+"' is not defined in "+filename);
	return h;
}
/**
 * Find the text component (grove - version)
 */ 
public String getTxt(String name)
{
	return (String)dom.get(name);
}
public String getTxtEx(String name) throws Exception
{
	String value = getTxt(name);

	if(value == null)
		throw new Exception("ERR: '"+name+"' is not defined in "+filename);
	return value;
}
protected synchronized boolean	load() throws Exception
{
	String path = (new File(filename)).getAbsolutePath();
	long cur_lastmodified = (new File(path)).lastModified();
	
	// A missing file yields 0 and is only logged; parsing is still attempted below.
	if(cur_lastmodified == 0)
		System.err.println("ERR: '"+path+"' does not exist! ");

	// Returns false without reparsing when the timestamp is unchanged; the first call always
	// parses because lastmodified is 0.
	if(lastmodified != 0 && cur_lastmodified == lastmodified)
		return false;
		
	// A new map drops keys from the previous load; if the parse throws, lastmodified is left alone
	// so the next call retries.
	dom = new Hashtable();

	System.err.println("Reloading: "+path);
	XMLReader xmlReader = SAX.CreateXMLReader();
    
    xmlReader.setContentHandler(this);
    
    xmlReader.parse(SAX.source(path));
    
	// Updated only after a successful parse.
	lastmodified = cur_lastmodified;

	return true;
}
private void putGrove(String groupname, String attr_key, Hashtable h)
{
	// If the attribute is absent, string concatenation makes the key end in "null".
	dom.put(groupname + h.get(attr_key), h);
}
protected void putGrove(String groupname, Hashtable h)
{
	dom.put(groupname, h);
}
public	 void setDocumentLocator(Locator locator)
{
	this.locator = locator;
}
public		void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXParseException
{
	String attr_key = (String)h_schema.get(qName);

	if(attr_key == null)
		throw new SAXParseException("Element : '" + qName + "' - not allowed", locator);

	if(attr_key.equals(SKIP))
		return;

	cur = new Hashtable();
	// Reset so that characters only joins text belonging to this element.
	text = "";

	// Attributes are keyed by local name, while schema lookups use the qualified name.
	for(int i=0; i<attributes.getLength(); i++)
		cur.put(attributes.getLocalName(i), attributes.getValue(i));
}
}
