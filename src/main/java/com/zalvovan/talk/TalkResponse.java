/*
 * Keeps at most one listener for each of seven callback areas and delivers results to them on the
 * Android main thread. Each set method stores its listener, replacing any earlier one, and rejects
 * null by returning false; each remove method clears the slot and returns false when it was
 * already empty. Each response method wraps the action code and map in a Runnable posted to the
 * main Looper, and the listener field is read only when that Runnable runs, so whichever listener
 * is in place at delivery time receives the result, and a result arriving while the slot is empty
 * is dropped without logging.
 */
package com.zalvovan.talk;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.ChannelTalk;
import com.zalvovan.Log;
import com.zalvovan.Talk;
import com.zalvovan.TalkAppSupport;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.TalkContent;
import com.zalvovan.TalkSession;
import com.zalvovan.WorldTalk;

import java.util.Map;

/**
 * Package-private, so only code in com.zalvovan.talk can register listeners or send responses
 * through it.
 */
class TalkResponse {

    /**
     * The canonical name puts the full package path into log tags.
     */
    private String TAG = TalkResponse.class.getCanonicalName();

    /**
     * Each slot starts null, meaning no delivery for that area until a listener is set.
     */
    private Talk.TalkListener talkListener = null;
    private TalkSession.TalkSessionListener talkSessionListener = null;
    private TalkConfiguration.TalkConfigurationListener talkConfigurationListener = null;
    private TalkContent.TalkContentListener talkContentListener = null;
    private ChannelTalk.ChannelTalkListener channelTalkListener = null;
    private WorldTalk.WorldTalkListener worldTalkListener = null;
    private TalkAppSupport.TalkAppSupportListener talkAppSupportListener = null;

    /**
     * Returning false for null lets callers tell a rejected registration from an accepted one; a
     * second non-null call overwrites the first with no notice.
     */
    boolean setTalkAppSupportListener(TalkAppSupport.TalkAppSupportListener talkAppSupportListener) {

        if (talkAppSupportListener == null) {
            return false;
        }

        this.talkAppSupportListener = talkAppSupportListener;
        Log.v(TAG, "TalkAppSupportListener was set : " + talkAppSupportListener);
        return true;
    }

    /**
     * The result separates "removed" from "nothing to remove"; the removed listener is not
     * notified.
     */
    boolean removeTalkAppSupportListener() {

        if (talkAppSupportListener == null) {
            return false;
        }
        talkAppSupportListener = null;
        Log.v(TAG, "TalkAppSupportListener removed");
        return true;
    }

    /**
     * A plain field write; responseTalkContent reads the value later on the main thread.
     */
    boolean setTalkContentListener(TalkContent.TalkContentListener talkContentListener) {

        if (talkContentListener == null) {
            return false;
        }

        this.talkContentListener = talkContentListener;
        Log.v(TAG, "TalkContentListener was set : " + talkContentListener);
        return true;
    }

    boolean removeTalkContentListener() {
        if (talkContentListener == null) {
            return false;
        }
        talkContentListener = null;
        Log.v(TAG, "TalkContentListener removed");
        return true;
    }

    boolean setTalkConfigurationListener(TalkConfiguration.TalkConfigurationListener talkConfigurationListener) {

        if (talkConfigurationListener == null) {
            return false;
        }

        this.talkConfigurationListener = talkConfigurationListener;
        Log.v(TAG, "TalkConfigurationListener was set : " + talkConfigurationListener);
        return true;
    }

    /**
     * Clearing the slot also silences a responseTalkConfiguration Runnable already posted but not
     * yet run, because it checks the field when it executes.
     */
    boolean removeTalkConfigurationListener() {
        if (talkConfigurationListener == null) {
            return false;
        }
        talkConfigurationListener = null;
        Log.v(TAG, "TalkConfigurationListener removed");
        return true;
    }

    boolean setWorldTalkListener(WorldTalk.WorldTalkListener worldTalkListener) {

        if (worldTalkListener == null) {
            return false;
        }

        this.worldTalkListener = worldTalkListener;
        Log.v(TAG, "WorldTalkListener was set : " + worldTalkListener);
        return true;
    }

    boolean removeWorldTalkListener() {
        if (worldTalkListener == null) {
            return false;
        }
        worldTalkListener = null;
        Log.v(TAG, "WorldTalkListener removed");
        return true;
    }

    /**
     * Setting the Talk listener leaves the session, channel, world and other slots unchanged.
     */
    boolean setTalkListener(Talk.TalkListener talkListener) {

        if (talkListener == null) {
            return false;
        }

        this.talkListener = talkListener;
        Log.v(TAG, "TalkListener was set : " + talkListener);
        return true;
    }

    boolean removeTalkListener() {
        if (talkListener == null) {
            return false;
        }
        talkListener = null;
        Log.v(TAG, "talkListener removed");
        return true;
    }

    boolean setTalkSessionListener(TalkSession.TalkSessionListener talkSessionListener) {

        if (talkSessionListener == null) {
            return false;
        }

        this.talkSessionListener = talkSessionListener;
        Log.v(TAG, "TalkSessionListener was set : " + talkSessionListener);
        return true;
    }

