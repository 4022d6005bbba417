package com.google.firebase.inject;

/**
 * Stand-in for firebase-common's Provider (not served here): gives a value.
 */
public interface Provider<T> {
    T get();
}
