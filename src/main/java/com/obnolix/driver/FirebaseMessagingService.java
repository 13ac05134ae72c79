/*
 * When FCM issues a new token, it is saved under "TOKEN" through SharedPreferencesManager and an
 * FCMJobService job is scheduled through FirebaseJobDispatcher with the extra "doLogin" set to
 * true. Incoming messages are received but not handled.
 */
package com.obnolix.driver;

import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        SharedPreferencesManager.write("TOKEN",s);
        Bundle mBundle = new Bundle();
        mBundle.putBoolean("doLogin",true);
        // The job carries the flag, so the work tied to the new token runs in FCMJobService and
        // not inside this callback.
        scheduleJob(mBundle);
    }

    private void scheduleJob(Bundle mBundle) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(FirebaseMessagingService.this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(FCMJobService.class) //the JobService that will be called
                .setTag("fcm-job-tag")// uniquely identifies the job
                .setExtras(mBundle)
                .build();
        dispatcher.schedule(myJob);
    }
}
