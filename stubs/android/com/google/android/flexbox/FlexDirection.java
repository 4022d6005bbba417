package com.google.android.flexbox;

/**
 * Stand-in for flexbox's FlexDirection (the library is not served here), with the direction the app
 * uses: items side by side in rows.
 */
public interface FlexDirection {
    int ROW = 0;
}
