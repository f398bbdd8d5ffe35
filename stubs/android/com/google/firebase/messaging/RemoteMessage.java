// Stand-in for Firebase Cloud Messaging's RemoteMessage: a message with a notification title and body.
package com.google.firebase.messaging;

public class RemoteMessage {

    private final Notification notification;

    /** A message whose notification has this title and body (no notification when both are null). */
    public RemoteMessage(String title, String body) {
        notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
