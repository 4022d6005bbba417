package com.google.android.flexbox;

/**
 * Stand-in for flexbox's JustifyContent (the library is not served here), with the placing the app
 * uses: each row's items centred in the row (0, the default, puts them at the row's start).
 */
public interface JustifyContent {
    /**
     * Only CENTER here; the library defines the other placings too.
     */
    int CENTER = 2;
}
