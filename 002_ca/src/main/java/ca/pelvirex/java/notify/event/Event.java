package ca.pelvirex.java.notify.event;

/**
 * The base class of the events handed to a Listener.
 */
public class Event {

}
