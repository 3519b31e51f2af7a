/*
 * Presents a titled number box with minus and plus buttons and records edits as pending changes on
 * a RoomUpdateAdapter for one date and row. The constructors inflate the layout into this view,
 * onFinishInflate binds the child views and wires the listeners, and setup then supplies the
 * label, limits, default, adapter, row and date that those listeners rely on. Edits reach
 * applyValue through the back key, the Done action, loss of focus, a tap on the container and, for
 * Availability only, each button step. applyValue either records the number or, when it breaks a
 * limit, shows a dialog and restores the earlier value.
 */
package com.misalin.staahmax.CustomControl;

import android.content.Context;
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
import com.misalin.staahmax.RoomUpdateAdapter;
import com.misalin.staahmax.WebServiceHelper;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

public class NumberStappel extends LinearLayout {

    TextView titleView;

    EditTextBackBtn editText;
    Button minusButton, plusButton;
    LinearLayout container;

    long defaultValue = 0;
    long minValue = 0;
    long maxValue = 0;
    /**
     * Counts key events seen before the input method; only the first of each pair does work and
     * the count resets at two, matching the down and up events of one key press.
     */
    long imeEventCount = 0;

    RoomUpdateAdapter rateSheet;
    String date;
    int rowIndex;
    /**
     * Shown as the title and switched on by applyValue; while it is empty no case matches, so
     * nothing is recorded before setup runs.
     */
    String fieldName = "";

    /** The request field each label records under (see applyValue). */
    static final List<String> FIELD_LABELS = Arrays.asList("Availability", "Drip Feed", "Rates", "Seasonal Rack", "Min Stay", "Max Stay", "Stop Sell Limit");
    /**
     * Parallel to FIELD_LABELS by index, e.g. 'Rates' at index 2 maps to 'rate'; once any pending
     * change exists, setup needs a label from FIELD_LABELS, since indexOf gives -1 otherwise and
     * the lookup throws.
     */
    static final String[] FIELD_KEYS = {"avail", "dripfeed", "rate", "BEDiscount", "minStay", "maxStay", "stopsellLimit"};

    WebServiceHelper appHelper;


    public NumberStappel(Context context) {

        super(context);

        inflateLayout(context);
    }

    public NumberStappel(Context context, AttributeSet attrs) {

        super(context, attrs);

        inflateLayout(context);
    }

    public NumberStappel(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        inflateLayout(context);
    }

    /**
     * Inflates with this view as parent, so its children exist when onFinishInflate looks them up;
     * the framework calls that method when the control comes from an XML layout.
     */
    private void inflateLayout(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.ctrl_numb_stappel, this);

