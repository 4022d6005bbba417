package net.zalvovan.crash.impl;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the crash reporter's components share: the context, whether the component is enabled and
 * initialized, and the key of this run of the app.
 */
abstract class BaseComponent {
    /**
     * A session is one run of the process; its key is the time, in milliseconds, that it began.
     */
    private static final String SESSION_KEY = String.valueOf(System.currentTimeMillis());

    protected Context context;
    /**
     * Both flags start false; initialize sets only initialized, never enabled.
     */
    protected final AtomicBoolean enabled = new AtomicBoolean(false);
    protected final AtomicBoolean initialized = new AtomicBoolean(false);

    boolean isEnabled() {
        return enabled.get();
    }

    boolean isInitialized() {
        return initialized.get();
    }

    /**
     * Every component and every call in this process gets the same key, as it is fixed when the
     * class loads.
     */
    String sessionKey() {
        return SESSION_KEY;
    }

    public void initialize() throws Exception {
        initialized.set(true);
    }

    public abstract void disable();
}
