/*
 * Holds the spool directory, set once at startup, and maps URLs to spool file names inside it.
 */
package com.beltelin.hiawatha;

import com.beltelin.tools.MISC;

import java.io.File;

class SPOOL {
	private static String dir = null;

	/**
	 * Slashes become underscores; e.g. "/a/b.xml" maps to dir + "/_a_b.xml".
	 */
	static String calcSName	(String url) {
		return dir + "/" + url.replace('/', '_');
	}

	/**
	 * Tries "SPOOL" plus the port (e.g. SPOOL8080) under the directory MISC.NormalizedDir derives
	 * from p, then under the working directory, and throws if neither is a directory; a second
	 * call also throws.
	 */
	static void setSpoolDir(String p, int port) throws Exception {
		if ( dir != null ) throw new Exception("SPOOL. Internal Error. dir is not null.");
		dir = MISC.NormalizedDir (p);
		dir += "SPOOL" + port;

		System.err.println ("Trying: " + dir);
		if ( (new File(dir)).isDirectory() ) {
			System.err.println ("SPOOL found: " + dir);
			return;
		}

		dir = MISC.NormalizedDir(new File(".").getAbsolutePath()) + "SPOOL" + port;
		System.err.println ("Trying: " + dir);

		if ( (new File(dir)).isDirectory() ) {
			System.err.println ("SPOOL found: " + dir);
			return;
		}

		throw new Exception("No SPOOL found.");
	}
}
