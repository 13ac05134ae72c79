/*
 * When Firebase issues a new instance token, stores it as TOKEN and schedules FCMJobService
 * through FirebaseJobDispatcher, passing a doLogin flag set to true.
 */
package com.obnolix.driver;

import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class TokenService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // A null token removes the TOKEN key, so later reads see their default and the boot
        // receiver falls back to mqtt.
        SharedPreferencesManager.write("TOKEN", refreshedToken);
        super.onTokenRefresh();
        Bundle myExtrasBundle = new Bundle();
        myExtrasBundle.putBoolean("doLogin", true);
        scheduleJob(myExtrasBundle);
    }

    // Schedule a job using FirebaseJobDispatcher.
    private void scheduleJob(Bundle myExtrasBundle) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(FCMJobService.class)
                .setTag("fcm-job-tag")
                .setExtras(myExtrasBundle)
                .build();
        dispatcher.schedule(myJob);
    }
}
