// Stand-in for Firebase's RemoteMessage: a push message (the app reads nothing from it).
package com.google.firebase.messaging;

public class RemoteMessage {
}
