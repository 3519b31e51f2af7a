/*
 * A numeric stepper control with a title, an editable number field and minus and plus buttons,
 * inflated from its own layout. The child views are looked up and every listener is attached in
 * onFinishInflate, so the view fields stay null until that runs. setValues supplies the bounds,
 * mode, length limit and room type name; until it is called both bounds are 0, so plus does
 * nothing and minus stops at 0. Edits are normalised by a text watcher, and losing focus, the Done
 * action or the back key run validateInput, which clears an out-of-range value and shows a toast.
 * updateBackground tints the field whenever it holds a value.
 */
package com.misalin.staahmax.CustomControl;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalin.staahmax.R;
import com.misalin.staahmax.WebServiceHelper;

public class NumberStappelBlk extends LinearLayout {
    LinearLayout layout;

    TextView titleView;
    EditTextBackBtn editBox;
    Button minusButton;
    Button plusButton;

    WebServiceHelper alertHelper;

    /**
     * Both bounds start at 0 and are replaced only by setValues.
     */
    long minValue = 0;
    long maxValue = 0;
    /**
     * Parity counter for the key listener below: it cycles 0, 1, 0, 1, so only the 1st, 3rd and
     * 5th calls do any work.
     */
    long changeCounter = 0;
    /**
     * Chooses the validateInput branch and is also shown as the title; a mode matching no case
     * skips the bound check.
     */
    String mode = "";
    String roomTypeName = "";

    public NumberStappelBlk(Context context) {
        super(context);

        initView(context);
    }

