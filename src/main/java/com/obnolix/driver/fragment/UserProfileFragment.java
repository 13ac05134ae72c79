/*
 * Shows and edits the signed-in user's profile. Mobile, names, email and gender are filled from
 * SharedPreferencesManager, and the remaining fields are requested from the server through
 * HttpHandler as soon as the view is built. Replies come back through getHttpResponse keyed by a
 * call id: "getProfileInfo" fills the form, and any other id is handled as the reply to a save.
 * Two date pickers write the chosen dates into the Date fields and their text views, and the save
 * button sends the whole form back while a loading spinner stands in for the button.
 */
package com.obnolix.driver.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alirezaafkar.sundatepicker.DatePicker;
import com.alirezaafkar.sundatepicker.interfaces.DateSetListener;
import com.obnolix.driver.DataUtils.Date;
import com.obnolix.driver.ObnolixApplication;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.R;
import com.obnolix.driver.SharedPreferencesManager;
import com.github.ybq.android.spinkit.SpinKitView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own HTTP callback, click listener and date listener, so server replies, taps
 * on the two date rows and the save button, and picker results all arrive in methods of this
 * class.
 */
public class UserProfileFragment extends Fragment implements HttpHandler.HttpResponseInterface, View.OnClickListener, DateSetListener{
    private View view;
    HttpHandler httpHandler;
    Button changeProfileInfoButton;
    SpinKitView profileWaveLoading;

