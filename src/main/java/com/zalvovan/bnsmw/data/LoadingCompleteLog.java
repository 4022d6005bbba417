/*
 * Collects five counters reported during loading and calls back once all of them have arrived.
 * Each counter starts at -100, meaning not yet reported. setCompleteLog fills in whichever keys a
 * given map carries; once no counter is left at -100, it invokes OnComplete and stops accepting
 * updates. sendLog then copies the counters into a map for a game log.
 */
package com.zalvovan.bnsmw.data;

import com.zalvovan.Log;

import java.util.Map;

public class LoadingCompleteLog {
    /**
     * -100 marks a counter as not yet reported, so a reported value of exactly -100 keeps
     * isComplete false.
     */
    private int char_count = -100;
    private int friends_count = -100;
    private int chat_count = -100;
    private int push_count = -100;
    private int munpa_push = -100;
    private OnComplete onComplete = null;
    private boolean isDone = false;

    public interface OnComplete {
        void OnLogCollectionComplete();
    }

    public LoadingCompleteLog(OnComplete onComplete) {
        this.onComplete = onComplete;
    }

    private boolean isComplete() {
        return (this.char_count == -100 || this.friends_count == -100 || this.chat_count == -100 || this.push_count == -100 || this.munpa_push == -100) ? false : true;
    }

    public void setCompleteLog(Map<String, Integer> param) {
        if (param == null) {
            return;
        }
        // After completion, further maps are ignored, so the counters keep the values they had
        // when the callback ran.
        if (!this.isDone) {
            // Keys may arrive in separate calls and in any order; a key repeated before completion
            // overwrites its earlier value.
            if (param.containsKey("char_count")) {
                this.char_count = param.get("char_count").intValue();
            }
            if (param.containsKey("friends_count")) {
                this.friends_count = param.get("friends_count").intValue();
            }
            if (param.containsKey("chat_count")) {
                this.chat_count = param.get("chat_count").intValue();
            }
            if (param.containsKey("push_count")) {
                this.push_count = param.get("push_count").intValue();
            }
            if (param.containsKey("munpa_push")) {
                this.munpa_push = param.get("munpa_push").intValue();
            }
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("char_count : ").append(this.char_count);
            logMessage.append(", friends_count : ").append(this.friends_count);
            logMessage.append(", chat_count : ").append(this.chat_count);
            logMessage.append(", push_count : ").append(this.push_count);
            logMessage.append(", munpa_push : ").append(this.munpa_push);
            Log.d("LoadingCompleteLog", "[setCompleteLog] : " + logMessage);
            boolean isComplete = isComplete();
            Log.d("LoadingCompleteLog", "[isComplete] : " + isComplete);
            if (isComplete) {
                if (this.isDone) {
                    return;
                }
                // isDone is set only after the callback returns, so it is still false while the
                // callback runs.
                this.onComplete.OnLogCollectionComplete();
                this.isDone = true;
            }
        }
    }

    public void sendLog(Map<String, Object> params) {
        // Counters that were never reported are sent as -100; params must be a mutable map, and
        // any of these keys already in it are overwritten.
        params.put("char_count", Integer.valueOf(this.char_count));
        params.put("friends_count", Integer.valueOf(this.friends_count));
        params.put("chat_count", Integer.valueOf(this.chat_count));
        params.put("push_count", Integer.valueOf(this.push_count));
        params.put("munpa_push", Integer.valueOf(this.munpa_push));
        Log.sendGameLog(1, 9, "0", params);
    }
}
