// Stand-in for CountryCodePicker (com.hbb20): a TextView showing "+<phone code>", 1 by default; there is
// no country list to pick from, the code is set with setCountryForPhoneCode.
package com.hbb20;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CountryCodePicker extends AppCompatTextView {
    private int code = 1;

    public CountryCodePicker(Context context) { this(context, null); }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+" + code);
    }

    public void setCountryForPhoneCode(int code) {
        this.code = code;
        setText("+" + code);
    }

    public String getSelectedCountryCode() { return String.valueOf(code); }
}
