// Stand-in for the old trax Templates API: a compiled stylesheet of the JDK's javax.xml.transform.
package com.icl.saxon.trax;

public class Templates {
	private javax.xml.transform.Templates templates = null;

	Templates(javax.xml.transform.Templates _templates) {
		templates = _templates;
	}

	public Transformer newTransformer() throws Exception {
		return new Transformer(templates.newTransformer());
	}
}
