// Stand-in for the host application.
package com.elvevik.api.ui;

import org.jsoup.nodes.Element;

public class Html {

	public static Element i(String... classes) {
		Element i = new Element("i");
		for(String c : classes) {
			i.addClass(c);
		}
		return i;
	}
}
