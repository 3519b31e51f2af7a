/*
 * Drives a RecyclerView of per-date room editors followed by an update button. Item type 0 is a
 * detail row bound from dates and rowData at the same position. Item type 1 is the button row.
 * Edit controls built in bindRow receive this adapter and call recordChange, which keeps
 * pendingChanges free of no-op edits, and findChange can read a pending value back. The public
 * flags set before binding decide which controls bindRow hides or disables. The button sorts the
 * queue and passes it to saveCallback.
 */
package com.misalin.staahmax;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.misalin.staahmax.CustomControl.NumberStappel;
import com.misalin.staahmax.CustomControl.YesNoControl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Shows one detail row per date plus a trailing update-button row, or in compact mode a single
 * detail row and the button; edits are queued in pendingChanges as
 * "date|property|value|limit" strings.
 */
public class RoomUpdateAdapter extends RecyclerView.Adapter<RoomUpdateAdapter.RowHolder> {
    private Context context;
    /**
     * Holds the date string of each row. getString(position) yields the key used in
     * pendingChanges, and isoDateFormat must be able to parse it.
     */
    private JSONArray dates;
    /**
     * Columns: 0 availability, 1 drip feed, 2 rates, 3 seasonal rack, 4 min stay, 5 max stay, 6
     * stop sell, 7 stop sell limit, 8 close for arrival, 9 close for departure, 10 rate mode ("M"
     * shows manual rate as yes). Column 11 is parsed as a long and passed as the third setup
     * argument of the availability, drip and stop sell limit controls. Column 12 is parsed as an
     * int and passed as the second argument of the rates and rack controls.
     */
    public String[][] rowData;
    private String rowMode = "Detail";
    private DateFormat isoDateFormat;
    public ArrayList<String> pendingChanges;
    public String roomName;
    public Boolean availabilityVisible = true;
    public Boolean inventoryEditable = true;
    public Boolean ratesVisible = true;
    public Boolean editable = true;
    public Boolean manualRateVisible = true;
    public Boolean rackVisible = true;
    public Boolean dripVisible = true;
    /**
     * These PMS flags disable controls when they are false.
     */
    public Boolean allowPmsInv = true;
    public Boolean allowPmsRate = true;
    public Boolean allowPmsRestriction = true;
    public Boolean isLinkedRoom = false;
    /**
     * Must be set before the update button is clicked with changes queued, because the click
     * handler calls it outside any try.
     */
    public MngRoomUpdSing saveCallback;
    /**
     * When true, only position 0 is shown as a detail row, whatever the length of dates.
     */
    public Boolean compact;

    public RoomUpdateAdapter(JSONArray dateArray, String [][] dataRows, Context context, Boolean isCompact)
    {
        this.dates = dateArray;
        this.rowData = dataRows;
        this.context = context;
        // Locale.US keeps the parsing of digits and month names independent of the device locale.
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        pendingChanges = new ArrayList<String>();
        compact = isCompact;
    }

    public class RowHolder extends RecyclerView.ViewHolder
    {
        LinearLayout rowLayout;
        LinearLayout secondRowLayout;
        TextView dateLabel;
        NumberStappel availabilityCtrl;
        NumberStappel dripCtrl;
        NumberStappel ratesCtrl;
        NumberStappel rackCtrl;
        NumberStappel minStayCtrl;
        NumberStappel maxStayCtrl;
        NumberStappel stopSellLimitCtrl;
        LinearLayout stopSellRow;
        LinearLayout ctaRow;
        LinearLayout ctdRow;
        LinearLayout stopSellYnRow;
        LinearLayout ctaYnRow;
        LinearLayout ctdYnRow;
        LinearLayout manualRateRow;
        YesNoControl stopSellYn;
        YesNoControl ctaYn;
        YesNoControl ctdYn;
        YesNoControl manualRateYn;
        Button updateButton;