    public NumberStappelBlk(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public NumberStappelBlk(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    /**
     * Only inflates and creates the toast helper; the inflated views are looked up later, in
     * onFinishInflate.
     */
    private void initView(Context theContext) {
        LayoutInflater inflater = (LayoutInflater)theContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.ctrl_numb_stappel_blk, this);

        alertHelper = new WebServiceHelper();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        layout = (LinearLayout)findViewById(R.id.customLayout);

        titleView = (TextView)findViewById(R.id.customTitle);
        editBox = (EditTextBackBtn)findViewById(R.id.customEdtBox);

        minusButton = (Button)findViewById(R.id.customBtnMinus);
        plusButton = (Button)findViewById(R.id.customBtnPlus);

        // Tapping the surrounding layout dismisses the keyboard and refreshes the tint.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    hideKeyboard();
                    updateBackground();
                }
                catch (Exception ex) {
                    Log.e("MisalinMaxError", ex.getMessage());
                    ex.printStackTrace();
                }
            }
        });

        editBox.addTextChangedListener(new TextWatcher() {
            // setText inside afterTextChanged fires this watcher again; the flag makes that nested
            // call return at once instead of recursing.
            boolean updating = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(updating)
                    return ;

                updating = true;

                if (!editBox.getText().toString().equals("")) {
                    // Parsing to long and back strips leading zeros, so "007" becomes "7"; text
                    // that Long.parseLong cannot read throws from here.
                    editBox.setText(String.valueOf(Long.parseLong(editBox.getText().toString())));
                    // setText resets the cursor, so it is moved back to the end to let typing
                    // continue.
                    editBox.setSelection(editBox.getText().length());
                }

                updating = false;
            }
        });

        editBox.setKeyImeChangeListener(new EditTextBackBtn.KeyImeChangeListener() {
            @Override
            public void onKeyIme(int keyCode, KeyEvent event) {
                try {
                    // Only every second key event is handled
                    if(changeCounter == 0) {
                        if (!editBox.getText().toString().equals("")) {
                            // Normalises the text the same way the watcher does before deciding
                            // whether to validate.
                            editBox.setText(String.valueOf(Long.parseLong(editBox.getText().toString())));
                        }

                        if (keyCode == KeyEvent.KEYCODE_BACK)
                            validateInput();
                    }

                    changeCounter++;
                    if(changeCounter == 2)
                        changeCounter = 0;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        editBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus opens the keyboard explicitly; losing it clears focus, hides the
                // keyboard and validates the value.
                if(b) {
                    InputMethodManager inputMgr = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
                    inputMgr.showSoftInput(editBox, 0);
                }
                else {
                    clearFocus();

                    hideKeyboard();

                    validateInput();
                }
            }
        });

        editBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done follows the same path as losing focus; returning true consumes the action,
                // and any other action is left to the default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();

                    validateInput();

                    return true;
                }

                return false;
            }
        });

        minusButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // An empty field is treated as 0 so the parse below has a number to read.
                if(editBox.getText().toString().equals("")) {
                    editBox.setText("0");
                }

                // The tint is refreshed before the bound check, so a press that changes nothing
                // still updates it.
                updateBackground();

                long value;

                value = Long.parseLong(editBox.getText().toString());

                // Minus stops at the lower bound: with minValue 1 and the text "1", nothing
                // changes.
                if (value <= minValue)
                    return;

                editBox.setText(String.valueOf(value - 1));
                editBox.requestFocus();
                editBox.getOnFocusChangeListener();
            }
        });

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (editBox.getText().toString().equals("")) {
                        editBox.setText("0");
                    }

                    updateBackground();

                    long value;

                    // The candidate is computed first and then compared: with maxValue 5 and the
                    // text "5", 6 > 5 and the click returns.
                    value = Long.parseLong(editBox.getText().toString()) + 1;

                    if (value > maxValue)
                        return;

                    editBox.setText(String.valueOf(value));
                    // Requesting focus triggers the focus listener, which shows the keyboard.
                    editBox.requestFocus();
                    editBox.getOnFocusChangeListener();
                }
                catch (Exception ex) {
                    Log.e("MisalinMaxError", ex.getMessage());
                    ex.printStackTrace();
                }
            }
        });
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(layout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception ex) {
            Log.e("MisalinMaxError", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Rates and Seasonal Rack check the lower bound, while Availability, Stop Sell Limit and Drip
     * Feed check the upper bound. An empty field is skipped. For example, in Availability mode
     * with maxValue 10, typing 12 shows "More than 10 rooms are not allowed for" followed by the
     * room type name, then empties the field. The comparison uses Integer.parseInt, unlike the
     * Long parsing elsewhere.
     */
    private void validateInput() {
        switch (mode) {
            case "Rates":
                if(!editBox.getText().toString().equals("") && Integer.parseInt(editBox.getText().toString()) < minValue) {
                    alertHelper.showToast(getContext(), "Minimum allowed Rate is " + String.valueOf(minValue));

                    editBox.setText("");
                }
                break;
            case "Availability":
                if(!editBox.getText().toString().equals("") && Integer.parseInt(editBox.getText().toString()) > maxValue) {
                    alertHelper.showToast(getContext(), "More than " + String.valueOf(maxValue) + " rooms are not allowed for " + roomTypeName);

                    editBox.setText("");
                }
                break;
            case "Stop Sell Limit":
                if(!editBox.getText().toString().equals("") && Integer.parseInt(editBox.getText().toString()) > maxValue) {
                    alertHelper.showToast(getContext(), "More than " + String.valueOf(maxValue) + " rooms are not allowed for " + roomTypeName);

                    editBox.setText("");
                }
                break;
            case "Seasonal Rack":
                if(!editBox.getText().toString().equals("") && Integer.parseInt(editBox.getText().toString()) < minValue) {
                    alertHelper.showToast(getContext(), "Minimum allowed Rate is " + String.valueOf(minValue));

                    editBox.setText("");
                }
                break;
            case "Drip Feed":
                if(!editBox.getText().toString().equals("") && Integer.parseInt(editBox.getText().toString()) > maxValue) {
                    alertHelper.showToast(getContext(), "More than " + String.valueOf(maxValue) + " rooms are not allowed for " + roomTypeName);

                    editBox.setText("");
                }
                break;
        }

        // Runs after any clearing so that a cleared field goes back to transparent.
        updateBackground();
    }

    public void clearInput() {
        editBox.setText("");

        // Sets the fully transparent empty-state colour directly, the same colour updateBackground
        // would choose for an empty field.
        editBox.setBackgroundColor(Color.parseColor("#00000000"));
    }

    /**
     * The text is set before the bounds and is not checked against them here. The single length
     * filter replaces any filters already on the field, and the mode string becomes the title.
     */
    public void setValues(String strVal, long minVal, long maxVal, String strMode, int textLimit, String roomTypeName) {
        editBox.setText(strVal);

        minValue = minVal;
        maxValue = maxVal;

        mode = strMode;

        titleView.setText(mode);

        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(textLimit);

        editBox.setFilters(FilterArray);

        this.roomTypeName = roomTypeName;
    }

    public void disableControls() {
        minusButton.setEnabled(false);
        editBox.setEnabled(false);
        plusButton.setEnabled(false);
    }

    public void enableControls() {
        minusButton.setEnabled(true);
        editBox.setEnabled(true);
        plusButton.setEnabled(true);
    }

    /**
     * Transparent when empty, and black at alpha 0x60 when a value is present.
     */
    public void updateBackground() {
        if(editBox.getText().toString().equals(""))
            editBox.setBackgroundColor(Color.parseColor("#00000000"));
        else
            editBox.setBackgroundColor(Color.parseColor("#60000000"));
    }

    /**
     * Returns "" for an empty field and a normalised number otherwise, so "012" is returned as
     * "12".
     */
    public String getText() {
        String strVal = "";

        if(editBox.getText().toString().equals(""))
            strVal = editBox.getText().toString();
        else
            strVal = String.valueOf(Long.parseLong(editBox.getText().toString()));

        return strVal;
    }
}
