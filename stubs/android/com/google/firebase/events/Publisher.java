package com.google.firebase.events;

/**
 * Stand-in for firebase-common's Publisher (not served here): hands an event to its type's handlers.
 */
public interface Publisher {
    void publish(Event<?> event);
}
