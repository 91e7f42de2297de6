// Stand-in for the host application.
package com.elvevik.utils;

import java.util.Date;

public class Utils {

	public static Date now() {
		return new Date();
	}
}
