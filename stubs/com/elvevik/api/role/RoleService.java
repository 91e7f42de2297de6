// Stand-in for the host application.
package com.elvevik.api.role;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.elvevik.api.entity.ObjectNotFoundException;

public class RoleService {

	private final Map<String, Role> roles = new ConcurrentHashMap<>();

	public Role getRoleByName(String name) {
		Role role = roles.get(name);
		if(Objects.isNull(role)) {
			throw new ObjectNotFoundException();
		}
		return role;
	}

	public void saveOrUpdate(Role role) {
		roles.put(role.getName(), role);
	}

	public Collection<Role> list() {
		return roles.values();
	}
}
