/*
 * Server configuration built on C with a fixed schema: named CONST entries, ordered RULE and PERM
 * lists, text settings and a LOG map. load also expands $...$ references in PERM prefixes and in
 * the LOG text, then empties the rule cache. findAppropriateRule matches a URL against each RULE
 * url pattern through Re. It substitutes the captured pieces and constants into the rule's text
 * and param, and follows #rewrite rules by looking the rewritten text up again.
 * findAppropriatePerm grants or denies a path by the first PERM whose prefix it starts with.
 */
package com.beltelin.config;

import com.beltelin.atoms.Pair;
import com.beltelin.atoms.Re;
import com.beltelin.tools.MISC;
import com.beltelin.tools.SAX;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class CServer extends C
{
/**
 * "name" means each CONST map is filed under "CONST" plus its name attribute.
 */
static Pair[] schema = 
{
	new Pair("config", 			SKIP),
	new Pair("CONST",           "name"),
	new Pair("RULE",  			ARRAY),
	new Pair("PERM",  			ARRAY),
	new Pair("PORT",          	TEXT),
	new Pair("DEBUG",           TEXT),
	new Pair("WORKERS",         TEXT),
	new Pair("RELOAD-CONFIG",   TEXT),
	new Pair("LOG",				NAME)

};

/**
 * Maps a URL to its resolved rule map; the same instance is returned on each cache hit.
 */
private Hashtable rulecache  = new Hashtable();

public CServer(String filename)
{
	super(schema, filename);
}
public boolean findAppropriatePerm(String s) throws Exception
{
	s = MISC.NormalizePath(s);

	// Any path still containing ".." after NormalizePath is refused outright.
	if(s.indexOf("..") != -1)
		return false;

	Vector a = getArray("PERM");

	// First match wins, so file order matters: a "/a" prefix listed before "/a/b" hides the
	// second; any access other than "#allow" denies.
	for(int i=0; i<a.size(); i++)
	{
		Hashtable h = 		   (Hashtable)a.elementAt(i);

		String prefix          = (String)h.get("prefix");
		String access          = (String)h.get("access");

		if(s.startsWith(prefix))
			return access.equals("#allow");

	}
	System.err.println("No PERM for file: '"+s+"'");
	return false;
}
public Hashtable findAppropriateRule(String url) throws Exception
{
	Hashtable ret = 			   (Hashtable)rulecache.get(url); //cache rules that are computed
	if(ret != null)
		return ret;

	Vector a = getArray("RULE");

	for(int i=0; i<a.size(); i++)
	{
		Hashtable h = 		   (Hashtable)a.elementAt(i);
		String rule_url        = (String)h.get("url");		
		Vector   vars = (new Re(url, rule_url)).match();

		if(vars == null)
			continue;

		// Cloned so that substitution never alters the configured rule held in dom.
		ret			   = (Hashtable)h.clone();
		String text    = (String)ret.get("#text");
		String action  = (String)ret.get("action");
		boolean cache = true;

		text = resolveVariablesAndConstans(text, vars);
		ret.put("#text", text);

		if(action.equals("#rewrite")) 
		{
			// Only results with neither a rewrite nor a param are ever cached.
			cache = false;
			// The rewritten text is resolved as a new URL; the result is a copy of the target
			// rule's map, marked with #rewrite, so the cached map stays unmarked.
			ret = (Hashtable)findAppropriateRule(text).clone();
			ret.put("#rewrite", text);
		}

		if(ret.get("param") != null)
		{
			// After a rewrite this is the target rule's param, resolved with the captures from the
			// original URL.
			ret.put("param", resolveVariablesAndConstans((String)ret.get("param"), vars));
			cache = false;
		}
		if(cache)
			rulecache.put(url, ret);
		return ret;
	}
	return null;
}
public boolean GetDEBUG()
{
	// Only the exact string "true" enables it; a missing or different value means false.
	return getTxt("DEBUG") != null && getTxt("DEBUG").equals("true");
}
public Hashtable GetLOG()
{
	return getGrove("LOG");
}
public int GetPORT() throws Exception
{
	// A missing PORT throws from getTxtEx; a non-numeric value throws NumberFormatException.
	return Integer.parseInt(getTxtEx("PORT"));
}
public boolean GetRELOADCONFIG()
{
	return getTxt("RELOAD-CONFIG") != null && getTxt("RELOAD-CONFIG").equals("true");
}
public int GetWORKERS() throws Exception
{
	return Integer.parseInt(getTxtEx("WORKERS"));
}
public synchronized boolean	load() throws Exception
{
	boolean ok = super.load();

	// When the file is unchanged nothing was reparsed, so already-expanded values are not expanded
	// a second time.
	if(ok)
	{//expand PERMS and LOG
		Vector a = getArray("PERM");

		for(int i=0; i<a.size(); i++)
		{
			Hashtable h = (Hashtable)a.elementAt(i);
			// With vars null, a numeric reference such as $1$ in a prefix fails and is rethrown as
			// a VARIABLE ERR.
			h.put("prefix", resolveVariablesAndConstans((String)h.get("prefix"), null));
		}
		Hashtable h = getGrove("LOG");
			if(h != null)
			{
				h.put(TEXT, resolveVariablesAndConstans((String)h.get(TEXT), null));
				putGrove("LOG", h);
			}
		// Cached rules embed the old constants and captures, so they must go.
		rulecache.clear();
		return ok;
	}
	return ok;
}
public static void main(String[] args)
{
	CServer conf = new CServer("sample.cfg");

	try
	{
		conf.load();
	} catch(Exception ex)
	{
		String err = SAX.SAXException2String(ex);

		if(err == null)
			System.err.println(ex.toString());
		else
			System.err.println(err);
		ex.printStackTrace();
	}

	String port = conf.getTxt("PORT");

	System.err.println(port);

	Hashtable docroot = conf.getGrove("CONST", "DOCROOT");
	
	System.err.println(docroot.get(TEXT));
	
	Vector a = conf.getArray("RULE");
	
	for(int i=0; i<a.size(); i++)
	{
		Hashtable h = (Hashtable)a.elementAt(i);
	
		System.err.println(h.get("url"));
	}
}
/**
 * Splits on '$' and replaces each $name$ pair: names starting with a digit index vars, and other
 * names take the CONST text. For example, "$DOCROOT$/$1$" with DOCROOT "/www" and vars [url,
 * "x.png"] gives "/www/x.png".
 */
public String resolveVariablesAndConstans(String res, Vector vars) throws Exception
{
	if(res == null)
		throw new Exception("ERR. Empty RULE in the config file!");
		
	try
	{
		Enumeration e = new StringTokenizer(res, "$", true);
		String 	    s = "";

		while(e.hasMoreElements())
		{
			String next = (String)e.nextElement();

			if((next).equals("$"))
			{
				String var = (String)e.nextElement();
				String dol = (String)e.nextElement();

				// "$$" or an unclosed reference is a syntax error; running out of tokens throws
				// from nextElement, which is caught below.
				if((var.equals("$")) || (!dol.equals("$")))
					throw new Exception("VARIABLE SYNTAX ERR: "+res + " near '"+var+"'");

				if(Character.isDigit(var.charAt(0)))
					s += vars.elementAt(Integer.parseInt(var));
				else
				{
					String const_val = (String)getGroveEx("CONST", var).get("#text");

					// A constant without text contributes nothing.
					if(const_val != null)
						s += const_val;
				}
			} else
				s += next;
		}
		return s;
	}catch(Exception e)
	{//cascade the exception
		// Every failure, including the syntax and undefined-constant errors, is replaced by this
		// generic message, so the original detail is lost.
		throw new Exception("VARIABLE ERR: "+res);
	}
}
}
