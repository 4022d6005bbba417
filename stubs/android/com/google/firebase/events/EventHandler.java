package com.google.firebase.events;

/**
 * Stand-in for firebase-common's EventHandler (not served here): takes the events of a type.
 */
public interface EventHandler<T> {
    void handle(Event<T> event);
}
