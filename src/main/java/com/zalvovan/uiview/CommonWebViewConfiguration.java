/*
 * A Parcelable value object holding display options for a web view screen: title bar, stroke
 * color, dimming, partial and new-tab display, floating back button, a controller bar with its own
 * button flags, progress bar, "not show today", local data and an immersive mode. A self-typed
 * Builder starts from defaults plus a stroke color from the session, is changed by setters or by a
 * JSON object, and build() copies its fields into a configuration that only has getters. The
 * configuration crosses process or component boundaries through writeToParcel and the Parcel
 * constructor, which must keep the same field order. It can also be exported with toJSONObject,
 * whose keys mostly match what Builder.setJSONObject reads.
 */
package com.zalvovan.uiview;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonWebViewConfiguration implements Parcelable {
    /**
     * No setters exist for these fields; each is assigned once, either from a Builder or from a
     * Parcel.
     */
    private boolean useTitleBar;
    private boolean useDetailTitleBar;
    private String strokeColor;
    private boolean useDim;
    private boolean usePartial;
    private boolean usePartialCloseButton;
    private boolean useNewTab;
    private boolean useFloatingBackButton;
    private boolean useControllerBar;
    /**
     * Null only if a Builder was given null through setControllerBarConfiguration; the Parcel
     * format keeps that null with a presence byte.
     */
    private ControllerBarConfiguration controllerBarConfiguration;
    private boolean useRotation;
    private boolean useProgressBar;
    private boolean useNotShowToday;
    private boolean useLocalData;
    /**
     * Can be null when the Parcel carried -1, or when a Builder was given null.
     */
    private ImmersiveMode useImmersiveSticky;

    /**
     * value is the integer used in JSON, read back through Builder.getImmersiveMode; the Parcel
     * uses ordinal() instead, so renumbering or reordering constants affects the two formats
     * differently.
     */
    public enum ImmersiveMode {
        NONE(0),
        USE(1),
        NOT_USE(2);

        int value;
        ImmersiveMode(int value) {
            this.value = value;
        }
        public int getValue() { return this.value; }
    }

    /**
     * Mutable set of five controller bar button flags, all true by default. The instance is passed
     * by reference from Builder into the built configuration.
     */
    public static class ControllerBarConfiguration {
        private boolean useBack;
        private boolean useForward;
        private boolean useRefresh;
        private boolean useBrowser;
        private boolean useShare;

        public ControllerBarConfiguration() {
            this.useBack = true;
            this.useForward = true;
            this.useRefresh = true;
            this.useBrowser = true;
            this.useShare = true;
        }

        public ControllerBarConfiguration(boolean useBack, boolean useForward, boolean useRefresh, boolean useBrowser, boolean useShare) {
            this.useBack = useBack;
            this.useForward = useForward;
            this.useRefresh = useRefresh;
            this.useBrowser = useBrowser;
            this.useShare = useShare;
        }

        public boolean isUseBack() {
            return this.useBack;
        }

        public void setUseBack(boolean useBack) {
            this.useBack = useBack;
        }

        public boolean isUseForward() {
            return this.useForward;
        }

        public void setUseForward(boolean useForward) {
            this.useForward = useForward;
        }

        public boolean isUseRefresh() {
            return this.useRefresh;
        }

        public void setUseRefresh(boolean useRefresh) {
            this.useRefresh = useRefresh;
        }

        public boolean isUseBrowser() {
            return this.useBrowser;
        }

        public void setUseBrowser(boolean useBrowser) {
            this.useBrowser = useBrowser;
        }

        public boolean isUseShare() {
            return this.useShare;
        }

        public void setUseShare(boolean useShare) {
            this.useShare = useShare;
        }

        /**
         * Merges rather than replaces: each key that is absent or not a boolean keeps the current
         * value, so {"useShare":false} changes only useShare. A null object changes nothing.
         */
        public void setJSONObject(JSONObject jsonObject){
            if( jsonObject != null ){
                useBack = jsonObject.optBoolean( "useBack", useBack );
                useForward = jsonObject.optBoolean( "useForward", useForward );
                useRefresh = jsonObject.optBoolean( "useRefresh", useRefresh );
                useBrowser = jsonObject.optBoolean( "useBrowser", useBrowser );
                useShare = jsonObject.optBoolean( "useShare", useShare );
            }
        }

        /**
         * Writes the same five keys that setJSONObject reads, so feeding the result back restores
         * every flag.
         */
        public JSONObject toJSONObject(){
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put( "useBack", useBack );
                jsonObject.put( "useForward", useForward );
                jsonObject.put( "useRefresh", useRefresh );
                jsonObject.put( "useBrowser", useBrowser );
                jsonObject.put( "useShare", useShare );
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

        public String toString() {
            return "{" +
                    "useBack=" + useBack +
                    ",useForward=" + useForward +
                    ",useRefresh=" + useRefresh +
                    ",useShare=" + useShare +
                    "}";
        }
    }

    /**
     * The type parameter lets a subclass's setters return the subclass for chaining. The casts to
     * T are unchecked, so a subclass must declare itself as T, as in class X extends Builder<X>.
     */
    @SuppressWarnings("unchecked")
    public static class Builder<T extends Builder<T>> {
        /**
         * Used as the log tag for the messages about ignored strokeColor and useRotation values.
         */
        private static final String TAG = Builder.class.getName();
        protected boolean useTitleBar = true;
        private boolean useDetailTitleBar = true;
        protected String strokeColor;
        /**
         * True when the session supplied a stroke color that Color.parseColor accepted. While
         * true, setStrokeColor and setJSONObject leave strokeColor unchanged.
         */
        private boolean gmc2StrokeColor;
        protected boolean useDim = false;
        private boolean usePartial = false;
        private boolean usePartialCloseButton;
        private boolean useNewTab = false;
        protected boolean useFloatingBackButton;
        private boolean gmc2FloatingBackButton;
        protected boolean useControllerBar;
        protected ControllerBarConfiguration controllerBarConfiguration;
        protected boolean useRotation;
        protected boolean useProgressBar;
        protected boolean useNotShowToday;
        protected boolean useLocalData;
        private ImmersiveMode useImmersiveSticky;

        /**
         * The session value for key "strokeColor" decides the starting color. If it is empty, the
         * default is used and the color stays changeable. If it parses, for example "red", it is
         * used and locked. If parseColor throws, for example "notacolor", the default is used and
         * the color stays changeable.
         */
        public Builder() {
            String strokeColorInConfig = SessionImpl.getInstance().getUrl("strokeColor");
            if (TextUtils.isEmpty(strokeColorInConfig)) {
                strokeColor = "#FFCC00";
                gmc2StrokeColor = false;
            } else {
                try {
                    Color.parseColor(strokeColorInConfig);
                    strokeColor = strokeColorInConfig;
                    gmc2StrokeColor = true;
                } catch (IllegalArgumentException ignore) {
                    strokeColor = "#FFCC00";
                    gmc2StrokeColor = false;
                }
            }
            // Defaults for the fields not given initializers above; useControllerBar starts false
            // even though every controller bar button starts enabled.
            useControllerBar = false;
            controllerBarConfiguration = new ControllerBarConfiguration();
            useRotation = false;
            useProgressBar = true;
            useNotShowToday = false;
            useLocalData = false;
            useImmersiveSticky = ImmersiveMode.NONE;
            usePartialCloseButton = false;
        }

        public T setUseTitleBar(boolean useTitleBar) {
            this.useTitleBar = useTitleBar;
            return (T) this;
        }

        @Deprecated
        public T setUseDetailTitleBar(boolean useDetailTitleBar){
            this.useDetailTitleBar = useDetailTitleBar;
            return (T) this;
        }

        /**
         * Takes effect only when no session color is locked and Color.parseColor accepts the
         * value; otherwise strokeColor keeps its previous value.
         */
        public T setStrokeColor(String strokeColor) {
            if (gmc2StrokeColor) {
                Log.i(TAG, "Since a strokeColor was set from gmc2, this value is ignored");
            } else {
                try {
                    Color.parseColor(strokeColor);
                    this.strokeColor = strokeColor;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            return (T) this;
        }

        public T setUseDim(boolean useDim) {
            this.useDim = useDim;
            return (T) this;
        }

        public T setusePartial(boolean usePartial) {
            this.usePartial = usePartial;
            return (T) this;
        }

        public T setuseNewTab(boolean useNewTab) {
            this.useNewTab = useNewTab;
            return (T) this;
        }

        public T setUseFloatingBackButton(boolean useFloatingBackButton) {
            this.useFloatingBackButton = useFloatingBackButton;
            return (T) this;
        }

        public T setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return (T) this;
        }

        /**
         * Stored by reference. build() hands this same object to the configuration, so later
         * changes through either reference show up in both.
         */
        public T setControllerBarConfiguration(ControllerBarConfiguration configuration) {
            this.controllerBarConfiguration = configuration;
            return (T) this;
        }

        /**
         * The argument is ignored; useRotation stays false for every Builder.
         */
        @Deprecated
        public T setUseRotation(boolean useRotation) {
            Log.i(TAG, "useRotation is always false");
            return (T) this;
        }

        public T setUseProgressBar(boolean useProgressBar) {
            this.useProgressBar = useProgressBar;
            return (T) this;
        }

        public T setUseNotShowToday(boolean useNotShowToday) {
            this.useNotShowToday = useNotShowToday;
            return (T) this;
        }

        public T setUseLocalData(boolean useLocalData) {
            this.useLocalData = useLocalData;
            return (T) this;
        }

        public  T setUseImmersiveSticky(ImmersiveMode useImmersiveSticky) {
            this.useImmersiveSticky = useImmersiveSticky;
            return (T) this;
        }

        public T setUsePartialCloseButton(boolean usePartialCloseButton){
            this.usePartialCloseButton = usePartialCloseButton;
            return (T) this;
        }

        /**
         * Overlays values from JSON onto the current builder state. A missing key keeps the value
         * already set by the constructor or earlier setters, so calling order decides which source
         * wins. useNewTab and useDetailTitleBar are not read here and keep their builder values. A
         * null object returns the builder unchanged.
         */
        public T setJSONObject(JSONObject jsonObject){
            if( jsonObject != null ) {
                useTitleBar = jsonObject.optBoolean("useTitleBar", useTitleBar);
                // The session-locked color wins over JSON just as it does over setStrokeColor.
                if (gmc2StrokeColor) {
                    Log.i(TAG, "Since a strokeColor was set from gmc2, this value is ignored");
                } else {
                    strokeColor = jsonObject.optString("strokeColor", strokeColor);
                }
                useDim = jsonObject.optBoolean("useDim", useDim);
                usePartial = jsonObject.optBoolean("usePartial", usePartial);
                useFloatingBackButton = jsonObject.optBoolean("useFloatingBackButton", useFloatingBackButton);
                useControllerBar = jsonObject.optBoolean("useControllerBar", useControllerBar);
                // Merged into the existing ControllerBarConfiguration rather than replacing it, so
                // partial objects such as {"useBack":false} leave the other buttons as they were.
                JSONObject controllerBarConfiguration = jsonObject.optJSONObject("controllerBarConfiguration");
                if (controllerBarConfiguration != null) {
                    this.controllerBarConfiguration.setJSONObject(controllerBarConfiguration);
                }
                Log.i(TAG, "useRotation is always false");
                // Any "useRotation" key in the JSON is ignored.
                useRotation = false;
                useProgressBar = jsonObject.optBoolean("useProgressBar", useProgressBar);
                useNotShowToday = jsonObject.optBoolean("useNotShowToday", useNotShowToday);
                useLocalData = jsonObject.optBoolean("useLocalData", useLocalData);
                // The current mode's value is the fallback when the key is missing. For example, 1
                // gives USE, 2 gives NOT_USE, and an unknown number such as 5 gives NONE through
                // getImmersiveMode.
                useImmersiveSticky = getImmersiveMode(jsonObject.optInt("useImmersiveSticky", useImmersiveSticky.getValue()));
                usePartialCloseButton = jsonObject.optBoolean("usePartialCloseButton", usePartialCloseButton);
            }
            return (T) this;
        }

        /**
         * Copies the current builder fields into a new configuration. The builder can keep being
         * changed and reused; only the shared ControllerBarConfiguration links the results.
         */
        public CommonWebViewConfiguration build() {
            return new CommonWebViewConfiguration(this);
        }

        /**
         * Maps the JSON integer back to a constant; any value other than 0, 1 or 2 falls back to
         * NONE instead of failing.
         */
        private ImmersiveMode getImmersiveMode(int value) {
            switch (value) {
                case 0:
                    return ImmersiveMode.NONE;

                case 1:
                    return ImmersiveMode.USE;

                case 2:
                    return ImmersiveMode.NOT_USE;

                default:
                    return ImmersiveMode.NONE;
            }
        }
    }

    /**
     * The platform uses this to recreate instances and arrays when reading a Parcel.
     */
    public static final Creator<CommonWebViewConfiguration> CREATOR = new Creator<CommonWebViewConfiguration>() {
        @Override
        public CommonWebViewConfiguration createFromParcel(Parcel in) {
            return new CommonWebViewConfiguration(in);
        }

        @Override
        public CommonWebViewConfiguration[] newArray(int size) {
            return new CommonWebViewConfiguration[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them: the flag bytes with
     * strokeColor as a string in third place, then the controller bar settings and the immersive
     * mode. Adding, removing or reordering a field on one side
     * only shifts every later value. Any nonzero byte reads as true.
     */
    protected CommonWebViewConfiguration(Parcel in) {
        this.useTitleBar = in.readByte() != 0;
        this.useDetailTitleBar = in.readByte() != 0;
        this.strokeColor = in.readString();
        this.useDim = in.readByte() != 0;
        this.usePartial = in.readByte() != 0;
        this.useNewTab = in.readByte() != 0;
        this.useFloatingBackButton = in.readByte() != 0;
        this.useControllerBar = in.readByte() != 0;
        this.useRotation = in.readByte() != 0;
        this.useProgressBar = in.readByte() != 0;
        this.useNotShowToday = in.readByte() != 0;
        this.useLocalData = in.readByte() != 0;
        this.usePartialCloseButton = in.readByte() != 0;
        // Presence byte written by writeToParcel. When it is zero no button bytes follow and the
        // field stays null. When it is nonzero the next five bytes are back, forward, refresh,
        // browser and share, in argument order.
        if (in.readByte() != 0) {
            this.controllerBarConfiguration = new ControllerBarConfiguration(in.readByte() != 0, in.readByte() != 0,
                    in.readByte() != 0, in.readByte() != 0, in.readByte() != 0);
        }
        int immersiveMode = in.readInt();
        // -1 restores null, and 0 to 2 pick the constant at that ordinal, so 2 gives NOT_USE. Any
        // other number throws ArrayIndexOutOfBoundsException.
        this.useImmersiveSticky = immersiveMode < 0 ? null : ImmersiveMode.values()[immersiveMode];
    }

    /**
     * No file descriptors are written, so the content flags are zero.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as one byte, 1 or 0. The field order must mirror the Parcel
        // constructor exactly.
        dest.writeByte((byte) (this.useTitleBar ? 1 : 0));
        dest.writeByte((byte) (this.useDetailTitleBar ? 1 : 0));
        dest.writeString(this.strokeColor);
        dest.writeByte((byte) (this.useDim ? 1 : 0));
        dest.writeByte((byte) (this.usePartial ? 1 : 0));
        dest.writeByte((byte) (this.useNewTab ? 1 : 0));
        dest.writeByte((byte) (this.useFloatingBackButton ? 1 : 0));
        dest.writeByte((byte) (this.useControllerBar ? 1 : 0));
        dest.writeByte((byte) (this.useRotation ? 1 : 0));
        dest.writeByte((byte) (this.useProgressBar ? 1 : 0));
        dest.writeByte((byte) (this.useNotShowToday ? 1 : 0));
        dest.writeByte((byte) (this.useLocalData ? 1 : 0));
        dest.writeByte((byte) (this.usePartialCloseButton ? 1 : 0));
        // Presence flag written before the optional five button bytes, so the reader knows whether
        // to consume them.
        dest.writeByte((byte) (this.controllerBarConfiguration != null ? 1 : 0));
        if (this.controllerBarConfiguration != null) {
            dest.writeByte((byte) (this.controllerBarConfiguration.isUseBack() ? 1 : 0));
            dest.writeByte((byte) (this.controllerBarConfiguration.isUseForward() ? 1 : 0));
            dest.writeByte((byte) (this.controllerBarConfiguration.isUseRefresh() ? 1 : 0));
            dest.writeByte((byte) (this.controllerBarConfiguration.isUseBrowser() ? 1 : 0));
            dest.writeByte((byte) (this.controllerBarConfiguration.isUseShare() ? 1 : 0));
        }
        // -1 stands for a null mode. Otherwise the ordinal is written, which the reader turns back
        // through values().
        dest.writeInt(this.useImmersiveSticky == null ? -1 : this.useImmersiveSticky.ordinal());
    }

    /**
     * Field-by-field copy from the builder. Every field is copied, so adding an option needs a
     * line here as well as in both Parcel methods.
     */
    protected CommonWebViewConfiguration(Builder<?> builder) {
        this.useTitleBar = builder.useTitleBar;
        this.useDetailTitleBar = builder.useDetailTitleBar;
        this.useDim = builder.useDim;
        this.usePartial = builder.usePartial;
        this.useNewTab = builder.useNewTab;
        this.strokeColor = builder.strokeColor;
        this.useFloatingBackButton = builder.useFloatingBackButton;
        this.useControllerBar = builder.useControllerBar;
        this.controllerBarConfiguration = builder.controllerBarConfiguration;
        this.useRotation = builder.useRotation;
        this.useProgressBar = builder.useProgressBar;
        this.useNotShowToday = builder.useNotShowToday;
        this.useLocalData = builder.useLocalData;
        this.useImmersiveSticky = builder.useImmersiveSticky;
        this.usePartialCloseButton = builder.usePartialCloseButton;
    }

    public boolean isUseTitleBar() {
        return this.useTitleBar;
    }

    @Deprecated
    public boolean isUseDetailTitleBar(){
        return this.useDetailTitleBar;
    }

    public String getStrokeColor() {
        return this.strokeColor;
    }

    public boolean isUseDim() {
        return this.useDim;
    }

    public boolean isUsePartial() {
        return this.usePartial;
    }

    public boolean isUseNewTab() {
        return this.useNewTab;
    }

    public boolean isUseFloatingBackButton() {
        return this.useFloatingBackButton;
    }

    public boolean isUseControllerBar() {
        return this.useControllerBar;
    }

    public ControllerBarConfiguration getControllerBarConfiguration() {
        return this.controllerBarConfiguration;
    }

    @Deprecated
    public boolean isUseRotation() {
        return this.useRotation;
    }

    public boolean isUseProgressBar() {
        return this.useProgressBar;
    }

    public boolean isUseNotShowToday() {
        return this.useNotShowToday;
    }

    public boolean isUseLocalData() {
        return this.useLocalData;
    }

    public boolean isUsePartialCloseButton() {
        return this.usePartialCloseButton;
    }

    public ImmersiveMode getUseImmersiveSticky() { return this.useImmersiveSticky; }

    /**
     * Exports the options under the same key names that Builder.setJSONObject reads.
     * useDetailTitleBar is not written. useNewTab and useRotation are written, but
     * Builder.setJSONObject does not take them back: useNewTab is skipped and useRotation is
     * forced to false.
     */
    public JSONObject toJSONObject(){
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("useTitleBar", useTitleBar);
            jsonObject.put("strokeColor", strokeColor);
            jsonObject.put("useDim", useDim);
            jsonObject.put("usePartial", usePartial);
            jsonObject.put("useNewTab", useNewTab);
            jsonObject.put("useFloatingBackButton", useFloatingBackButton);
            jsonObject.put("useControllerBar", useControllerBar);
            // Nested object from ControllerBarConfiguration.toJSONObject, matching the shape
            // Builder.setJSONObject merges back.
            jsonObject.put("controllerBarConfiguration", controllerBarConfiguration.toJSONObject());
            jsonObject.put("useRotation", useRotation);
            jsonObject.put("useProgressBar", useProgressBar);
            jsonObject.put("useNotShowToday", useNotShowToday);
            jsonObject.put("useLocalData", useLocalData);
            // Uses the enum's value rather than its ordinal, which is the number getImmersiveMode
            // expects.
            jsonObject.put("useImmersiveSticky", useImmersiveSticky.getValue());
            jsonObject.put("usePartialCloseButton", usePartialCloseButton);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Text form for logging. The nested controller bar part uses
     * ControllerBarConfiguration.toString, which lists only four of the five buttons and omits
     * useBrowser.
     */
    public String toString() {
        return "CommonWebViewConfiguration{" +
                "useTitleBar=" + useTitleBar +
                ", useDetailTitleBar=" + useDetailTitleBar +
                ", strokeColor='" + strokeColor + '\'' +
                ", useDim=" + useDim +
                ", usePartial=" + usePartial +
                ", useNewTab=" + useNewTab +
                ", useFloatingBackButton=" + useFloatingBackButton +
                ", useControllerBar=" + useControllerBar +
                ", controllerBarConfiguration=" + controllerBarConfiguration +
                ", useRotation=" + useRotation +
                ", useProgressBar=" + useProgressBar +
                ", useNotShowToday=" + useNotShowToday +
                ", useLocalData=" + useLocalData +
                ", usePartialCloseButton=" + usePartialCloseButton +
                ", useImmersiveSticky=" + useImmersiveSticky +
                '}';
    }
}
