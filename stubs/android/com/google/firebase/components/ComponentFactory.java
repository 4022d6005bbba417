package com.google.firebase.components;

/**
 * Stand-in for firebase-common's ComponentFactory (not served here): makes a component.
 */
public interface ComponentFactory<T> {
    T create(ComponentContainer container);
}
