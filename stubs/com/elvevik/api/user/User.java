// Stand-in for the host application.
package com.elvevik.api.user;

public interface User {

	String getUsername();

	boolean isEnabled();

	void setEnabled(boolean enabled);

	String getResourceKey();
}
