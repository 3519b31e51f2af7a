/*
 * A two-button Yes/No toggle that stores "Y" or "N" and reports user changes to a
 * RoomUpdateAdapter. setValues must be called before any click, because a click runs select with
 * isInitial false, which calls listener.recordChange, and the listener is only assigned in
 * setValues. setValues maps "M" to "Y", remembers the loaded value, asks the listener for a
 * pending change, and shows that value without recording it. Clicking the button that is already
 * selected skips select, so repeated taps record nothing.
 */
package com.misalin.staahmax.CustomControl;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.misalin.staahmax.R;
import com.misalin.staahmax.RoomUpdateAdapter;

public class YesNoControl extends LinearLayout {
    LinearLayout layout;

    Button yesButton;
    Button noButton;

    /**
     * The code currently shown, "Y" or "N"; it is "" until setValues selects one.
     */
    String value = "";

    RoomUpdateAdapter listener;

    String date = "";
    String fieldName = "";

    /**
     * The loaded value after any "M" to "Y" mapping; it is passed with every recorded change.
     */
    String initialValue = "";

    public YesNoControl(Context context) {
        super(context);

        initView(context);
    }

    public YesNoControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public YesNoControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    private void initView(Context theContext) {
        LayoutInflater inflater = (LayoutInflater)theContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.ctrl_yes_no, this);

        layout = (LinearLayout)findViewById(R.id.layoutSegment);
        yesButton = (Button)findViewById(R.id.btnSegmentYes);
        noButton = (Button)findViewById(R.id.btnSegmentNo);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });

        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // select runs only when the selection actually changes, so a second tap on Yes
                // records nothing.
                if(!value.equals("Y")) {
                    select(yesButton, "Y", false);
                }

                hideKeyboard();
            }
        });

        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!value.equals("N")) {
                    select(noButton, "N", false);
                }

                hideKeyboard();
            }
        });
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(layout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setDefaultBtnStyle(Button theButton) {
        theButton.setTextColor(getResources().getColor(R.color.themeColor));

        // "Yes" gets one inactive drawable and any other label gets the other.
        if(theButton.getText().equals("Yes")) {
            theButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_deactive_segment_left));
        }
        else {
            theButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_deactive_segment_right));
        }
    }

    public void disableControls() {
        yesButton.setEnabled(false);
        noButton.setEnabled(false);
    }

    /**
     * value is assigned before recording so that the listener receives the new code. isInitial
     * true restores state without recording, and the last argument to recordChange is always 0.0
     * here.
     */
    public void select(Button theButton, String theValue, Boolean isInitial) {
        value = theValue;

        if (isInitial == false)
            listener.recordChange(value, fieldName, date, initialValue, 0.0);

        hideKeyboard();

        // Both buttons are reset before the chosen one is highlighted.
        setDefaultBtnStyle(yesButton);
        setDefaultBtnStyle(noButton);

        try {
            theButton.setTextColor(Color.parseColor("#FFFFFF"));

            if (theButton.getText().equals("Yes")) {
                theButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_mng_avail_active));
            } else {
                theButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_mng_rest_active));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setValues(String strValue, String strDate, String strFieldName, RoomUpdateAdapter theListener) {
        // A loaded "M" counts as yes, so it is stored and compared as "Y".
        if (strValue.equals("M"))
            strValue = "Y";

        initialValue = strValue;

        date = strDate;
        fieldName = strFieldName;

        listener = theListener;

        // A pending change for this date and field (kept as "M" for the manual rate) is shown in
        // place of the loaded value, so a row bound again shows what will be sent.
        String shownValue = listener.findChange(fieldName, date, strValue);
        // Only "Y" or "M" selects Yes; "N", "" or any other result from findChange shows No.
        if (shownValue.equals("Y") || shownValue.equals("M"))
            select(yesButton, "Y", true);
        else
            select(noButton, "N", true);
    }

    public String getData() {
        return value;
    }
}
