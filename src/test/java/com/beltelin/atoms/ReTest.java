/*
 * Checks the wildcard matcher Re: match returns the whole string first and then the text each *
 * stood for, in order, or null when the string does not fit the pattern; main prints one such
 * result to standard error.
 */
package com.beltelin.atoms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class ReTest {
	@Test
	public void mainAndMatchGiveTheStringThenEachWildcardPart() {
		PrintStream old = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			Re.main(new String[0]);
		} finally {
			System.setErr(old);
		}
		assertEquals("0 = '/plain/DTDGEN'\n", out.toString());
		assertEquals(Arrays.asList("/cgi/a.b.cgi?x=1", "a.b", "?x=1"), new Re("/cgi/a.b.cgi?x=1", "/cgi/*.cgi*").match());
	}

	@Test
	public void matchRules() {
		// A trailing * may stand for nothing, which gives an empty last part.
		assertEquals(Arrays.asList("/a/", ""), new Re("/a/", "/a/*").match());
		assertEquals(Arrays.asList("x/y/z", "x/y"), new Re("x/y/z", "*/z").match());
		assertNull(new Re("/b/x", "/a/*").match());
		assertNull(new Re("/a/x.txt", "/a/*.cgi").match());
		// With no wildcard the pattern has to cover the whole string, so a matching prefix alone
		// gives null.
		assertNull(new Re("/a/more", "/a/").match());
	}
}
