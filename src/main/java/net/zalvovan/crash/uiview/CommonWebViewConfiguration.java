package net.zalvovan.crash.uiview;

/**
 * How CommonWebView shows a page: with a title bar, over a dimmed screen, with a controller bar, turning
 * with the device. What else WebViewLayout asks is the same for every page: the default stroke colour, no
 * floating back button, no "do not show today", and every button of the controller bar.
 */
public class CommonWebViewConfiguration {
    private final boolean useTitleBar;
    private final boolean useDim;
    private final boolean useControllerBar;
    private final boolean useRotation;

    /**
     * Values are copied, so later changes to the builder do not reach a configuration already
     * built.
     */
    private CommonWebViewConfiguration(Builder builder) {
        useTitleBar = builder.useTitleBar;
        useDim = builder.useDim;
        useControllerBar = builder.useControllerBar;
        useRotation = builder.useRotation;
    }

    public boolean isUseTitleBar() {
        return useTitleBar;
    }

    public boolean isUseDim() {
        return useDim;
    }

    public boolean isUseControllerBar() {
        return useControllerBar;
    }

    public boolean isUseRotation() {
        return useRotation;
    }

    /** None: WebViewLayout strokes with its default colour. */
    public String getStrokeColor() {
        return null;
    }

    public boolean isUseFloatingBackButton() {
        return false;
    }

    public boolean isUseNotShowToday() {
        return false;
    }

    public ControllerBarConfiguration getControllerBarConfiguration() {
        // A new object on every call, with every button on.
        return new ControllerBarConfiguration();
    }

    /** The buttons of the controller bar: all of them. */
    public static class ControllerBarConfiguration {
        public boolean isUseBackButton() {
            return true;
        }

        public boolean isUseForwardButton() {
            return true;
        }

        public boolean isUseRefreshButton() {
            return true;
        }

        public boolean isUseBrowserButton() {
            return true;
        }

        public boolean isUseShareButton() {
            return true;
        }
    }

    public static class Builder {
        private boolean useTitleBar;
        private boolean useDim;
        private boolean useControllerBar;
        /**
         * Rotation is on unless it is turned off. The title bar, dim and controller bar are off
         * unless they are turned on.
         */
        private boolean useRotation = true;

        public Builder setUseTitleBar(boolean useTitleBar) {
            this.useTitleBar = useTitleBar;
            return this;
        }

        public Builder setUseDim(boolean useDim) {
            this.useDim = useDim;
            return this;
        }

        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        public Builder setUseRotation(boolean useRotation) {
            this.useRotation = useRotation;
            return this;
        }

        /**
         * Each build gives a new configuration, and the builder can be reused.
         */
        public CommonWebViewConfiguration build() {
            return new CommonWebViewConfiguration(this);
        }
    }
}
