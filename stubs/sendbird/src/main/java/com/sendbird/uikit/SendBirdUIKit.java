// Stand-in for the SendBird UIKit (com.sendbird.uikit), which no package registry here serves.
// It keeps the chat profile in memory and answers each call at once on the calling thread:
// connect, update the nickname and picture while connected, disconnect. Null handlers are allowed.
package com.sendbird.uikit;

import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;

public final class SendBirdUIKit {

    // The chat profile; like the chat server, it keeps it across disconnect and reconnect.
    private static User user = new User(null, null);
    private static boolean connected;

    private SendBirdUIKit() {
    }

    public static void connect(SendBird.ConnectHandler handler) {
        connected = true;
        if (handler != null) {
            handler.onConnected(user, null);
        }
    }

    public static void updateUserInfo(String nickname, String profileUrl, SendBird.UserInfoUpdateHandler handler) {
        SendBirdException error = null;
        if (connected) {
            user = new User(nickname, profileUrl);
        } else {
            error = new SendBirdException("Not connected to the chat");
        }
        if (handler != null) {
            handler.onUpdated(error);
        }
    }

    public static void disconnect(SendBird.DisconnectHandler handler) {
        connected = false;
        if (handler != null) {
            handler.onDisconnected();
        }
    }

    // The chat profile as last saved (also after disconnect).
    public static User getUser() {
        return user;
    }

    public static boolean isConnected() {
        return connected;
    }
}
