/*
 * Tests the helpers Dumper and HTTP. Dumper prints a class name and its public fields, nesting
 * objects with indentation. ParseQueryString splits and decodes a query into a Hashtable.
 * CGICopyStream copies a request body only when its content-length is acceptable; copyRefusal
 * returns the message of the exception it throws.
 */
package com.beltelin.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Hashtable;

import org.junit.Test;

public class ToolsTest {
	public static class Inner {
		public int n = 2;
	}

	/**
	 * Extending Dumper gives Sample an instance dump(); Inner does not extend it and is still
	 * dumped nested.
	 */
	public static class Sample extends Dumper {
		public int i = 1;
		public boolean b = true;
		public String s = "x";
		public String u;
		public int[] a = { 1, 2 };
		public Inner in = new Inner();
	}

	@Test
	public void dumperListsClassAndPublicFieldsWithNestedIndented() {
		String out = new Sample().dump();
		// A null String shows as '$UNINIT$', an array as [ 1,2 ], and a nested object as its own
		// indented block with its class name.
		assertEquals("com.beltelin.tools.ToolsTest$Sample {\n i => 1\n b => true\n s => 'x'\n u => '$UNINIT$'\n"
			+ " a =>  [ 1,2 ] \n in =>     com.beltelin.tools.ToolsTest$Inner {\n     n => 2\n    }\n\n}\n", out);
		assertEquals(out, Dumper.dump(new Sample()));
	}

	@Test
	public void queryStringIsSplitAndDecoded() {
		// + becomes a space and %21 becomes !; "flag" has no = and is dropped; the key %41 decodes
		// to A, while the incomplete %4 is kept as is, leaving 3 entries.
		Hashtable h = HTTP.ParseQueryString("a=1&b=x+y%21&flag&%41=%4");
		assertEquals("1", h.get("a"));
		assertEquals("x y!", h.get("b"));
		assertEquals("%4", h.get("A"));
		assertEquals(3, h.size());
		// With no key=value pair the result is null, not an empty table.
		assertNull(HTTP.ParseQueryString("flag"));
		assertNull(HTTP.ParseQueryString(null));
	}

	static String copyRefusal(String length, String body) {
		Hashtable h = new Hashtable();
		// The header key is the lower-case name with its colon.
		h.put("content-length:", length);
		try {
			HTTP.CGICopyStream(new BufferedReader(new StringReader(body)), new ByteArrayOutputStream(), h);
		} catch (Exception e) {
			return e.getMessage();
		}
		fail("accepted " + length);
		return null;
	}

	@Test
	public void cgiCopyStreamCopiesBodyAndRefusesBadLengths() throws Exception {
		Hashtable h = new Hashtable();
		h.put("content-length:", "3");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Exactly content-length characters are copied, and the rest of the input is left unread.
		HTTP.CGICopyStream(new BufferedReader(new StringReader("abcdef")), os, h);
		assertEquals("abc", os.toString());

		// A length of 0 counts as missing; 500001 is over the limit; a body with only 2 of 5 bytes
		// fails and reports both counts.
		assertTrue(copyRefusal("0", "").startsWith("Missing Content-Length"));
		assertTrue(copyRefusal("-1", "").startsWith("Invalid Content-Length"));
		assertTrue(copyRefusal("500001", "").startsWith("Rejecting upload of 500001 bytes"));
		assertTrue(copyRefusal("5", "ab").startsWith("Premature end of POST data after 2 of 5 bytes"));
	}
}
