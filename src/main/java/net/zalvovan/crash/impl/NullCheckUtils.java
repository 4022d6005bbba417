package net.zalvovan.crash.impl;

/**
 * Checks of the collaborators that the components are handed.
 */
final class NullCheckUtils {
    private NullCheckUtils() {
    }

    /**
     * There, and for a component also set up: enabled or initialized.
     */
    static boolean isValid(Object object) {
        if (object instanceof BaseComponent) {
            BaseComponent component = (BaseComponent) object;
            // A component that is neither enabled nor initialized is invalid even though it is not
            // null.
            return component.isEnabled() || component.isInitialized();
        }
        return object != null;
    }

    /**
     * Unlike isValid, this does not look at a component's state.
     */
    static boolean isNotNull(Object object) {
        return object != null;
    }
}
