// Stand-in for the SendBird Chat SDK (com.sendbird.android), which no package registry here serves.
// Only the callback interfaces that the app's code uses through SendBirdUIKit.
package com.sendbird.android;

public final class SendBird {

    private SendBird() {
    }

    public interface ConnectHandler {
        void onConnected(User user, SendBirdException e);
    }

    public interface UserInfoUpdateHandler {
        void onUpdated(SendBirdException e);
    }

    public interface DisconnectHandler {
        void onDisconnected();
    }
}
