/*
 * Loads the driver's car details from the server into an editable form, lets the user attach a
 * cropped picture, and posts the form back. onCreateView builds the form and sends a "getcarinfo"
 * request, and getHttpResponse fills the fields from the reply. A picture goes through several
 * steps: the choice dialog, permission requests, the camera or gallery, onActivityResult, UCrop,
 * then ResultActivity, which hands back photoFile. sendDriverAutoSpecifications checks the pelak
 * fields and sends everything, plus photoFile if set, as a multipart "setcarinfo" request. The
 * request codes and the fields photoUri, photoFile, chooseMediaSource and msg carry state from one
 * step to the next.
 */
package com.obnolix.driver.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alirezaafkar.sundatepicker.DatePicker;
import com.alirezaafkar.sundatepicker.interfaces.DateSetListener;
import com.obnolix.driver.ConstantsURL;
import com.obnolix.driver.DataUtils.Date;
import com.obnolix.driver.DataUtils.ShamsiCalender;
import com.obnolix.driver.ObnolixApplication;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.R;
import com.obnolix.driver.ResultActivity;
import com.obnolix.driver.SharedPreferencesManager;
import com.obnolix.driver.custom.CustomInformationDialog;
import com.github.ybq.android.spinkit.SpinKitView;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropFragment;
import com.yalantis.ucrop.UCropFragmentCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OutoSpecificationFragment extends Fragment implements View.OnClickListener, HttpHandler.HttpResponseInterface, UCropFragmentCallback , DateSetListener {

    private View view;
    HttpHandler httpHandler;

    Dialog chooseMediaSource;
    TextView expiredDateFaniEt,expiredDateInsuranceEt;
    EditText carOwnerNameEt,carOwnerMelliEt;
    LinearLayout expiredDateFaniLayout,expiredDateInsuranceLayout;
    /**
     * The dates last picked for the two date rows; onClick seeds the picker from them and
     * onDateSet overwrites them.
     */
    Date expiredDate,expiredInsuranceDate;
    /**
     * Filled in onCreateView with twenty years, counting down from the current year; index i holds
     * currentYear - i.
     */
    ArrayList<String> yearsArray = new ArrayList<>();
    int currentYear;
    Button changeOutoInfoButton, selectDocTxt;
    ImageView selectedImg;
    Spinner carYearSp,picTypeSp;
    EditText carNameTxt, pelak1Txt, pelak2Txt, pelak3Txt, pelak4Txt,carColorTxt;
    /**
     * Stays null until ResultActivity returns a file; the upload adds an "img" part only when this
     * is non-null.
     */
    File photoFile;
    Uri photoUri = null;
    RadioGroup isOwnerRg;
    SpinKitView autoWaveLoading;
    /**
     * A server message waiting to be shown; empty means nothing is pending.
     */
    String msg="";
    private static final String CROPPED_IMAGE_NAME = "CropImage";
    /**
     * The codes must all differ so that onRequestPermissionsResult and onActivityResult can tell
     * the flows apart. The first three tag permission requests; the next two and requestMode tag
     * activity results.
     */
    static final int CAMERA_WRITE_REQUEST_CODE = 1000;
    static final int GALLERY_WRITE_REQUEST_CODE = 2000;
    static final int CAMERA_REQUEST_CODE = 3000;
    static final int CAMERA_RETURN_CODE = 4000;
    static final int ResultActivity_request_code = 5000;
    /**
     * Used as the request code for the gallery picker; onActivityResult matches gallery results
     * against it.
     */
    private int requestMode = 1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.outo_specification_fragment, container, false);
        selectDocTxt = (Button)view.findViewById(R.id.selectDocTxt);
        changeOutoInfoButton = (Button)view.findViewById(R.id.changeOutoInfoButton);
        selectedImg = (ImageView)view.findViewById(R.id.selectedImg);
        carNameTxt = (EditText)view.findViewById(R.id.carNameTxt);
        pelak1Txt = (EditText)view.findViewById(R.id.pelak1Txt);
        pelak2Txt = (EditText)view.findViewById(R.id.pelak2Txt);
        pelak3Txt = (EditText)view.findViewById(R.id.pelak3Txt);
        pelak4Txt = (EditText)view.findViewById(R.id.pelak4Txt);
        carColorTxt = (EditText)view.findViewById(R.id.carColorTxt);
        picTypeSp = (Spinner)view.findViewById(R.id.picTypeSp);
        carYearSp = (Spinner)view.findViewById(R.id.carYearSp);
        expiredDateFaniLayout = (LinearLayout) view.findViewById(R.id.expiredDateFaniLayout);
        expiredDateInsuranceLayout = (LinearLayout) view.findViewById(R.id.expiredDateInsuranceLayout);
        autoWaveLoading = (SpinKitView)view.findViewById(R.id.autoWaveLoading);
        carOwnerNameEt = (EditText)view.findViewById(R.id.carOwnerNameEt);
        carOwnerMelliEt = (EditText)view.findViewById(R.id.carOwnerMelliEt);
        expiredDateFaniEt = (TextView) view.findViewById(R.id.expiredDateFaniEt);
        expiredDateInsuranceEt = (TextView) view.findViewById(R.id.expiredDateInsuranceEt);

        // The handler calls back getHttpResponse or getNullHttpResponse on this fragment, so those
        // two methods must undo the loading state set before each request.
        httpHandler   = new HttpHandler(getActivity(),this);
        expiredDate = new Date();
        expiredInsuranceDate = new Date();

        selectDocTxt.setOnClickListener(this);
        changeOutoInfoButton.setOnClickListener(this);
        expiredDateFaniLayout.setOnClickListener(this);
        expiredDateInsuranceLayout.setOnClickListener(this);

        // The load starts as soon as the views exist; the form stays unclickable, with the loader
        // showing, until a reply or a null response arrives.
        getDriverAutoSpecifications();

        pelak2Txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping this field moves the cursor to the end of its text.
                pelak2Txt.setSelection(pelak2Txt.getText().toString().length());
            }
        });
        // The year is the text before the first "/" in today's date. The loop below lists the
        // twenty years from that year down to nineteen years earlier.
        currentYear = Integer.parseInt(new ShamsiCalender().today().split("/")[0]);
        int startYear = currentYear;
        for (int x = 0; x < 20; x++) {
            yearsArray.add(String.valueOf(startYear));
            startYear--;
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.grey_spinner_item, yearsArray);
        carYearSp.setAdapter(dataAdapter);
        carYearSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 0, the current year, is skipped, so choosing it leaves the inspection row
                // as it was. For example, index 5 gives a difference of 5 and shows the row, while
                // index 4 gives 4 and hides it.
                if(i>0) {
                    int carLastYear = Integer.valueOf(yearsArray.get(i));
                    // cars older than four years need a technical inspection date
                    if(currentYear - carLastYear > 4 )
                         expiredDateFaniLayout.setVisibility(View.VISIBLE);
                    else expiredDateFaniLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        isOwnerRg = (RadioGroup)view.findViewById(R.id.isOwnerRg);
        isOwnerRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Yes locks both owner fields and No unlocks them; the text already in them is
                // kept either way.
                switch (i) {
                    case R.id.yesRB:
                        carOwnerNameEt.setEnabled(false);
                        carOwnerMelliEt.setEnabled(false);
                        break;
                    case R.id.noRB:
                        carOwnerNameEt.setEnabled(true);
                        carOwnerMelliEt.setEnabled(true);
                        break;
                }
            }
        });

        // The application object gets the activity and the root view; a JSONException from it is
        // only logged, and the view is still returned.
        ObnolixApplication app = (ObnolixApplication) getActivity().getApplication();
        try {
            app.changeView(getActivity(), view);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }
    /**
     * Checked before the camera flow starts; when there is no camera, only a toast is shown.
     */
    public boolean hardwareCameraSupport(){
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
    void openSelectPhotoDialog(String dialogTitle){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View myView = getLayoutInflater().inflate(R.layout.select_image_listview, null);
        builder.setView(myView);
        ListView listView = (ListView) myView.findViewById(R.id.abstract_dialog_listview);
        // The order of the options array matters: position 0 starts the camera flow and position 1
        // the gallery flow.
        listView.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.photo_options_array, R.layout.dialog_listview_row));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i){
                    case 0:
                        if (hardwareCameraSupport()) {
                            cameraOptionSelected();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.no_camera_detected), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        galleryOptionSelected();
                        break;
                }
            }
        });

               // The dialog is kept so that selectImage can close it once a source is launched.
               // Its title view is looked up after show(), when the dialog's view is in place.
               chooseMediaSource = builder.show();
               TextView mAlertTitleTV = ((TextView)chooseMediaSource.findViewById(R.id.dialog_title));
               mAlertTitleTV.setText(dialogTitle);

    }

    @Override
    public void onClick(View v) {
        // Only four views use this listener, so the final else runs only for the two date rows.
        if(v.getId()==R.id.selectDocTxt)
        {
            openSelectPhotoDialog(getString(R.string.select_image_str));

        }else if(v.getId()==R.id.changeOutoInfoButton)
        {
            try {
                sendDriverAutoSpecifications();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            // The picker allows dates from ten years before today to ten years after, using the
            // device's Gregorian calendar.
            Calendar now = Calendar.getInstance();
            Calendar to_date = Calendar.getInstance();
            to_date.set(Calendar.YEAR, to_date.get(Calendar.YEAR)+10);
            now.set(Calendar.YEAR, now.get(Calendar.YEAR)-10);

            DatePicker.Builder builder = new DatePicker.Builder();
            builder.minDate(now).maxDate(to_date)
                    .setRetainInstance(true);
            if(v.getId()==R.id.expiredDateFaniLayout) {
                // The id passed to the builder comes back in onDateSet and decides which date and
                // which text field get updated.
                builder.id(1);
                builder.date(expiredDate.getDay(),expiredDate.getMonth(),expiredDate.getYear());
            }else if(v.getId()==R.id.expiredDateInsuranceLayout) {
                builder.id(2);
                builder.date(expiredInsuranceDate.getDay(),expiredInsuranceDate.getMonth(),expiredInsuranceDate.getYear());
            }
            builder.build(this).show(getActivity().getSupportFragmentManager(), "");

        }
    }
    @Override
    public void onDateSet(int id, @Nullable Calendar calendar, int year, int monthOfYear, int dayOfMonth) {
        switch (id){
            case 1:
                expiredDate.setDate(year,monthOfYear,dayOfMonth);
                expiredDateFaniEt.setText(expiredDate.getDate().split(" ")[0]);
                break;
            case 2:
                expiredInsuranceDate.setDate(year,monthOfYear,dayOfMonth);
                expiredDateInsuranceEt.setText(expiredInsuranceDate.getDate().split(" ")[0]);
                break;
        }
    }
    /**
     * The login values come from shared preferences, with an empty string if none are stored.
     * Input is disabled until the reply arrives.
     */
    void getDriverAutoSpecifications(){
        clickableEverything(false);
        autoWaveLoading.setVisibility(View.VISIBLE);
        changeOutoInfoButton.setVisibility(View.INVISIBLE);

        String       username = SharedPreferencesManager.read("USERNAME", "");
        String       password = SharedPreferencesManager.read("PASSWORD", "");

        MultipartBuilder formBuilder = new MultipartBuilder()
                .type(MultipartBuilder.FORM);

        formBuilder.addFormDataPart("tel", username)
                .addFormDataPart("password", password)
                .addFormDataPart("action","getcarinfo");
        RequestBody postBody = formBuilder.build();

        httpHandler.sendRequest("getcarinfo", ConstantsURL.getCarInfo,postBody );
    }

    /**
     * The checks run in order and stop at the first failure, which focuses that field and shows
     * its error. For example, a pelak1 value of "5" fails the first check, and nothing is sent.
     */
    void sendDriverAutoSpecifications() throws IOException {
        if(pelak1Txt.getText().toString().length()<2)
        {
            pelak1Txt.requestFocus();
            pelak1Txt.setError(getActivity().getString(R.string.enter_2_digit));
            return;
        }else if(pelak2Txt.getText().toString().length()<1)
        {
            pelak2Txt.requestFocus();
            pelak2Txt.setError(getActivity().getString(R.string.enter_1_digit));
            return;
        }else if(pelak3Txt.getText().toString().length()<3)
        {
            pelak3Txt.requestFocus();
            pelak3Txt.setError(getActivity().getString(R.string.enter_3_digit));
            return;
        }else if(pelak4Txt.getText().toString().length()<2)
        {
            pelak4Txt.requestFocus();
            pelak4Txt.setError(getActivity().getString(R.string.enter_2_digit));
            return;
        }else if(picTypeSp.getSelectedItemPosition()==0 && photoFile!=null)
        {
            Toast.makeText(getActivity(), getString(R.string.select_pic_title), Toast.LENGTH_LONG).show();
            return;
        }else {
            clickableEverything(false);
            autoWaveLoading.setVisibility(View.VISIBLE);
            changeOutoInfoButton.setVisibility(View.INVISIBLE);

            String       username = SharedPreferencesManager.read("USERNAME", "");
            String       password = SharedPreferencesManager.read("PASSWORD", "");

            MultipartBuilder formBuilder = new MultipartBuilder()
                    .type(MultipartBuilder.FORM);

            formBuilder.addFormDataPart("tel", username)
                    .addFormDataPart("password", password)
                    .addFormDataPart("car_name", carNameTxt.getText().toString())
                    .addFormDataPart("car_model", carYearSp.getSelectedItem().toString())
                    .addFormDataPart("bime_sales_expired",expiredDateInsuranceEt.getText().toString())
                    .addFormDataPart("malek_khodroo",carOwnerNameEt.getText().toString())
                    .addFormDataPart("code_meli_malek",carOwnerMelliEt.getText().toString())
                    .addFormDataPart("car_color", carColorTxt.getText().toString())
                    .addFormDataPart("plaque", pelak1Txt.getText().toString() + " " + pelak3Txt.getText().toString() + " " + pelak2Txt.getText().toString() + " " + pelak4Txt.getText().toString())
                    .addFormDataPart("img_type", picTypeSp.getSelectedItemPosition() + "")
                    .addFormDataPart("moayene_expired",expiredDateFaniEt.getText().toString())
                    .addFormDataPart("action","setcarinfo");
            if (null!=photoFile){
                // The file is decoded and then re-encoded as JPEG at quality 70, so the bytes sent
                // differ from the file on disk; the file's own name is used as the part's
                // filename.
                MediaType MEDIA_TYPE = MediaType.parse("image/jpeg");
                Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                formBuilder.addFormDataPart("img", photoFile.getName(), RequestBody.create(MEDIA_TYPE, stream.toByteArray()));
            }

            RequestBody postBody = formBuilder.build();

            httpHandler.sendRequest("setcarinfo", ConstantsURL.setCarInfo,postBody );
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Requires the fragment to be added and msg to be non-empty. Clearing msg afterwards makes
        // each message show only once.
        if(isVisibleToUser && !msg.equals("") && isAdded())
        {
            CustomInformationDialog cid = new CustomInformationDialog(getActivity(), msg);
            cid.show();
            msg = "";
        }
    }

    @Override
    public void getHttpResponse(String requestName, String content) {
        try {
            // Both request types first restore the clickable form and the submit button, whatever
            // the reply contains.
            clickableEverything(true);
            autoWaveLoading.setVisibility(View.INVISIBLE);
            changeOutoInfoButton.setVisibility(View.VISIBLE);
            if(requestName.equals("getcarinfo")){
                JSONObject json = new JSONObject(content);
                carNameTxt.setText(json.getString("car_name"));
                carColorTxt.setText(json.getString("car_color"));

                int itemIndex = 0;
                // This selects the index of the year that equals "car_model". If no year matches,
                // the spinner keeps its current choice.
                for (String yearItem:yearsArray) {
                    if(json.getString("car_model").equals(yearItem))
                    {
                        carYearSp.setSelection(itemIndex);
                    }
                    itemIndex++;
                }

                expiredDateFaniEt.setText(""+json.getString("moayene_expired"));
                expiredDateInsuranceEt.setText(""+json.getString("bime_sales_expired"));
                carOwnerNameEt.setText(""+json.getString("malek_khodroo"));
                carOwnerMelliEt.setText(""+json.getString("code_meli_malek"));

                // plate parts arrive in the same order they are sent: 1, 3, 2, 4; missing parts stay empty
                String[] plakArray = Arrays.copyOf(json.getString("pelak").split(" "), 4);
                pelak1Txt.setText(plakArray[0]);
                pelak2Txt.setText(plakArray[2]);
                pelak3Txt.setText(plakArray[1]);
                pelak4Txt.setText(plakArray[3]);
                // setUserVisibleHint shows the message once: now if the tab is visible, else when it
                // becomes so.
                msg = json.getString("msg");
                setUserVisibleHint(getUserVisibleHint());
            }else{
                // Every reply other than "getcarinfo" is treated as the save reply, and its "msg"
                // is shown as a toast.
                JSONObject json = new JSONObject(content);
                if(json.getString("status").equals("ok"))
                    Toast.makeText(getActivity(), json.getString("msg"), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getActivity(), json.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        }catch (JSONException je){
            je.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void getNullHttpResponse(String requestName) {
        clickableEverything(true);
        autoWaveLoading.setVisibility(View.INVISIBLE);
        changeOutoInfoButton.setVisibility(View.VISIBLE);
        Toast.makeText(getActivity(), getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();
    }

    /**
     * Covers only the listed views. The date rows, owner fields, radio group and picture-type
     * spinner keep their state.
     */
    void clickableEverything(boolean flag){
        selectDocTxt.setClickable(flag);
        carNameTxt.setClickable(flag);
        carYearSp.setClickable(flag);
        pelak1Txt.setClickable(flag);
        pelak2Txt.setClickable(flag);
        pelak3Txt.setClickable(flag);
        pelak4Txt.setClickable(flag);
        carColorTxt.setClickable(flag);
    }

    /**
     * Camera use asks for the storage permission first; once granted, requestPermissions goes on
     * to ask for the camera permission.
     */
    void cameraOptionSelected() {
        requestPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, CAMERA_WRITE_REQUEST_CODE, true);
    }
    void galleryOptionSelected(){
        requestPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,GALLERY_WRITE_REQUEST_CODE,true);
    }

    /**
     * Asks for the permission only when running on Android M or later and the permission is not
     * yet granted; the reply then arrives in onRequestPermissionsResult. Every call passes true
     * for qEnabled, so both rationale branches make the request. When the permission is already
     * granted, the chain moves on: storage for the camera leads to the camera request, and the
     * camera or gallery code opens selectImage.
     */
    private void requestPermissions(String permission, final int requestCode, boolean qEnabled) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED)) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                if (qEnabled)
                    ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
            } else
                ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);

        } else {
            if(requestCode == CAMERA_WRITE_REQUEST_CODE)
                requestPermissions(android.Manifest.permission.CAMERA, CAMERA_REQUEST_CODE, true);
            else if (requestCode == CAMERA_REQUEST_CODE || requestCode == GALLERY_WRITE_REQUEST_CODE)
                selectImage(requestCode);
        }
    }
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        if (permsRequestCode == CAMERA_WRITE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                requestPermissions(android.Manifest.permission.CAMERA, CAMERA_REQUEST_CODE, true);
        }
        else if ((permsRequestCode == CAMERA_REQUEST_CODE || permsRequestCode == GALLERY_WRITE_REQUEST_CODE) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            selectImage(permsRequestCode);
    }
    void selectImage(int requestCode) {
        // chooseMediaSource is set in openSelectPhotoDialog, which is the only way into this flow.
        chooseMediaSource.cancel();
        if(requestCode == GALLERY_WRITE_REQUEST_CODE) {
            final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            // On KitKat and later, the picker is limited to JPEG and PNG images.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
            }

            getActivity().startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.label_select_picture)), requestMode);
        } else if(requestCode == CAMERA_REQUEST_CODE) {
            Uri mImageUri = createImageDirectory();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes into the fixed file from createImageDirectory. Its result comes
            // back with only CAMERA_RETURN_CODE, and onActivityResult crops photoUri.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            getActivity().startActivityForResult(intent, CAMERA_RETURN_CODE);
        }
    }

    /**
     * Every capture goes to the same file under external storage "/drivers", so a new photo
     * overwrites the last one. photoUri is set here, before the camera starts, because the camera
     * result is cropped from it; photoFile is set only when the cropped photo comes back.
     */
    private Uri createImageDirectory() {
        // an empty VM policy allows handing a file:// Uri to the camera app
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // mkdir creates only the last folder, "drivers", under the external storage root.
        File cameraPicture= new File( Environment.getExternalStorageDirectory() + "/drivers/","Camera_driver_photo.jpg");
        File myDirectory = new File (Environment.getExternalStorageDirectory()+"/drivers");
        if(!myDirectory.exists())
            myDirectory.mkdir();

        photoUri = Uri.fromFile(cameraPicture);

        return photoUri;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A camera result is cropped from photoUri, because the image was written to that file and
        // not returned in data.
        if (requestCode == CAMERA_RETURN_CODE && resultCode == Activity.RESULT_OK) {
            startCrop(photoUri);
            return;
        }else if (requestCode == ResultActivity_request_code && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            // This replaces any earlier photoFile.
            photoFile = (File) extras.get("File");
            selectedImg.setVisibility(View.VISIBLE);
            selectedImg.setImageDrawable(null);
            // The drawable is cleared first so the ImageView reloads even when the Uri is the same
            // as last time.
            selectedImg.setImageURI(Uri.fromFile(photoFile));

            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // A gallery result carries the chosen image's Uri in data; a null Uri shows a toast
            // instead of cropping.
            if (requestCode == requestMode) {

                final Uri selectedUri = data.getData();

                if (selectedUri != null) {
                    Log.e("selectedUri", selectedUri+"");

                    startCrop(selectedUri);
                } else {
                    Toast.makeText(getActivity(), R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                Log.e("selectedUri", "REQUEST_CROP");
                handleCropResult(data);
            }
        }
        // This is checked apart from requestCode, so a UCrop error is handled whichever request it
        // answers.
        if (resultCode == UCrop.RESULT_ERROR) {
            handleCropError(data);
        }
    }
    private void startCrop(@NonNull Uri uri) {
        // Every crop writes to "CropImage.jpg" in the app cache, replacing the previous crop. The
        // crop is started on the activity, so its result arrives as UCrop.REQUEST_CROP.
        String destinationFileName = CROPPED_IMAGE_NAME;
        destinationFileName += ".jpg";

        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(getActivity().getCacheDir(), destinationFileName)));
        uCrop = advancedConfig(uCrop);
        uCrop.start(getActivity());
    }

    private UCrop advancedConfig(@NonNull UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();

        // The crop is saved as JPEG at quality 90; free-style cropping lets the user set any
        // aspect ratio.
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(90);
        options.setHideBottomControls(false);
        options.setFreeStyleCropEnabled(true);
        return uCrop.withOptions(options);
    }
    @Override
    public void loadingProgress(boolean showLoader) {
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onCropFinish(UCropFragment.UCropResult result) {
        switch (result.mResultCode) {
            case Activity.RESULT_OK:
                handleCropResult(result.mResultData);
                break;
            case UCrop.RESULT_ERROR:
                handleCropError(result.mResultData);
                break;
        }
    }
    /**
     * The cropped Uri goes to ResultActivity under "cropUri". Its result returns with
     * ResultActivity_request_code and sets photoFile.
     */
    private void handleCropResult(@NonNull Intent result) {
        final Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            Intent intent = new Intent(getActivity(), ResultActivity.class);
            intent.putExtra("cropUri", resultUri);
            getActivity().startActivityForResult(intent, ResultActivity_request_code);
        } else {
            Toast.makeText(getActivity(), R.string.toast_cannot_retrieve_cropped_image, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleCropError(@NonNull Intent result) {
        // Shows the error's message when UCrop supplies one, and a generic toast otherwise.
        final Throwable cropError = UCrop.getError(result);
        if (cropError != null) {
            Log.e("tagcropError", "handleCropError: ", cropError);
            Toast.makeText(getActivity(), cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
        }
    }
}
