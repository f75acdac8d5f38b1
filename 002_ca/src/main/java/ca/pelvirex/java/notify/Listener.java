/*
 * Callback given the notifier and the event; MessageBus and FileMonitor both ignore the boolean
 * returned.
 */
package ca.pelvirex.java.notify;

import ca.pelvirex.java.notify.event.Event;

public interface Listener {

	public boolean onEvent(Object notifier, Event event);

}