    TextView mobileTxt,nameTxt,lnameTxt;
    EditText emailEt;
    RadioButton ladyButton,manButton;
    EditText melliCodeEt,telEt,postalCodeEt,addressEt;
    TextView birthDayEt,govahinameDateEt;
    Spinner govahiTypeSp;
    LinearLayout govahinameDateLayout,birthdayLayout;
    /**
     * Last date picked for each picker; a new picker is opened on this date, so reopening it shows
     * the previous choice.
     */
    Date govahinameDate;
    Date birthdayDate;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.user_profile_fragment, container, false);

        // Passing this as the response interface routes every reply from this handler to
        // getHttpResponse or getNullHttpResponse below.
        httpHandler = new HttpHandler(getActivity(),this);

        changeProfileInfoButton = view.findViewById(R.id.changeProfileInfoButton);
        profileWaveLoading = (SpinKitView) view.findViewById(R.id.profileWaveLoading);

        mobileTxt = view.findViewById(R.id.mobileTxt);
        nameTxt = view.findViewById(R.id.nameTxt);
        lnameTxt = view.findViewById(R.id.lnameTxt);
        emailEt = view.findViewById(R.id.emailEt);

        ladyButton = view.findViewById(R.id.ladyButton);
        manButton = view.findViewById(R.id.manButton);

        melliCodeEt = view.findViewById(R.id.melliCodeEt);
        birthDayEt = view.findViewById(R.id.birthDayEt);
        telEt = view.findViewById(R.id.telEt);
        postalCodeEt = view.findViewById(R.id.postalCodeEt);
        addressEt = view.findViewById(R.id.addressEt);
        govahinameDateEt = view.findViewById(R.id.govahinameDateEt);
        govahiTypeSp = view.findViewById(R.id.govahiTypeSp);
        govahinameDateLayout = view.findViewById(R.id.govahinameDateLayout);
        birthdayLayout = view.findViewById(R.id.birthdayLayout);

        govahinameDate = new Date();
        birthdayDate = new Date();

        govahinameDateLayout.setOnClickListener(this);
        birthdayLayout.setOnClickListener(this);

        // Position 0 is a prompt string and the three types sit at positions 1 to 3. The same
        // position is sent on save and the server's gavahiname_type is used directly as a
        // position, so the list order must match the server's numbering.
        ArrayList<String> spinnerItems = new ArrayList<>();
        spinnerItems.add(getString(R.string.govahiname_type_str));
        spinnerItems.add(getString(R.string.type1));
        spinnerItems.add(getString(R.string.type2));
        spinnerItems.add(getString(R.string.type3));
        ArrayAdapter govahiTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.grey_spinner_item,spinnerItems);
        govahiTypeSp.setAdapter(govahiTypeAdapter);

        // A missing "isLady" key reads as true, so the lady button is checked unless false was
        // stored.
        if(SharedPreferencesManager.read("isLady",true))
            ladyButton.setChecked(true);
        else
            manButton.setChecked(true);

        mobileTxt.setText(SharedPreferencesManager.read("USERNAME",""));
        nameTxt.setText(SharedPreferencesManager.read("fname",""));
        lnameTxt.setText(SharedPreferencesManager.read("lname",""));
        emailEt.setText(SharedPreferencesManager.read("email",""));

        ObnolixApplication obnolixApplication = (ObnolixApplication) getActivity().getApplication();
        try {
            // A JSONException from changeView is only logged, and the rest of the setup still
            // runs.
            obnolixApplication.changeView(getActivity(),view);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        changeProfileInfoButton.setOnClickListener(this);

        // The request starts before the view is returned, so the spinner is showing when the
        // fragment first appears.
        getProfileInfo();

        return view;
    }

    void getProfileInfo()
    {
        visibleLoading(true);
        httpHandler.getProfileInfo();
    }

    void setProfileInfo()
    {
        visibleLoading(true);
        // Dates are sent as the text shown in their views, not from the Date fields. Gender is 0
        // when manButton is checked and 1 otherwise, and the spinner position is sent as is, so 0
        // means the prompt is still selected.
        httpHandler.setProfileInfo(
                melliCodeEt.getText().toString(),
                birthDayEt.getText().toString(),
                telEt.getText().toString(),
                postalCodeEt.getText().toString(),
                addressEt.getText().toString(),
                manButton.isChecked() ? 0 : 1,
                govahinameDateEt.getText().toString(),
                govahiTypeSp.getSelectedItemPosition(),
                emailEt.getText().toString());
    }

    void visibleLoading(boolean visible)
    {
        // INVISIBLE keeps the layout space reserved, and the spinner and the button are never
        // visible at the same time.
        profileWaveLoading.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        changeProfileInfoButton.setVisibility(!visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void getHttpResponse(String callId, String result) {
        // Loading is hidden before parsing, so the button comes back even when the reply is not
        // valid JSON.
        visibleLoading(false);
        try {
            JSONObject responseJson = new JSONObject(result);
            if(callId.equals("getProfileInfo"))
            {
                // A type above 3 would point past the four spinner items, so the selection is left
                // unchanged.
                if(responseJson.getInt("gavahiname_type") <= 3)
                    govahiTypeSp.setSelection(responseJson.getInt("gavahiname_type"));
                // getString throws when a key is absent, which jumps to the error toast and leaves
                // any fields already set in place.
                melliCodeEt.setText(""+responseJson.getString("code_meli"));
                birthDayEt.setText(""+responseJson.getString("birthday"));
                telEt.setText(""+responseJson.getString("phone_number"));
                postalCodeEt.setText(""+responseJson.getString("zip_code"));
                addressEt.setText(""+responseJson.getString("address"));
                govahinameDateEt.setText(""+responseJson.getString("gavahiname_date"));

            }
            else
            {
                // Only a status of "ok" shows the server's message; any other status shows nothing
                // to the user.
                if(responseJson.getString("status").equals("ok"))
                    Toast.makeText(getActivity(),responseJson.getString("msg"),Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(),getString(R.string.server_error_responding),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void getNullHttpResponse(String callId) {
        // No reply at all restores the button and asks the user to check their connection.
        visibleLoading(false);
        Toast.makeText(getActivity(),getString(R.string.check_internet_access),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View view) {
        // Only the two date rows and the save button have this listener, so the final else branch
        // runs for the save button.
        if(view.getId() == R.id.govahinameDateLayout)
        {
            Calendar now = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            // The picker allows ten years either side of today: for current year Y, the minimum is
            // Y-10 (held in now) and the maximum is Y+10 (held in endDate).
            endDate.set(Calendar.YEAR, endDate.get(Calendar.YEAR) + 10);
            now.set(Calendar.YEAR,now.get(Calendar.YEAR) - 10  );
            DatePicker.Builder builder = new DatePicker.Builder()
                    .minDate(now)
                    .maxDate(endDate)
                    .setRetainInstance(true);
            // Id 1 routes the result to the license branch of onDateSet.
            builder.id(1);
            builder.date(govahinameDate.getDay(),govahinameDate.getMonth(),govahinameDate.getYear());
            DatePicker picker = builder.build(this);
            // Both pickers are shown with an empty tag.
            picker.show(getActivity().getSupportFragmentManager(), "");
        }
        else if(view.getId() == R.id.birthdayLayout)
        {
            Calendar now = Calendar.getInstance();
            // startDate is moved back 100 years below, while now stays today and caps the range.
            Calendar startDate = Calendar.getInstance();
            // A birthday lies between a hundred years ago (startDate) and today (now).
            startDate.set(Calendar.YEAR, startDate.get(Calendar.YEAR) - 100);
            DatePicker.Builder builder = new DatePicker.Builder()
                    .minDate(startDate)
                    .maxDate(now)
                    .setRetainInstance(true);
            // Id 2 routes the result to the birthday branch of onDateSet.
            builder.id(2);
            builder.date(birthdayDate.getDay(),birthdayDate.getMonth(),birthdayDate.getYear());
            DatePicker picker = builder.build(this);
            picker.show(getActivity().getSupportFragmentManager(), "");
        }
        else
            setProfileInfo();
    }

    // id 1 is the license date picker, id 2 the birthday picker
    @Override
    public void onDateSet(int id, @Nullable Calendar calendar, int day, int month, int year) {
        // The Date field is updated before the text, since the text is derived from it. Any other
        // id is ignored.
        if(id == 1)
        {
            govahinameDate.setDate(day,month,year);
            // Only the text before the first space of getDate() is shown; a string with no space
            // is shown whole.
            govahinameDateEt.setText(govahinameDate.getDate().split(" ")[0]);
        }
        else if(id == 2)
        {
            birthdayDate.setDate(day,month,year);
            // Same rule as the license date: the stored birthday feeds the next picker, and its
            // first token is what setProfileInfo sends.
            birthDayEt.setText(birthdayDate.getDate().split(" ")[0]);
        }
    }
}
