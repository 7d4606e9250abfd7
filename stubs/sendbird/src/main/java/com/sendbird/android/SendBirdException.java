// Stand-in for the SendBird Chat SDK (com.sendbird.android), which no package registry here serves.
package com.sendbird.android;

public class SendBirdException extends Exception {

    public SendBirdException(String message) {
        super(message);
    }
}
