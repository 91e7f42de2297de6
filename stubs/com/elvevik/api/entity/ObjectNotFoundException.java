// Stand-in for the host application.
package com.elvevik.api.entity;

public class ObjectNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
