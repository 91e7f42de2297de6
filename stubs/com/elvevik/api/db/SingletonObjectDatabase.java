// Stand-in for the host application.
package com.elvevik.api.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanUtils;

public class SingletonObjectDatabase<T> {

	private final Map<Class<?>, Object> objects = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public T getObject(Class<T> type) {
		return (T) objects.computeIfAbsent(type, BeanUtils::instantiateClass);
	}

	public void saveObject(T object) {
		objects.put(object.getClass(), object);
	}
}
