// Stand-in for the host application.
package com.elvevik.api.role;

import java.util.LinkedHashSet;
import java.util.Set;

import com.elvevik.api.user.User;

public class Role {

	private String name;
	private boolean system;
	private boolean managed;
	private final Set<User> users = new LinkedHashSet<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public void setManaged(boolean managed) {
		this.managed = managed;
	}

	public Set<User> getUsers() {
		return users;
	}
}
