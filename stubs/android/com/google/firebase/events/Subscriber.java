package com.google.firebase.events;

import java.util.concurrent.Executor;

/**
 * Stand-in for firebase-common's Subscriber (not served here): registers handlers for an event type.
 */
public interface Subscriber {
    <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);

    <T> void subscribe(Class<T> type, EventHandler<? super T> handler);

    <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler);
}