        appHelper = new WebServiceHelper();

    }

    /**
     * Sends the edited number to rateSheet as a change for this date. Over-limit values for
     * room counts or under-minimum rates show a dialog and put back the recorded change or the
     * column default, without recording anything. An empty box counts as 0.
     */
    private void applyValue() {

        // Pattern '0' prints the limit as a plain integer with no grouping, e.g. 1500 rather than
        // 1,500.
        DecimalFormat df = new DecimalFormat("0");

        String editTextVal = editText.getText().toString();

        // Empty text is read as 0, so clearing the box records a zero change.
        editTextVal = (editTextVal.equals("") ? "0" : editTextVal);

        long newChange = Long.parseLong(editTextVal);

        switch (fieldName) {

            case "Max Stay":

                // Stay fields pass 0 as the last argument and skip any range check, so any parsed
                // number is recorded.
                rateSheet.recordChange(editTextVal, "maxStay", date, String.valueOf(defaultValue), 0);

                break;

            case "Min Stay":

                rateSheet.recordChange(editTextVal, "minStay", date, String.valueOf(defaultValue), 0);

                break;

            case "Stop Sell Limit":

                // With maxValue 10, typing 12 shows the dialog, resets the box and returns before
                // recordChange.
                if (newChange > maxValue) {

                    appHelper.showDialog(getContext(), "More than " + df.format(maxValue) + " rooms are not allowed for " + rateSheet.roomName, "Oops...");

                    // The third argument comes from rowData at this row, with a column per field:
                    // 7 here, 0 for avail, 1 for dripfeed, 2 for rate and 3 for BEDiscount.
                    editText.setText(rateSheet.findChange("stopsellLimit", date, rateSheet.rowData[rowIndex][7]));

                    return;

                }

                rateSheet.recordChange(editTextVal, "stopsellLimit", date, String.valueOf(defaultValue), 0);

                break;

            case "Availability":

                if (newChange > maxValue) {

                    appHelper.showDialog(getContext(), "More than " + df.format(maxValue) + " rooms are not allowed for " + rateSheet.roomName, "Oops...");

                    editText.setText(rateSheet.findChange("avail", date, rateSheet.rowData[rowIndex][0]));

                    return;

                }

                // Availability and drip feed pass maxValue as the last argument; the two rate
                // fields below pass minValue instead.
                rateSheet.recordChange(editTextVal, "avail", date, String.valueOf(defaultValue), maxValue);

                break;

            case "Drip Feed":

                if (newChange > maxValue) {

                    appHelper.showDialog(getContext(), "More than " + df.format(maxValue) + " rooms are not allowed for " + rateSheet.roomName, "Oops...");

                    editText.setText(rateSheet.findChange("dripfeed", date, rateSheet.rowData[rowIndex][1]));

                    return;

                }

                rateSheet.recordChange(editTextVal, "dripfeed", date, String.valueOf(defaultValue), maxValue);

                break;

            case "Rates":

                // Only the lower bound is checked when typing: with minValue 50, an entry of 40 is
                // rejected and any higher number is recorded.
                if (newChange < minValue) {

                    appHelper.showDialog(getContext(), "Minimum allowed Rate is " + String.valueOf(minValue), "Oops...");

                    editText.setText(rateSheet.findChange("rate", date, rateSheet.rowData[rowIndex][2]));

                    return;

                }

                rateSheet.recordChange(editTextVal, "rate", date, String.valueOf(defaultValue), minValue);

                break;

            case "Seasonal Rack":

                if (newChange < minValue) {

                    appHelper.showDialog(getContext(), "Minimum allowed Rate is " + String.valueOf(minValue), "Oops...");

                    editText.setText(rateSheet.findChange("BEDiscount", date, rateSheet.rowData[rowIndex][3]));

                    return;

                }

                rateSheet.recordChange(editTextVal, "BEDiscount", date, String.valueOf(defaultValue), minValue);

                break;

        }

    }

    /**
     * Hides the soft keyboard using the container's window token, then applies the value; any
     * failure, including a parse error, is logged and not rethrown.
     */
    private void commitValue() {

        try {

            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(container.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            this.applyValue();

        } catch (Exception ex) {

            Log.e("MisalinMaxError", ex.getMessage());
            ex.printStackTrace();

        }

    }

    /**
     * Only the box and the two buttons are disabled; the container's tap listener stays attached.
     */
    public void disableControls() {

        this.minusButton.setEnabled(false);
        this.editText.setEnabled(false);
        this.plusButton.setEnabled(false);

    }

    /**
     * Must run after inflation, because it sets up views found in onFinishInflate. defaultValue
     * must parse as a long. A recorded change for this date and field is shown in place of
     * the default.
     */
    public void setup(String defaultValue, long minValue, long maxValue, String fieldName, int maxLength, RoomUpdateAdapter rateSheet, int rowIndex, String date) {

        this.defaultValue = Long.parseLong(defaultValue);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.fieldName = fieldName;

        titleView.setText(this.fieldName);

        this.rateSheet = rateSheet;
        this.rowIndex = rowIndex;
        this.date = date;

        // setFilters replaces any filters already on the box with one length cap, e.g. maxLength 3
        // limits typed entries to 999.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);

        editText.setFilters(FilterArray);

        Boolean isChange = false;

        if (this.rateSheet.pendingChanges.size() != 0) {

            for (int i = 0; i < this.rateSheet.pendingChanges.size(); i++) {

                // Change entries are "date|jsonField|value|limit", split on a literal pipe;
                // the first match wins.
                String temp[] = this.rateSheet.pendingChanges.get(i).split("[|]");

                // A pending entry 'D|rate|120|50' matches when date is D and the label is Rates,
                // and 120 is shown instead of the default.
                if (temp[0].equals(this.date) && temp[1].equals(FIELD_KEYS[FIELD_LABELS.indexOf(this.fieldName)])) {

                    isChange = true;

                    editText.setText(temp[2]);

                    break;

                }

            }

        }

        // The text set here passes through the TextWatcher, which rewrites it in plain numeric
        // form.
        if (!isChange) {

            editText.setText(String.valueOf(this.defaultValue));

        }

    }

    /**
     * Returns the raw box text, which may be empty; it is neither validated nor parsed.
     */
    public String getText() {

        return editText.getText().toString();

    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        container = (LinearLayout)findViewById(R.id.customLayout);
        titleView = (TextView)findViewById(R.id.customTitle);
        editText = (EditTextBackBtn)findViewById(R.id.customEdtBox);
        minusButton = (Button)findViewById(R.id.customBtnMinus);
        plusButton = (Button)findViewById(R.id.customBtnPlus);

        // Tapping the container hides the keyboard and applies the value, logging rather than
        // throwing on failure.
        this.container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    commitValue();
                    applyValue();

                } catch (Exception ex) {

                    Log.e("MisalinMaxError", ex.getMessage());
                    ex.printStackTrace();

                }

            }
        });

        this.editText.addTextChangedListener(new TextWatcher() {
            // Guards against re-entry, because the setText call below fires this watcher again
            // from inside afterTextChanged.
            boolean mEditing = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (!mEditing) {

                    mEditing = true;

                    if (!editText.getText().toString().equals("")) {

                        // Parsing and printing back strips leading zeros, e.g. '007' becomes '7',
                        // and the cursor then moves to the end of the new text.
                        editText.setText(String.valueOf(Long.parseLong(editText.getText().toString())));
                        editText.setSelection(editText.getText().length());

                    }

                    mEditing = false;

                }

            }
        });

        this.editText.setKeyImeChangeListener(new EditTextBackBtn.KeyImeChangeListener() {
            @Override
            public void onKeyIme(int keyCode, KeyEvent event) {

                try {

                    if (imeEventCount == 0) {

                        if (!editText.getText().toString().equals("")) {

                            editText.setText(String.valueOf(Long.parseLong(editText.getText().toString())));

                        }

                        if (keyCode == KeyEvent.KEYCODE_BACK) {

                            applyValue();

                        }

                    }

                    // For one back press, the down event finds 0, applies the value and raises the
                    // count to 1; the up event raises it to 2, which resets it to 0 for the next
                    // key.
                    imeEventCount++;

                    if (imeEventCount == 2) {

                        imeEventCount = 0;

                        return;

                    }

                } catch (Exception ex) {

                    ex.printStackTrace();

                }

            }
        });

        this.editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.showSoftInput(editText, 0);

                } else {

                    // Losing focus commits, which hides the keyboard and records or rejects the
                    // value.
                    clearFocus();
                    commitValue();

                }

            }
        });

        this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Done records the value and hides the keyboard; returning true consumes the
                // action, while other actions keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    applyValue();

                    commitValue();

                    return true;

                }

                return false;

            }

        });

        this.minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty box steps from 0.
                if (editText.getText().toString().equals("")) {

                    editText.setText("0");

                }

                Long value = Long.parseLong(editText.getText().toString());

                // Steps stop at minValue for every field: with minValue 1, a box showing 1 is left
                // alone and one showing 5 becomes 4.
                if (value <= minValue) {

                    return;

                }

                editText.setText(String.valueOf(value - 1));

                // Focus moves to the box so that a later loss of focus commits the stepped value.
                editText.requestFocus();
                editText.getOnFocusChangeListener();

                // Only Availability records each step at once; other fields wait for focus loss,
                // Done or the back key.
                if (fieldName.equals("Availability")) {

                    applyValue();

                }

            }
        });

        this.plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (editText.getText().toString().equals("")) {

                    editText.setText("0");

                }

                Long value = Long.parseLong(editText.getText().toString()) + 1;

                // The value is checked after incrementing, so maxValue itself is reachable: with
                // maxValue 10, 9 becomes 10 and 10 stays.
                if (value > maxValue) {

                    return;

                }

                editText.setText(String.valueOf(value));

                editText.requestFocus();
                editText.getOnFocusChangeListener();

                if (fieldName.equals("Availability")) {

                    applyValue();

                }

            }
        });

    }

}
