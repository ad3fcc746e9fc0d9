// Stand-in for the old trax Result API: the output of a transformation, over an OutputStream or a Writer.
package com.icl.saxon.trax;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.stream.StreamResult;

public class Result extends StreamResult {
	public Result(OutputStream os) {
		super(os);
	}

	public Result(Writer w) {
		super(w);
	}
}
