// Stand-in for Google Play services' OnFailureListener (the services app is not on this machine).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
