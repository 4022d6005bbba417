package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for play-services-games' PlayersClient: the current player is the Play Games player of the
 * signed-in account, whose id here is made from the account's id.
 */
public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        // Made from the account id here; Play Games gives its own ids.
        final String playerId = "g" + account.getId();
        return Tasks.forResult(new Player() {
            @Override
            public String getPlayerId() {
                return playerId;
            }
        });
    }
}
