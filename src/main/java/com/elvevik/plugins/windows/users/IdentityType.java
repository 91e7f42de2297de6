/*
 * Kinds of identity string a user lookup may be given.
 */
package com.elvevik.plugins.windows.users;

public enum IdentityType {
	DN, Username
}
