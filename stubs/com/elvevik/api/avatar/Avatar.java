// Stand-in for the host application.
package com.elvevik.api.avatar;

import org.jsoup.nodes.Element;

public interface Avatar {

	Element render();
}
