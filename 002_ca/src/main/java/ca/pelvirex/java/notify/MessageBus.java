/*
 * Keeps a static map from event class to a copy-on-write list of listeners; publish matches the
 * event's exact class, so a listener subscribed to a superclass such as Event is not called for
 * subclasses.
 */
package ca.pelvirex.java.notify;

import ca.pelvirex.java.notify.event.Event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each published event to the listeners subscribed to the event's class.
 */
public class MessageBus {

	private static final Map<Class<? extends Event>, List<Listener>> listenersByEvent = new HashMap<Class<? extends Event>, List<Listener>>();

	public static synchronized void subscribe(Class<? extends Event> eventClass, Listener listener) {
		List<Listener> listeners = listenersByEvent.get(eventClass);
		if(listeners == null) {
			listeners = new CopyOnWriteArrayList<Listener>();
			listenersByEvent.put(eventClass, listeners);
		}
		listeners.add(listener);
	}

	public static void publish(Object notifier, Event event) {
		List<Listener> listeners;
		synchronized (MessageBus.class) {
			// Only the lookup is locked, so onEvent runs outside the lock and may subscribe or
			// publish itself; a subscription made during delivery applies from the next publish.
			listeners = listenersByEvent.get(event.getClass());
		}
		if(listeners != null) {
			for(Listener curr : listeners) {
				// A listener that throws stops delivery to the rest, and the exception reaches the
				// publisher.
				curr.onEvent(notifier, event);
			}
		}
	}
}
