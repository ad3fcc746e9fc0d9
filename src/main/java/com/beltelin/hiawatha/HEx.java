/*
 * Exception carrying an HTTP status code with either a detail text or a wrapped cause; ERR.Error
 * reads these fields.
 */
package com.beltelin.hiawatha;

// Custom Exception

class HEx extends Exception	{
	String	code	= null;
	String	detail	= null;
	Exception e		= null;

	HEx (String _code, Exception _e)		{ code = _code; e = _e;	}
	HEx (String _code, String _detail)	{ code = _code; detail = _detail;	}
}
