/*
 * Plain mutable holder for a profile: gamer id, auth token, profile image URL, nickname and email
 * address. Values come in through the five-argument constructor or the setters and are read back
 * as stored through the getters, with no validation.
 */
package com.zalvovan.bnsmw;

public class GoogleProfile {
    private String gamerId;
    private String authToken;
    private String profileImageUrl;
    private String nickname;
    private String emailAddress;

    /**
     * Leaves all five fields null until the setters fill them.
     */
    public GoogleProfile() {
    }

    public GoogleProfile(String gamerId, String authToken, String profileImageUrl, String nickname, String emailAddress) {
        this.gamerId = gamerId;
        this.authToken = authToken;
        this.profileImageUrl = profileImageUrl;
        this.nickname = nickname;
        this.emailAddress = emailAddress;
    }

    public void setGamerId(String gamerId) {
        this.gamerId = gamerId;
    }

    public String getGamerId() {
        return gamerId;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
