// Stand-in for the host application.
package com.elvevik.api.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventService {

	private final List<Object[]> handlers = new CopyOnWriteArrayList<>();

	public <T> void on(String eventKey, Class<T> type, Consumer<T> handler) {
		handlers.add(new Object[] { type, handler });
	}

	@SuppressWarnings("unchecked")
	public void publish(Object event) {
		for(Object[] h : handlers) {
			if(((Class<?>) h[0]).isInstance(event)) {
				((Consumer<Object>) h[1]).accept(event);
			}
		}
	}
}
