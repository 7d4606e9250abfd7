// Stand-in for the SendBird Chat SDK (com.sendbird.android), which no package registry here serves.
// The chat user's profile: nickname and profile picture URL.
package com.sendbird.android;

public class User {

    private final String nickname;
    private final String profileUrl;

    public User(String nickname, String profileUrl) {
        this.nickname = nickname;
        this.profileUrl = profileUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileUrl() {
        return profileUrl;
    }
}
