package com.google.firebase.components;

/**
 * Stand-in for firebase-common's ComponentContainer (not served here): what a ComponentFactory builds
 * its component from.
 */
public interface ComponentContainer {
}
