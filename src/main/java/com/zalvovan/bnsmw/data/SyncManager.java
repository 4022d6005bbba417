/*
 * Runs two repeating timers that call the OnSyncronized listener, one for friend info and one for
 * online/offline info. init starts them once, reading each period in minutes from the session's
 * url settings. stop cancels both, and a later init creates fresh timers. The callbacks run on
 * each Timer's own background thread, not on the UI thread.
 */
package com.zalvovan.bnsmw.data;

import com.zalvovan.core.SessionImpl;

import java.util.Timer;
import java.util.TimerTask;

public class SyncManager {
    Timer friendTimer;
    OnSyncronized onSyncronized;
    boolean isRunning = false;

    public interface OnSyncronized {
        void OnFriendInfoSyncronized();

        void OnOnlineInfoSyncronized();
    }

    Timer onlineTimer;

    public SyncManager(OnSyncronized onSyncronized) {
        this.onSyncronized = null;
        this.onSyncronized = onSyncronized;
    }

    public void init() {
        if (this.isRunning) {
            return;
        }
        this.isRunning = true;

        // A setting of 5 gives 5 * 60 * 1000 = 300000 ms; the first friend sync waits one full
        // period before it runs.
        long friendInterval = Long.parseLong(SessionImpl.getInstance().getUrl("friendInfoSync")) * 60 * 1000;
        TimerTask friendInfoSyncronizedTask = new TimerTask() {
            @Override
            public void run() {
                SyncManager.this.OnFriendInfoSyncronized();
            }
        };
        this.friendTimer = new Timer();
        this.friendTimer.schedule(friendInfoSyncronizedTask, friendInterval, friendInterval);

        long onlineOfflineInterval = Long.parseLong(SessionImpl.getInstance().getUrl("onlineOfflineInfoSync")) * 60 * 1000;
        TimerTask onlineOfflineInfoSyncronizedTask = new TimerTask() {
            @Override
            public void run() {
                SyncManager.this.OnOnlineInfoSyncronized();
            }
        };
        this.onlineTimer = new Timer();
        // Online info is first requested after one second, then once every configured period.
        this.onlineTimer.schedule(onlineOfflineInfoSyncronizedTask, 1000L, onlineOfflineInterval);
    }

    public void stop() {
        if (!this.isRunning) {
            return;
        }
        this.isRunning = false;
        // A cancelled Timer cannot take new tasks, which is why init builds new ones.
        this.friendTimer.cancel();
        this.onlineTimer.cancel();
    }

    private void OnFriendInfoSyncronized() {
        // With a null listener the tick is dropped.
        if (this.onSyncronized != null) {
            this.onSyncronized.OnFriendInfoSyncronized();
        }
    }

    private void OnOnlineInfoSyncronized() {
        if (this.onSyncronized != null) {
            this.onSyncronized.OnOnlineInfoSyncronized();
        }
    }
}
