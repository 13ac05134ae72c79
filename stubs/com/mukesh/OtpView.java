// Stands in for the OtpView library's OtpView: an EditText for the code. The code's length is the
// layout's android:maxLength, else 5 (the app's codes have 5 digits); when the text reaches that
// length, whether typed or set, the listener gets it.
package com.mukesh;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class OtpView extends EditText {

    private OtpListener listener;
    private final int length;

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLength});
        length = a.getInt(0, 5);
        a.recycle();
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (listener != null && s.length() == length) listener.onOtpEntered(s.toString());
            }
        });
    }

    public void setListener(OtpListener listener) {
        this.listener = listener;
    }

    public String getOTP() {
        return getText().toString();
    }

    public void setOTP(String otp) {
        setText(otp);
    }
}
