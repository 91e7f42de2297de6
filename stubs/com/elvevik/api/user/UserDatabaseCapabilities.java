// Stand-in for the host application.
package com.elvevik.api.user;

public enum UserDatabaseCapabilities {
	LOGON, MODIFY_PASSWORD, DYNAMIC_IMPORT, UPDATE
}
