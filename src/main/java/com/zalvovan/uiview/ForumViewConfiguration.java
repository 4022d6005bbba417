/*
 * Forum web view configuration, built only through its Builder, whose constructor preloads the
 * forum defaults: title bar, controller bar, not-show-today and local data off, progress bar on,
 * and dim, stroke colour, rotation and floating back button taken from ConfigurationImpl's shared
 * instance.
 */
package com.zalvovan.uiview;

import com.zalvovan.forum.Impl.ConfigurationImpl;

public class ForumViewConfiguration extends CommonWebViewConfiguration {
    protected ForumViewConfiguration(Builder builder) {
        super(builder);
    }

    public static class Builder extends CommonWebViewConfiguration.Builder<ForumViewConfiguration.Builder> {

        /**
         * ConfigurationImpl values are read once, when the Builder is created, so later changes
         * there don't reach a builder that already exists.
         */
        public Builder() {
            useTitleBar = false;
            useDim = ConfigurationImpl.getInstance().getForumUseDim();
            strokeColor = ConfigurationImpl.getInstance().getForumStrokeColor();
            useControllerBar = false;
            controllerBarConfiguration = new ControllerBarConfiguration();
            useRotation = ConfigurationImpl.getInstance().getForumUseRotation();
            useFloatingBackButton = ConfigurationImpl.getInstance().getForumUseFloatingBackButton();
            useProgressBar = true;
            useNotShowToday = false;
            useLocalData = false;
        }

        @Override
        public ForumViewConfiguration build() {
            return new ForumViewConfiguration(this);
        }
    }
}
