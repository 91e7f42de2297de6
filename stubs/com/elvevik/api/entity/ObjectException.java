// Stand-in for the host application.
package com.elvevik.api.entity;

import java.util.ResourceBundle;

public class ObjectException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ObjectException(String resourceKey, String i18nKey) {
		super(ResourceBundle.getBundle("i18n/" + resourceKey).getString(i18nKey));
	}
}