    /**
     * Returns false if no session listener is registered.
     */
    boolean removeTalkSessionListener() {
        if (talkSessionListener == null) {
            return false;
        }
        talkSessionListener = null;
        Log.v(TAG, "talkSessionListener removed");
        return true;
    }

    boolean setChannelTalkListener(ChannelTalk.ChannelTalkListener channelTalkListener) {

        if (channelTalkListener == null) {
            return false;
        }

        this.channelTalkListener = channelTalkListener;
        Log.v(TAG, "ChannelTalkListener was set : " + channelTalkListener);
        return true;
    }

    boolean removeChannelTalkListener() {
        if (channelTalkListener == null) {
            return false;
        }
        channelTalkListener = null;
        Log.v(TAG, "channelTalkListener removed");
        return true;
    }

    /**
     * A new Handler bound to the main Looper is made per call, so the callback runs on the UI
     * thread whatever thread calls this, after work already queued there.
     */
    void responseTalkAppSupport(final int action, final Map<String, Object> map) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable r = new Runnable() {
            public void run() {

                // Checked at run time rather than when posting, since the listener may be set or
                // removed in between.
                if (talkAppSupportListener != null) {
                    String detail = "action : " + action + ", map " + map;
                    Log.d(TAG, "onReceived_callback " + detail);
                    // Records the interface method name with the same detail string as the debug
                    // log.
                    Log.APICallback("void TalkAppSupport.TalkAppSupportListener.onReceived()", detail);
                    // The action and map are passed unchanged; the map is the caller's object, so
                    // changes the caller makes after posting are visible to the listener.
                    talkAppSupportListener.onReceived(action, map);
                }
            }
        };

        // post returns at once; the listener runs later and this method reports nothing about
        // delivery.
        mainHandler.post(r);
    }

    void responseTalkContent(final int action, final Map<String, Object> map) {

        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable r = new Runnable() {
            public void run() {

                if (talkContentListener != null) {
                    String detail = "action : " + action + ", map " + map;
                    Log.d(TAG, "onReceived_callback " + detail);
                    Log.APICallback("void TalkContent.TalkContentListener.onReceived()", detail);
                    talkContentListener.onReceived(action, map);
                }
            }
        };

        mainHandler.post(r);
    }

    /**
     * Same delivery path as the other response methods, aimed at the configuration listener.
     */
    void responseTalkConfiguration(final int action, final Map<String, Object> map) {

        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable r = new Runnable() {
            public void run() {

                if (talkConfigurationListener != null) {
                    String detail = "action : " + action + ", map " + map;
                    Log.d(TAG, "onReceived_callback " + detail);
                    Log.APICallback("void TalkConfiguration.TalkConfigurationListener.onReceived()", detail);
                    talkConfigurationListener.onReceived(action, map);
                }
            }
        };

        mainHandler.post(r);
    }

    /**
     * Session results go only to the session listener; no other slot is consulted.
     */
    void responseTalkSession(final int action, final Map<String, Object> map) {

        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable r = new Runnable() {
            public void run() {

                if (talkSessionListener != null) {
                    String detail = "action : " + action + ", map " + map;
                    Log.d(TAG, "onReceived_callback " + detail);
                    Log.APICallback("void TalkSessionListener.onReceived()", detail);
                    talkSessionListener.onReceived(action, map);
                }
            }
        };

        mainHandler.post(r);
    }

    /**
     * If this runs on the main thread, the callback still waits for the next Looper turn instead
     * of running inline.
     */
    void responseTalk(final int action, final Map<String, Object> map) {

        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable r = new Runnable() {
            public void run() {

                if (talkListener != null) {
                    String detail = "action : " + action + ", map " + map;
                    Log.d(TAG, "onReceived_callback " + detail);
                    Log.APICallback("void TalkListener.onReceived()", detail);
                    talkListener.onReceived(action, map);
                }
            }
        };

        mainHandler.post(r);
    }

    /**
     * Channel results reach the listener registered by setChannelTalkListener, or no one.
     */
    void responseChannelTalk(final int action, final Map<String, Object> map) {

        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable r = new Runnable() {
            public void run() {

                if (channelTalkListener != null) {
                    String detail = "action : " + action + ", map " + map;
                    Log.d(TAG, "onReceived_callback " + detail);
                    Log.APICallback("void ChannelTalkListener.onReceived()", detail);
                    channelTalkListener.onReceived(action, map);
                }
            }
        };

        mainHandler.post(r);
    }

    /**
     * World results are queued the same way; several calls are delivered in posting order on the
     * main thread.
     */
    void responseWorldTalk(final int action, final Map<String, Object> map) {

        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable r = new Runnable() {
            public void run() {

                if (worldTalkListener != null) {
                    String detail = "action : " + action + ", map " + map;
                    Log.d(TAG, "onReceived_callback " + detail);
                    Log.APICallback("void WorldTalkListener.onReceived()", detail);
                    worldTalkListener.onReceived(action, map);
                }
            }
        };

        mainHandler.post(r);
    }

}
