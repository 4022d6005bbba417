package com.google.android.gms.games;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in for play-services-games' Games (not served here), with the one member the app calls: the
 * players client of a signed-in Google account. The Play Games service itself is not here.
 */
public final class Games {
    private Games() {
    }

    public static PlayersClient getPlayersClient(@NonNull Activity activity, @NonNull GoogleSignInAccount account) {
        // The activity is ignored in this stub.
        return new PlayersClient(account);
    }
}
