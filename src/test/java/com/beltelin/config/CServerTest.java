/*
 * Tests the XML config reader CServer. Each test builds a config file through load, then asks it
 * to resolve $NAME$ constants and $n$ wildcard parts, to pick the first RULE that matches a URL,
 * and to pick the first PERM that fits a path. An unknown element makes load throw a
 * SAXParseException.
 */
package com.beltelin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.xml.sax.SAXParseException;

public class CServerTest {
	/**
	 * Every config made here has PORT 1, a DOCROOT constant of /www and, last, a PERM allowing all
	 * of DOCROOT, so any RULE or PERM in body is checked before that catch-all.
	 */
	static CServer load(String body) throws Exception {
		File f = File.createTempFile("cserver", ".cfg");
		f.deleteOnExit();
		Files.write(f.toPath(), ("<config><PORT>1</PORT><CONST name=\"DOCROOT\">/www</CONST>" + body
			+ "<PERM prefix=\"$DOCROOT$\" access=\"#allow\"/></config>").getBytes());
		CServer c = new CServer(f.getPath());
		// The file is read only by load, which has to run before any lookup.
		c.load();
		return c;
	}

	@Test
	public void configCheckPrintsPortDocrootAndRules() {
		PrintStream old = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			CServer.main(new String[0]);
		} finally {
			System.setErr(old);
		}
		// The expected tail is a port, a directory and four URL patterns, one per line.
		assertTrue(out.toString().endsWith("\n8080\nwww\n/static/*\n/cgi/*.cgi*\n/page*\n/\n"));
	}

	static String resolveError(CServer c, String text) {
		try {
			// The Vector has the shape match returns: index 0 is the whole string "/u" and index 1
			// the first wildcard part "a", so $1$ resolves and $2$ has no entry.
			c.resolveVariablesAndConstans(text, new Vector(Arrays.asList("/u", "a")));
		} catch (Exception e) {
			return e.getMessage();
		}
		fail("resolved " + text);
		return null;
	}

	@Test
	public void variablesAreConstantsOrWildcardParts() throws Exception {
		CServer c = load("");
		// $DOCROOT$ becomes /www and $1$ becomes a, giving /www/a.html.
		assertEquals("/www/a.html", c.resolveVariablesAndConstans("$DOCROOT$/$1$.html", new Vector(Arrays.asList("/u", "a"))));
		assertEquals("VARIABLE ERR: $NONE$", resolveError(c, "$NONE$"));
		// An empty name, a $1 with no closing $, and a $2$ past the end of the Vector all fail
		// with the raw token in the message.
		assertEquals("VARIABLE ERR: $$", resolveError(c, "$$"));
		assertEquals("VARIABLE ERR: $1", resolveError(c, "$1"));
		assertEquals("VARIABLE ERR: $2$", resolveError(c, "$2$"));
		assertEquals("ERR. Empty RULE in the config file!", resolveError(c, null));
	}

	@Test
	public void firstMatchingRuleIsResolvedAndRewritesFollowed() throws Exception {
		CServer c = load("<RULE url=\"/a/*\" action=\"#dump\" mime=\"text/html\">$DOCROOT$/$1$</RULE>"
			+ "<RULE url=\"/a/*\" action=\"#dump\">never</RULE>"
			+ "<RULE url=\"/q*\" action=\"#cgi\" param=\"$1$\">$DOCROOT$/q.cgi</RULE>"
			+ "<RULE url=\"/old/*\" action=\"#rewrite\">/a/$1$</RULE>"
			+ "<RULE url=\"/e\" action=\"#dump\">\n $DOCROOT$/a &amp; &lt; b\n</RULE>");
		Hashtable r = c.findAppropriateRule("/a/x");
		assertEquals("/www/x", r.get("#text"));
		assertEquals("text/html", r.get("mime"));
		assertEquals("/www/y", c.findAppropriateRule("/a/y").get("#text"));
		// /q?k=v fits /q* with $1$ = ?k=v, and the param attribute is resolved just like the rule
		// text.
		assertEquals("?k=v", c.findAppropriateRule("/q?k=v").get("param"));
		r = c.findAppropriateRule("/old/z");
		assertEquals("/www/z", r.get("#text"));
		assertEquals("/a/z", r.get("#rewrite"));
		// After that rewrite, a direct lookup of /a/z still has no #rewrite key.
		assertNull(c.findAppropriateRule("/a/z").get("#rewrite"));
		// Entities are decoded, and the newlines and spaces around the text are trimmed.
		assertEquals("/www/a & < b", c.findAppropriateRule("/e").get("#text"));
		assertNull(c.findAppropriateRule("/none"));
	}

	@Test
	public void firstMatchingPermDecides() throws Exception {
		// The deny PERM comes before the catch-all allow that load appends, and the first PERM
		// that fits decides.
		CServer c = load("<PERM prefix=\"$DOCROOT$/private\" access=\"#deny\"/>");
		assertTrue(c.findAppropriatePerm("/www/index.html"));
		assertFalse(c.findAppropriatePerm("/www/private/key"));
		// The path starts with /www, yet it is refused because it contains ../.
		assertFalse(c.findAppropriatePerm("/www/../etc/passwd"));
		// No PERM covers /etc, so the path is refused.
		assertFalse(c.findAppropriatePerm("/etc/passwd"));
	}

	@Test
	public void unknownElementIsRejected() throws Exception {
		try {
			load("<BOGUS/>");
			fail("loaded");
		} catch (SAXParseException e) {
			assertEquals("Element : 'BOGUS' - not allowed", e.getMessage());
		}
	}
}
