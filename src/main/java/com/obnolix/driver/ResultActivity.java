/*
 * Displays a cropped image from a Uri passed in the starting intent and, when the driver confirms,
 * hands that image back to the caller as a File. onCreate stores the Uri in cropUri and shows it,
 * and confirmClicked later builds the result from the same field, so the field must be set before
 * confirmClicked runs. attachBaseContext wraps the context with Calligraphy so that the screen's
 * text gets its fonts.
 */
package com.obnolix.driver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the cropped photo from the "cropUri" extra (a file Uri). Confirming returns RESULT_OK with
 * its java.io.File under "File"; back returns RESULT_CANCELED.
 */
public class ResultActivity extends AppCompatActivity {

    Uri cropUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.result_activity);

        cropUri = getIntent().getParcelableExtra("cropUri");
        ImageView croppedImg = (ImageView) findViewById(R.id.croppedImg);
        croppedImg.setImageURI(cropUri);
    }

    public void confirmClicked(View view) {
        Intent intent = new Intent();
        // The Uri's path is used directly as a filesystem path. This holds for a file Uri, such as
        // the crop output the caller passes in.
        intent.putExtra("File", new File(cropUri.getPath()));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
