package com.google.android.gms.games;

/**
 * Stand-in for play-services-games' Player, with the member the app calls.
 */
public interface Player {
    String getPlayerId();
}
