/*
 * A three-way selector whose Yes, default and No buttons store "Y", "" or "N" in data. Views are
 * looked up and click listeners attached straight after inflation in initView. Each click goes
 * through select, which resets all three buttons to their inactive style and then highlights the
 * chosen one with white text and an active drawable picked by its label. The segment background
 * switches between two drawables depending on whether the chosen button's label is empty.
 * disableControls fades the segment to alpha 0.3 and enableControls restores it.
 */
package com.misalin.staahmax.CustomControl;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalin.staahmax.R;

public class SegmentControl extends LinearLayout {
    LinearLayout container;

    LinearLayout segmentBackground;
    TextView titleLabel;
    Button yesButton;
    Button defaultButton;
    Button noButton;

    /**
     * Holds "Y", "N" or "" and stays "" until select runs; getData returns it.
     */
    String data = "";

    public SegmentControl(Context context) {
        super(context);

        initView(context);
    }

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public SegmentControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    private void initView(Context theContext) {
        LayoutInflater inflater = (LayoutInflater)theContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.ctrl_segment, this);

        container = (LinearLayout)findViewById(R.id.customLayout1);

        segmentBackground = (LinearLayout)findViewById(R.id.customLayout2);
        titleLabel = (TextView)findViewById(R.id.lblSegment);
        yesButton = (Button)findViewById(R.id.btnSegmentYes);
        defaultButton = (Button)findViewById(R.id.btnSegmentDef);
        noButton = (Button)findViewById(R.id.btnSegmentNo);

        // Tapping the title only dismisses the keyboard.
        titleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select(yesButton, "Y");
            }
        });

        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select(defaultButton, "");
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select(noButton, "N");
            }
        });
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(container.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception ex) {
            Log.e("MisalinMaxError", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * The inactive drawable is chosen by an exact label match: one for "Yes", one for "No", and a
     * third for any other label.
     */
    private void setDefaultBtnStyle(Button theButton) {
        theButton.setTextColor(getResources().getColor(R.color.themeColor));

        if (theButton.getText().equals("Yes")) {
            theButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_deactive_segment_left));
        } else if (theButton.getText().equals("No")) {
            theButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_deactive_segment_right));
        } else {
            theButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_deactive_segment));
        }
    }

    /**
     * Besides disabling the three buttons, the whole segment is faded to 30% opacity.
     */
    public void disableControls() {
        segmentBackground.setAlpha(0.3f);
        yesButton.setEnabled(false);
        defaultButton.setEnabled(false);
        noButton.setEnabled(false);
    }

    /**
     * Public so callers can set the initial state. A null button falls back to the default button,
     * and data is set to theValue in either case.
     */
    public void select(Button theButton, String theValue) {
        if(theButton == null) {
            theButton = defaultButton;

            data = "";
        }

        data = theValue;

        hideKeyboard();

        // Every button is reset before the chosen one is styled, so only one looks active.
        setDefaultBtnStyle(yesButton);
        setDefaultBtnStyle(defaultButton);
        setDefaultBtnStyle(noButton);

        try {
            theButton.setTextColor(Color.parseColor("#FFFFFF"));

            // The active drawable is also chosen by label, mirroring setDefaultBtnStyle.
            if (theButton.getText().equals("Yes")) {
                theButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_mng_avail_active));
            } else if (theButton.getText().equals("No")) {
                theButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_mng_rest_active));
            } else
                theButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_active));

            // The segment background depends on the chosen button's label: one drawable when the
            // label is empty and the other when it is not.
            if (theButton.getText().equals("")) {
                segmentBackground.setBackground(getResources().getDrawable(R.drawable.ctrl_seg_bg));
            } else {
                segmentBackground.setBackground(getResources().getDrawable(R.drawable.ctrl_seg_bg_active));
            }
        }
        catch (Exception ex) {
            Log.e("MisalinMaxError", ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void enableControls() {
        segmentBackground.setAlpha(1f);
        yesButton.setEnabled(true);
        defaultButton.setEnabled(true);
        noButton.setEnabled(true);
    }

    public String getData() {
        return data;
    }

    public void setTitle(String strText) {
        titleLabel.setText(strText);
    }
}
