package com.google.firebase.events;

/**
 * Stand-in for firebase-common's Event (not served here): an event, delivered by its type.
 */
public interface Event<T> {
    Class<T> getType();
}
