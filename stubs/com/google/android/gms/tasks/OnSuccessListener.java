// Stand-in for Google Play services' OnSuccessListener (the services app is not on this machine).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
