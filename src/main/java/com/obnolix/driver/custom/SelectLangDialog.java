/*
 * Lets the user pick the app language from a wheel and applies it when the close button is
 * pressed. The constructor loads the names from R.array.lang_array into a non-cyclic WheelView. It
 * preselects the index stored under "localetag" and tracks each scroll in selectedLangPosition.
 * onClick maps that index to a display name and a locale key, then stores the index and key. It
 * then asks ObnolixApplication to change the language, reports the name through
 * SelectLangInterface, and dismisses.
 */
package com.obnolix.driver.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.obnolix.driver.ObnolixApplication;
import com.obnolix.driver.R;
import com.obnolix.driver.SharedPreferencesManager;
import com.obnolix.driver.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectLangDialog extends Dialog implements View.OnClickListener {

    Context context;
    /**
     * Index of the wheel item currently centred. Each scroll updates it, and onClick reads it.
     */
    int selectedLangPosition = 0;
    SelectLangInterface selectLangInterface;

    public SelectLangDialog(Context context, SelectLangInterface selectLangInterface) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_lang);

        this.context = context;
        // Sets the window's animation style. The decor view's first child also starts the platform
        // slide_in_left animation immediately.
        getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
        Animation an = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        View decorView = getWindow().getDecorView();
        View mainRoot = ((ViewGroup) decorView).getChildAt(0);
        mainRoot.startAnimation(an);

        this.selectLangInterface = selectLangInterface;

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button closeBtn = (Button) findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(this);
        final WheelView wheelView = (WheelView) findViewById(R.id.wheelview);
        wheelView.setTextSize(14);
        wheelView.setCyclic(false);
        List<String> names = new ArrayList<>();

        // The TypedArray is recycled once its texts are copied. Appending "" turns each
        // CharSequence into a String.
        TypedArray arrs = context.getResources().obtainTypedArray(R.array.lang_array);
        for (int i = 0; i < arrs.length(); i++) {
            names.add(arrs.getText(i) + "");
        }
        arrs.recycle();
        wheelView.setAdapter(new ArrayWheelAdapter(names));
        wheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int i) {
                selectedLangPosition = i;
            }
        });
        setCancelable(true);

        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/IRANSansMobile(FaNum).ttf");
        wheelView.setTypeface(font);
        // This call overrides the size of 14 set earlier.
        wheelView.setTextSize(16);
        wheelView.setCurrentItem(SharedPreferencesManager.read("localetag", 0));
        // Reading the stored index into both the wheel and the field keeps them in sync. Closing
        // without scrolling rewrites the same value.
        selectedLangPosition = SharedPreferencesManager.read("localetag", 0);

        wheelView.setPadding(0, 0, 0, 0);
        wheelView.isCenterLabel(true);
        wheelView.setDividerType(WheelView.DividerType.WRAP);

    }

    /**
     * The close button is the only view with this listener, so pressing it always applies the
     * current selection. A back-press dismisses without applying anything, since the dialog is
     * cancelable.
     */
    @Override
    public void onClick(View view) {
        int position = 0;

        String selectedLang = "";
        // Only indexes 0 to 2 are handled. Any other index leaves selectedLang as "" and position
        // as 0, which yields key "fa", while the raw index is still stored as the tag.
        switch (selectedLangPosition) {
            case 0:
                selectedLang = context.getString(R.string.farsi_str);
                position = 0;

                break;
            case 1:
                selectedLang = context.getString(R.string.english_str);
                position = 1;
                break;
            case 2:
                selectedLang = context.getString(R.string.arabic_str);
                position = 2;
                break;
        }
        int tag = selectedLangPosition;
        String key = "fa";
        // Shifted by one, so index 1 matches case 2 and gives "en".
        switch (position + 1) {
            case 1:
                key = "fa";
                break;
            case 2:
                key = "en";
                break;
            case 3:
                key = "ar";
                break;
        }
        SharedPreferencesManager.write("localetag", tag);
        SharedPreferencesManager.write("localekey", key);
        // The context must be an Activity whose Application is ObnolixApplication, otherwise these
        // casts throw ClassCastException.
        ObnolixApplication obnolixApplication = (ObnolixApplication) ((Activity) context).getApplication();
        obnolixApplication.changeLanguage(context);

        selectLangInterface.langSelected(selectedLang);
        dismiss();
    }

    public interface SelectLangInterface {
        public void langSelected(String lang);
    }
}
