/*
 * Pairs one directory user with every import group it was found in; SshPowershell appends to the
 * live groups list while merging members by DN.
 */
package com.elvevik.plugins.windows.users;

import java.util.ArrayList;
import java.util.Collection;

public class ADFullSyncItem {

	private final ADUser user;
	private final Collection<String> groups = new ArrayList<>();

	public ADFullSyncItem(ADUser user) {
		this.user = user;
	}

	public ADUser getUser() {
		return user;
	}

	public Collection<String> getGroups() {
		return groups;
	}
}
