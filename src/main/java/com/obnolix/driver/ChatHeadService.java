/*
 * Keeps a tappable floating view over other apps for as long as the service runs. onCreate
 * inflates it, picks the window type for the running Android version and adds it to the window
 * manager. onDestroy removes the same view through the shared fields, so the two window calls
 * always pair up.
 */
package com.obnolix.driver;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * A floating head over other apps while this app is in the background (started and stopped by
 * ObnolixApplication). A tap brings the app back the way the launcher does.
 */
public class ChatHeadService extends Service {

    WindowManager windowManager;
    View chatHead;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        chatHead = LayoutInflater.from(this).inflate(R.layout.chat_head, null);

        // TYPE_APPLICATION_OVERLAY exists only from Android 8.0 (API 26), and that version refuses
        // the older phone type for app overlays, so older devices use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE sends key input, such as back, to the window underneath instead of to
        // the head.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With top-start gravity, x and y are offsets from the top-left corner, so the head starts
        // at the left edge, 100 pixels down.
        params.gravity = Gravity.TOP | Gravity.START;
        params.y = 100;

        chatHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The launcher's intent: an existing task comes to the front as it was.
                Intent intent = new Intent(ChatHeadService.this, SplashActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK is required because a service has no task of its own to start an
                // activity in.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        windowManager.addView(chatHead, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        windowManager.removeView(chatHead);
    }
}
