// Stand-in for Firebase's InstanceIdResult: the token issued by FirebaseInstanceId.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
