/*
 * Shows a dialog with a cyclic wheel of language names loaded from the lang_array resource,
 * preselected from the position saved under localetag in the localePref preferences. Scrolling the
 * wheel only records the index in selectedLangPosition, and nothing is saved until the close
 * button is clicked. onClick then maps that index to a display name and locale key, stores both,
 * asks the application to change language, sends a CHANGE_LANG broadcast, reports the name through
 * SelectLangInterface and dismisses the dialog. Only the index travels from the wheel to onClick,
 * so the order of lang_array must match the order of the switch cases.
 */
package com.zalbeza.driver.Custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.obnolix.driver.R;
import com.obnolix.driver.ObnolixApplication;
import com.zalbeza.driver.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectLangDialog extends Dialog implements View.OnClickListener {

    Context context;

        SharedPreferences userPref;

        public interface SelectLangInterface {
            void langSelected(String lang);
        }
        /**
         * Receives the display name of the chosen language after the preferences are written;
         * onClick calls it directly, so the constructor must be given a non-null listener.
         */
        SelectLangInterface selectLangInterface;
    
        public SelectLangDialog(Context context, SelectLangInterface dialogInterface) {
            super(context);
            setContentView(R.layout.select_lang);
            this.context = context;
            this.getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
            ((ViewGroup)this.getWindow().getDecorView()).getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
            userPref = context.getSharedPreferences("localePref", Context.MODE_PRIVATE);
            this.selectLangInterface = dialogInterface;
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            Button closeBtn = (Button) findViewById(R.id.closeBtn);
            closeBtn.setOnClickListener(this);
            final WheelView wheelView = (WheelView) findViewById(R.id.wheelview);

            wheelView.setTextSize(14f);
            wheelView.setCyclic(true);
            List<String> mOptionsItems = new ArrayList<>();
            // Each entry's text becomes one wheel item, converted to a String by concatenating an
            // empty string.
            TypedArray langArray = context.getResources().obtainTypedArray(R.array.lang_array);
                for(int i= 0; i< langArray.length(); i++)
                    mOptionsItems.add(langArray.getText(i) + "");


            ArrayWheelAdapter arrayWheelAdapter= new ArrayWheelAdapter(mOptionsItems);
            wheelView.setAdapter(arrayWheelAdapter);

            wheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    selectedLangPosition = index;
                }
            });

            setCancelable(true);
            Typeface custom_font = Typeface.createFromAsset(context.getAssets(),  "IRANSansMobile(FaNum).ttf");
            wheelView.setTypeface(custom_font);
            wheelView.setTextSize(16);
            // The wheel and the field both start at the saved position, or 0 when nothing was
            // stored, so clicking close without scrolling saves the current choice again.
            wheelView.setCurrentItem(userPref.getInt("localetag", 0));
            selectedLangPosition = userPref.getInt("localetag", 0);
            wheelView.setPadding(0,0,0,0);
            wheelView.isCenterLabel(true);
            wheelView.setDividerType(WheelView.DividerType.WRAP);
        }

        /**
         * Java runs this initializer before the constructor body, so the position read from
         * preferences in the constructor replaces this 0.
         */
        int selectedLangPosition = 0;
    
        @Override
        public void onClick(View v) {
            String selectedLang = "";
            String localekey = "fa";
            // Index 2, for example, gives the turkish_str name and key tr; an index outside 0 to 6
            // leaves the name empty and the key fa.
            switch (selectedLangPosition)
            {
                case 0 :
                    selectedLang = context.getString(R.string.farsi_str);
                    localekey = "fa";
                    break;
                case 1 :
                    selectedLang = context.getString(R.string.english_str);
                    localekey = "en";
                    break;
                case 2 :
                    selectedLang = context.getString(R.string.turkish_str);
                    localekey = "tr";
                    break;
                case 3 :
                    selectedLang = context.getString(R.string.arabic_str);
                    localekey = "ar";
                    break;
                case 4 :
                    selectedLang = context.getString(R.string.french_str);
                    localekey = "fr";
                    break;
                case 5 :
                    selectedLang = context.getString(R.string.chinese_str);
                    localekey = "zh";
                    break;
                case 6 :
                    selectedLang = context.getString(R.string.azer_str);
                    localekey = "Az";
                    break;
            }
            SharedPreferences.Editor editor = userPref.edit();
            editor.putInt("localetag", selectedLangPosition);
            editor.putString("localekey", localekey);
            // commit writes synchronously, so localetag and localekey are stored before the
            // application changes language and before the broadcast goes out.
            editor.commit();
            ((ObnolixApplication)((Activity)context).getApplication()).changeLanguage(context);
            Intent resetIntent = new Intent("CHANGE_LANG");
            context.sendBroadcast(resetIntent);
            selectLangInterface.langSelected(selectedLang);

            dismiss();
        }
}
