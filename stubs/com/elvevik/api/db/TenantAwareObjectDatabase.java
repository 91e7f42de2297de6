// Stand-in for the host application.
package com.elvevik.api.db;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.elvevik.api.entity.ObjectNotFoundException;

public class TenantAwareObjectDatabase<T> {

	private final CopyOnWriteArrayList<T> objects = new CopyOnWriteArrayList<>();

	public T get(Class<T> type, SearchField field) {
		return list(type).stream().filter(field::matches).findFirst().orElseThrow(ObjectNotFoundException::new);
	}

	public List<T> list(Class<T> type) {
		return objects.stream().filter(type::isInstance).toList();
	}

	public void saveOrUpdate(T object) {
		objects.addIfAbsent(object);
	}
}
