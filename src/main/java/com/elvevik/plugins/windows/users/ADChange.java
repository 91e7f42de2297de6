/*
 * Immutable value for one membership change: the action string (ADD or DEL as built by
 * SshPowershell), the group name and the user.
 */
package com.elvevik.plugins.windows.users;

public class ADChange {

	private final String action;
	private final String groupName;
	private final ADUser user;

	public ADChange(String action, String groupName, ADUser user) {
		this.action = action;
		this.groupName = groupName;
		this.user = user;
	}

	public String getAction() {
		return action;
	}

	public String getGroupName() {
		return groupName;
	}

	public ADUser getUser() {
		return user;
	}
}
