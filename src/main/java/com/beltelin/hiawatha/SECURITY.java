/*
 * Gates file access on the server configuration. CHK is true only when the config grants
 * permission for the name, and false for null, a refusal or any exception, each noted on stderr.
 * setConfig may be called once and must come before CHK.
 */
package com.beltelin.hiawatha;

import com.beltelin.config.CServer;

public class SECURITY {
	private static CServer cfg = null;

	public static boolean CHK	(String fname) {
		try {
			if ( fname == null ) {
				System.err.println("File not exist.");
				return false;
			} else if ( cfg.findAppropriatePerm(fname) )
				return true;
			else
				System.err.println("403 : " + fname);

		} catch ( Exception e )	{
			System.err.println ("In CHK: " + e.toString());
		}
		return false;
	}

	static void setConfig(CServer _cfg) throws Exception {
		if ( cfg != null ) throw new Exception("SECURITY. INTERNAL Error. config not null");
		cfg = _cfg;
	}
}
