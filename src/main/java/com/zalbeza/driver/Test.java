/*
 * A test screen that sends two coordinate strings to a calculation endpoint and shows the raw
 * reply, with a map for picking the points. onCreate binds the views, builds the main-thread
 * handler and requests the map; onMapReady then positions and styles it and registers the camera
 * listeners. onCameraChange keeps myloc as the camera centre in "lat,lng" form, and setMarker
 * copies it into the first empty field. send posts both fields from a background thread and
 * reports back through handler with returnValue 1 or -1.
 */
package com.zalbeza.driver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

public class Test extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraChangeListener {

    Button btn;
    EditText et1;
    EditText et2;
    GoogleApiClient mGoogleApiClient;
    HttpHandler httpHandler;
    TextView response;
    ProgressBar loading_spinner;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private GoogleMap googleMap;
    /**
     * Holds the camera centre as "lat,lng"; it stays null until onCameraChange first runs.
     */
    private String myloc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_lat_lng);
        btn = (Button) findViewById(R.id.btn);
        loading_spinner = (ProgressBar) findViewById(R.id.loading_spinner);

        et1 = (EditText) findViewById(R.id.et1);
        et2 = (EditText) findViewById(R.id.et2);
        response = (TextView) findViewById(R.id.response);
        httpHandler = new HttpHandler();
        // Results from the worker thread are delivered on the main thread through this callback.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                loading_spinner.setVisibility(View.GONE);
                btn.setEnabled(true);
                // getInt returns 0 for a missing key, which falls to the empty default; send only
                // ever puts 1 or -1.
                switch (message.getData().getInt("returnValue")) {
                    case -1:
                        Toast.makeText(Test.this, "response null", Toast.LENGTH_LONG).show();
                        break;

                    case 1:
                        response.setText(message.getData().getString("msg"));
                        break;
                    default:
                }
                return true;
            }
        });

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync calls onMapReady later on the main thread, and googleMap stays null until
        // then.
        mapFragment.getMapAsync(this);

    }

    /**
     * Clearing both inputs means the next setMarker fills et1 first again.
     */
    public void clear(View view) {
        et1.setText("");
        et2.setText("");
        response.setText("");
    }

    private Handler handler;

    public void send(View v) {
        // The button stays disabled until the handler gets the reply, so a second tap cannot start
        // another request while one is running.
        btn.setEnabled(false);
        loading_spinner.setVisibility(View.VISIBLE);
        // Message and Bundle are created here and filled on the worker thread; each call sends
        // exactly one message.
        final Message msg = new Message();
        final Bundle bundle = new Bundle();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The two inputs are read on the worker thread, so the request carries their text
                // at that moment, such as a "lat,lng" string placed there by setMarker.
                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", "09000000000")
                        .addFormDataPart("password", "PASSWORD_PLACEHOLDER")
                        .addFormDataPart("latlng1", et1.getText().toString())
                        .addFormDataPart("latlng2", et2.getText().toString())
                        .addFormDataPart("pause", "0")
                        .addFormDataPart("returned", "0")
                        .addFormDataPart("in_order", "0")
                        .addFormDataPart("pause", "0")
                        .addFormDataPart("user_id", "137937")
                        .build();
                String returnedResp = httpHandler.makeOKHttpRequest(requestBody, "https://app.example/includes/calculate.fast.php");
                // A reply of four characters or fewer counts as a failed one.
                if (returnedResp != null && returnedResp.length() > 4) {
                    bundle.putString("msg", returnedResp);
                    bundle.putInt("returnValue", 1);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
                else {
                    bundle.putInt("returnValue", -1);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    @Override
    public void onCameraIdle() {

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // For example, a camera centre of 10.5, 20.25 gives "10.5,20.25".
        myloc = String.valueOf(cameraPosition.target.latitude) + "," + String.valueOf(cameraPosition.target.longitude);
    }

    /**
     * Fills et1 if it is blank, otherwise et2 if it is blank; when both hold text, nothing
     * changes.
     */
    public void setMarker(View v){
        Log.v("mmmmmmmm",myloc+"nnnnn");
        if(et1.getText().toString().trim().equals("")) {
            et1.setText(myloc);
        }
        else if(et2.getText().toString().trim().equals("")){
            et2.setText(myloc);
        }
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setOnCameraIdleListener(this);
        this.googleMap.setOnCameraChangeListener(this);

        // The camera jumps to this fixed point, then animates to zoom 14; turning off rotate and
        // tilt gestures keeps the map north-up and flat.
        LatLng latLng = new LatLng(35.685657, 51.421047);
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        this.googleMap.animateCamera(CameraUpdateFactory.zoomTo(14f));
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
        // The map style is loaded from the raw resource day.
        MapStyleOptions styleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.day);
        this.googleMap.setMapStyle(styleOptions);
    }
}