        public RowHolder(View itemView)
        {
            super(itemView);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.layoutSgRow);
            secondRowLayout = (LinearLayout) itemView.findViewById(R.id.layoutSgRow1);
            dateLabel = (TextView) itemView.findViewById(R.id.lblSgDate);
            availabilityCtrl = (NumberStappel) itemView.findViewById(R.id.ctrlAvail);
            dripCtrl = (NumberStappel) itemView.findViewById(R.id.ctrlDrip);
            ratesCtrl = (NumberStappel) itemView.findViewById(R.id.ctrlRates);
            rackCtrl = (NumberStappel) itemView.findViewById(R.id.ctrlRack);
            minStayCtrl = (NumberStappel) itemView.findViewById(R.id.ctrlMinStay);
            maxStayCtrl = (NumberStappel) itemView.findViewById(R.id.ctrlMaxStay);
            stopSellLimitCtrl = (NumberStappel) itemView.findViewById(R.id.ctrlSsl);
            stopSellRow = (LinearLayout) itemView.findViewById(R.id.layoutSgSs);
            ctaRow = (LinearLayout) itemView.findViewById(R.id.layoutSgCta);
            ctdRow = (LinearLayout) itemView.findViewById(R.id.layoutSgCtd);
            stopSellYnRow = (LinearLayout) itemView.findViewById(R.id.layoutYnSgSs);
            ctaYnRow = (LinearLayout) itemView.findViewById(R.id.layoutYnSgCta);
            ctdYnRow = (LinearLayout) itemView.findViewById(R.id.layoutYnSgCtd);
            manualRateRow = (LinearLayout) itemView.findViewById(R.id.layoutSgManualRate);
            stopSellYn = (YesNoControl) itemView.findViewById(R.id.ynSgSs);
            ctaYn = (YesNoControl) itemView.findViewById(R.id.ynSgCta);
            ctdYn = (YesNoControl) itemView.findViewById(R.id.ynSgCtd);
            manualRateYn = (YesNoControl) itemView.findViewById(R.id.ynSgManualRate);
            updateButton = (Button) itemView.findViewById(R.id.btnMngUpS);
        }
    }

    /**
     * i is the view type: 0 inflates the detail row layout and anything else inflates the button
     * layout.
     */
    public RoomUpdateAdapter.RowHolder inflateRow (ViewGroup viewGroup, int i)
    {
        View v;
        if (i == 0)
        {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mng_room_upd_single_row, viewGroup, false);
            rowMode = "Detail";
        }
        else
        {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mng_room_upd_btn, viewGroup, false);
            rowMode = "Button";
        }
        RowHolder pvh = new RowHolder(v);
        return pvh;
    }

    @Override
    public int getItemCount()
    {
        // With 7 dates, the non-compact list has 8 items: detail rows 0 to 6 and the button at 7.
        // The compact list always has 2.
        if (compact)
            return 2;
        else
            return dates.length() + 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        // For example, with 7 dates only position 7 is type 1. In compact mode position 1 is the
        // button.
        if (compact)
            return (position == 0 ? 0 : 1);
        else
            return (position == dates.length() ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(RoomUpdateAdapter.RowHolder rowHolder, int i)
    {
        bindRow(rowHolder, i);
    }

    @Override
    public RoomUpdateAdapter.RowHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        return inflateRow (viewGroup, i);
    }

    private String formatDate (String stampDate)
    {
        try {
            // Turns a "yyyy-MM-dd" string into "dd MMM yyyy" with English month abbreviations. It
            // is used only for the label, so pending changes keep the ISO string.
            Date dt = isoDateFormat.parse(stampDate);
            SimpleDateFormat displayFormat =new SimpleDateFormat("dd MMM yyyy", Locale.US);
            return displayFormat.format(dt);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // If parsing fails, the label shows the raw string unchanged.
        return stampDate;
    }

    public String findChange(String prop, String date, String defaultVal)
    {
        // Returns the value part of the first queued entry whose date and property both match, or
        // defaultVal when none match.
        for (int x = 0; x < pendingChanges.size(); x++) {
            String[] data = pendingChanges.get(x).split("[|]");
            if (date.equals(data[0]) && prop.equals(data[1])) {
                // For "choice" entries this is the stored "M" or "N", not the "Y"/"N" that the
                // control uses.
                return data[2];
            }
        }

        return defaultVal;
    }

    public void bindRow (final RowHolder rowHolder, final int position)
    {
        try
        {
            // Type 0 means a detail row. The other branch only wires the button.
            if (rowHolder.getItemViewType() == 0)
            {
                // Format date
                rowHolder.dateLabel.setText(formatDate(dates.get(position).toString()));

                // Unless isLinkedRoom is set, availability is forced visible on every
                // bind, overriding whatever the caller set.
                if (!isLinkedRoom) {
                    availabilityVisible = true;
                }

                // Make sure rates are visible
                ratesVisible = true;

                // Apply control value properties and events
                if (!availabilityVisible) {
                    rowHolder.availabilityCtrl.setVisibility(View.GONE);
                    rowHolder.dripCtrl.setVisibility(View.GONE);
                } else {
                    // Setup the availability control
                    rowHolder.availabilityCtrl.setup(rowData[position][0], 0, Long.parseLong(rowData[position][11]), "Availability", 5, this, position, dates.get(position).toString());

                    // Setup the drip feed control
                    rowHolder.dripCtrl.setup(rowData[position][1], 0, Long.parseLong(rowData[position][11]), "Drip Feed", 5, this, position, dates.get(position).toString());

                    // Disable controls if necessary
                    if (!inventoryEditable) {
                        // inventoryEditable affects only the availability and drip controls. The
                        // editable flag below does not touch them.
                        rowHolder.availabilityCtrl.disableControls();
                        rowHolder.dripCtrl.disableControls();
                    }
                }

                // Hide rates controls if needed
                if (!ratesVisible) {
                    rowHolder.ratesCtrl.setVisibility(View.GONE);
                    rowHolder.rackCtrl.setVisibility(View.GONE);
                }

                // Set up rates and rack rates controls
                rowHolder.ratesCtrl.setup(rowData[position][2],Integer.parseInt(rowData[position][12]),9999999,"Rates",7,this,position,dates.get(position).toString());
                // A non-numeric column 12 throws here. The catch at the end logs it, and the
                // controls after this line stay unbound.
                rowHolder.rackCtrl.setup(rowData[position][3],Integer.parseInt(rowData[position][12]),9999999,"Seasonal Rack",7,this,position,dates.get(position).toString());

                // Set up remaining controls
                rowHolder.minStayCtrl.setup(rowData[position][4],0,998,"Min Stay",3,this,position,dates.get(position).toString());
                // Min and max stay both receive 0 and 998 as their range arguments.
                rowHolder.maxStayCtrl.setup(rowData[position][5],0,998,"Max Stay",3,this,position,dates.get(position).toString());

                // The yes/no controls get the date, a property key such as "stopSell" and this
                // adapter, so their edits arrive in recordChange under that key.
                rowHolder.stopSellYn.setValues(rowData[position][6], dates.getString(position), "stopSell", this);
                rowHolder.stopSellLimitCtrl.setup(rowData[position][7],0,Long.parseLong(rowData[position][11]),"Stop Sell Limit",5,this,position,dates.get(position).toString());
                rowHolder.ctaYn.setValues(rowData[position][8], dates.getString(position), "closeForArrival", this);
                rowHolder.ctdYn.setValues(rowData[position][9], dates.getString(position), "closeForDeparture", this);
                // Only "M" shows manual rate as yes. recordChange maps the control's "Y"/"N" back
                // to "M"/"N" before queuing.
                if (rowData[position][10].equals("M"))
                    rowHolder.manualRateYn.setValues("Y", dates.getString(position), "choice", this);
                else
                    rowHolder.manualRateYn.setValues("N", dates.getString(position), "choice", this);

                // Lock the controls when the row is not editable
                if (!editable) {
                    rowHolder.ratesCtrl.disableControls();
                    rowHolder.rackCtrl.disableControls();
                    rowHolder.minStayCtrl.disableControls();
                    rowHolder.maxStayCtrl.disableControls();
                    rowHolder.stopSellYn.disableControls();
                    // Alpha 0.3 dims the whole yes/no row so it looks disabled, on top of
                    // disabling the control itself.
                    rowHolder.stopSellYnRow.setAlpha(0.3F);
                    rowHolder.stopSellLimitCtrl.disableControls();
                    rowHolder.ctaYn.disableControls();
                    rowHolder.ctaYnRow.setAlpha(0.3F);
                    rowHolder.ctdYn.disableControls();
                    rowHolder.ctdYnRow.setAlpha(0.3F);
                    rowHolder.manualRateYn.disableControls();
                }

                // Apply the visibility and lock flags
                if (!manualRateVisible) {
                    // GONE takes the row out of the layout. The row height below is then set
                    // smaller to match.
                    rowHolder.manualRateRow.setVisibility(View.GONE);
                }

                if (!rackVisible) {
                    // INVISIBLE, unlike GONE, keeps the control's space, so the layout around it
                    // does not shift.
                    rowHolder.rackCtrl.setVisibility(View.INVISIBLE);
                }

                if (!dripVisible) {
                    rowHolder.dripCtrl.setVisibility(View.INVISIBLE);
                }

                // The PMS flags run after the editable block, so either condition alone is enough
                // to disable a control.
                if (!allowPmsInv) {
                    rowHolder.availabilityCtrl.disableControls();
                }

                if (!allowPmsRate)
                {
                    rowHolder.ratesCtrl.disableControls();
                }

                if (!allowPmsRestriction)
                {
                    rowHolder.minStayCtrl.disableControls();
                    rowHolder.maxStayCtrl.disableControls();
                    rowHolder.stopSellYn.disableControls();
                    rowHolder.ctaYn.disableControls();
                    rowHolder.ctdYn.disableControls();
                    rowHolder.stopSellYnRow.setAlpha(0.3F);
                    rowHolder.ctaYnRow.setAlpha(0.3F);
                    rowHolder.ctdYnRow.setAlpha(0.3F);
                }

                // Set up click events to hide the keyboard
                rowHolder.dateLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A fresh listener is set on every bind, replacing the one from the row's
                        // earlier use.
                        hideKeyboard(rowHolder.dateLabel);
                    }
                });

                rowHolder.stopSellRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideKeyboard(view);
                    }
                });

                rowHolder.ctaRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideKeyboard(view);
                    }
                });

                rowHolder.ctdRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideKeyboard(view);
                    }
                });

                rowHolder.manualRateYn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideKeyboard(view);
                    }
                });

                rowHolder.manualRateRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideKeyboard(view);
                    }
                });

                // Setup the height of the row
                final float scale = context.getResources().getDisplayMetrics().density;
                // Converts dp to pixels and rounds to the nearest pixel. At density 2.0, 400 dp
                // gives (int)(800.5) = 800 px without the manual-rate row, and 470 dp gives 940 px
                // with it.
                if (!manualRateVisible)
                {
                    rowHolder.rowLayout.getLayoutParams().height = (int)(400 * scale + 0.5f);
                }
                else
                    rowHolder.rowLayout.getLayoutParams().height = (int)(470 * scale + 0.5f);
            }
            else
            {
                // Button click event
                rowHolder.updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Check if we have any changes queued
                        if (pendingChanges.size() == 0) {
                            // If we don't then show an error
                            Toast.makeText(context, "Changes Required to update RoomType.", Toast.LENGTH_LONG).show();
                        } else {
                            // If we do, pass the sorted changes back to the parent
                            Collections.sort(pendingChanges);
                            // Entries start with the ISO date, so a plain string sort orders them
                            // by date first and then by property name.
                            saveCallback.saveAvailability(pendingChanges);
                        }
                    }
                });
            }
        }
        catch (Exception ex)
        {
            // Catches any bind failure on this row and logs it; the other rows still bind.
            Log.e("MisalinMaxError",ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void hideKeyboard (View view)
    {
        try
        {
            // Hides the soft keyboard using the tapped view's window token. HIDE_NOT_ALWAYS leaves
            // open a keyboard that was shown explicitly.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps at most one pending change per date and property; newValue is the new value, originalValue the
     * original, and moving back to the original removes the entry.
     */
    public void recordChange (String newValue, String detail, String date, String originalValue, double limit)
    {
        // Entries for the same date and property are found by splitting on "|". Example:
        // recordChange("Y", "choice", d, "N", 0) adds "d|choice|M|0.0". A later recordChange("N",
        // "choice", d, "N", 0) finds that entry and removes it.
        Boolean found = false;

        // Check if we already have a change in the array for this date and property
        for (int x = 0; x < pendingChanges.size(); x++)
        {
            // Update the pending changes if we have an existing record
            String[] data = pendingChanges.get(x).split("[|]");
            // The date and property have to match exactly. The same property on another date is a
            // separate entry.
            if (data[0].equals(date) && data[1].equals(detail))
            {
                found = true;
                // The comparison uses the control's raw values, such as "Y"/"N", before any
                // mapping to "M"/"N".
                if (originalValue.equals(newValue))
                    // Delete the record if user switched back to original value
                    pendingChanges.remove(x);
                else
                {
                    // Change the record
                    if (detail.equals("choice"))
                        newValue = (newValue.equals("Y") ? "M" : "N");
                    // The limit is appended with Java's double formatting, such as "5.0".
                    pendingChanges.set(x, date + "|" + detail + "|" + newValue + "|" + limit);
                }
                // Stops at the first match. The index is not used after remove(x), so the shift
                // from removing does not matter.
                break;
            }
        }

        // If we didn't find one, add it to the array if we have a change in value
        if (!found)
        {
            // An edit that equals the original adds nothing, so the update button sees an empty
            // queue until a real change is made.
            if (originalValue.equals(newValue))
                // No change in value
                return;

            if (detail.equals("choice"))
                newValue = (newValue.equals("Y") ? "M" : "N");
            // The entry is appended without sorting. The sort happens only when the update button
            // is clicked.
            pendingChanges.add(date + "|" + detail + "|" + newValue + "|" + limit);
        }
    }
}
