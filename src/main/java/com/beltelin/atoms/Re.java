package com.beltelin.atoms;

import java.util.StringTokenizer;
import java.util.Vector;

public class Re {

private Vector v = new Vector();

private String str = null;
private String pat = null;

public Re(String str, String pat) {
	super();
	this.str = str;
	this.pat = pat;
}

public static void main(String[] args)
{
	Vector v = (new Re("/plain/DTDGEN", "/plain/DTDGEN")).match();
	if(v != null)
		for(int i=0; i<v.size(); i++)
			System.err.println(i + " = '" + v.elementAt(i) + "'");
	else
		System.err.println("Failed!");
}

/**
 * Matches str against pat, where '*' is a wildcard.
 * Returns str followed by the parts matched by each '*', or null if it does not match.
 */
public Vector match()
{
	StringTokenizer st = new StringTokenizer(pat, "*", true);
	
	String string = str; //we are going to modify string - have to copy str

	while(st.hasMoreTokens()) {
		String tok = st.nextToken();

		if(tok.equals("*")) {
			// A trailing '*' takes whatever remains, including an empty string.
			if(!st.hasMoreTokens()) {
				v.addElement(string);
				string = "";
				continue;
			}
			String next= st.nextToken();
			int index  = string.lastIndexOf(next);
			
			if(index == -1)
				return null;
			v.addElement(string.substring(0, index));
			string = string.substring(index + next.length());
			continue;
		} else
		if(string.startsWith(tok)) {
			string = string.substring(tok.length());
			continue;
		} 
			else 
			return null;
	}
	// Leftover text means the pattern did not cover the whole string.
	if(string.length() !=0 )
			return null;
	// Index 0 holds the full string, so the captures start at 1, matching $1$, $2$ in CServer.
	v.insertElementAt(this.str, 0);
	return v;
}
}
