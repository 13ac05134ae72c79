/*
 * Reformats an EditText's number with comma thousands separators after each edit. afterTextChanged
 * detaches itself before calling setText, because setText would otherwise fire this watcher again,
 * and reattaches afterwards, also on the exception path. getDecimalFormattedString does the
 * grouping; trimCommaOfString strips the commas back out.
 */
package com.obnolix.driver.DataUtils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.StringTokenizer;

public class NumberTextWatcherForThousand implements TextWatcher {

    EditText editText;

    public NumberTextWatcherForThousand(EditText editText) {
        this.editText = editText;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void afterTextChanged(Editable s) {
        try {
            editText.removeTextChangedListener(this);
            String value = editText.getText().toString();
            if (value != null && !value.equals("")) {

                // A leading "." becomes "0."; the next check still tests the original value, which
                // starts with ".", so it does not clear this.
                if (value.startsWith(".")) {
                    editText.setText("0.");
                }
                // A leading 0 not followed by "." clears the field, e.g. "05" or "0" becomes
                // empty, so integers never keep a leading zero.
                if (value.startsWith("0") && !value.startsWith("0.")) {
                    editText.setText("");

                }
                // Commas from the previous pass are removed before regrouping, e.g. "1,2345"
                // becomes "12345" and then "12,345".
                String str = editText.getText().toString().replaceAll(",", "");
                if (!str.equals("")) {
                    editText.setText(getDecimalFormattedString(str));
                }
                // Puts the cursor at the end, since setText resets the selection.
                editText.setSelection(editText.getText().toString().length());
            }
            editText.addTextChangedListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
            editText.addTextChangedListener(this);


        }
    }

    /**
     * Splits on "." and, when there are at least two tokens, uses only the first two. Digits are
     * prepended from right to left with a comma before every fourth, e.g. "1234567.5" gives
     * "1,234,567.5". Empty input throws on charAt(-1); afterTextChanged only passes non-empty
     * text.
     */
    public static String getDecimalFormattedString(String value) {
        StringTokenizer lst = new StringTokenizer(value, ".");
        String integerPart = value;
        String decimalPart = "";
        if (lst.countTokens() > 1) {
            integerPart = lst.nextToken();
            decimalPart = lst.nextToken();
        }
        String formatted = "";
        int i = 0;
        int j = -1 + integerPart.length();
        // Input such as "1234." gives one token, so the trailing dot is kept and skipped by the
        // loop: "1234." becomes "1,234.".
        if (integerPart.charAt(-1 + integerPart.length()) == '.') {
            j--;
            formatted = ".";
        }
        // walk the integer part from the right, inserting a comma every three digits
        for (int k = j; ; k--) {
            if (k < 0) {
                if (decimalPart.length() > 0)
                    formatted = formatted + "." + decimalPart;
                return formatted;
            }
            if (i == 3) {
                formatted = "," + formatted;
                i = 0;
            }
            formatted = integerPart.charAt(k) + formatted;
            i++;
        }
    }

    /**
     * Returns the string with all commas removed, or unchanged if it has none; null input throws
     * NullPointerException.
     */
    public static String trimCommaOfString(String string) {

        if (string.contains(",")) {
            return string.replace(",", "");
        }
        return string;
    }
}
