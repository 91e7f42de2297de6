// Stand-in for the host application.
package com.elvevik.api.db;

import java.util.Arrays;
import java.util.Objects;

import org.springframework.beans.BeanWrapperImpl;

public class SearchField {

	private final String name;
	private final Object value;
	private final SearchField[] any;

	private SearchField(String name, Object value, SearchField[] any) {
		this.name = name;
		this.value = value;
		this.any = any;
	}

	public static SearchField eq(String name, Object value) {
		return new SearchField(name, value, null);
	}

	public static SearchField or(SearchField... fields) {
		return new SearchField(null, null, fields);
	}

	public boolean matches(Object bean) {
		if(Objects.nonNull(any)) {
			return Arrays.stream(any).anyMatch((f) -> f.matches(bean));
		}
		return Objects.equals(value, new BeanWrapperImpl(bean).getPropertyValue(name));
	}
}
