/*
 * Lets the user pick one of eight reservation search modes, fill in that mode's fields and return
 * the choice to the calling activity as a result Intent. onCreate binds the views, reads the
 * property date from preferences to bound the date pickers ten years either way, and starts
 * loadFilterData. A worker thread in loadFilterData posts a request and fills the source,
 * room-type, booking-status, promo-code and search-by lists, then applyIntentFilters restores any
 * filter passed in the starting Intent. Only one panel is open at a time: openPanel holds it,
 * togglePanel hides it, slides in the next and leaves only that mode's checkbox checked. The
 * source choice and the room-type ticks are shared fields that every panel reads. Each search
 * button packs its panel's values and the matching search-by code into extras, sets RESULT_OK and
 * finishes, while the reset label sets RESULT_CANCELED and stores a reset flag.
 */
package com.misalin.staahmax;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnMultiChoiceClickListener so the room-type dialog reports each tick straight to the
 * three-argument onClick below.
 */
public class ReservationSearch extends android.support.v7.app.AppCompatActivity implements DialogInterface.OnMultiChoiceClickListener {

    /**
     * Used for preferences, the network post and message dialogs; it is created in onCreate, so
     * nothing may call it before then.
     */
    WebServiceHelper sessionPrefs;
    /**
     * Built with this activity when the object is constructed, and registered at the end of
     * onCreate.
     */
    HomeKeyWatcher homeKeyWatcher = new HomeKeyWatcher(this);

    /**
     * Selected positions in sourceNames, bookingStatusNames and promoCodeNames. Position 0 is the
     * "All" entry that loadFilterData puts first, so a status or promo position p maps to pair row
     * p - 1.
     */
    int sourceIndex=0;
    int statusIndex=0;
    int promoIndex=0;

    /**
     * Size used for a filter dialog whose content is taller than the main layout; onCreate sets it
     * to 70% of screen height and 90% of screen width.
     */
    int dialogHeight=0;
    int dialogWidth=0;

    ImageView backImage;
    TextView resetLabel;

    /**
     * Measured once in onCreate; showFilterDialog compares a dialog's height with this measured
     * height.
     */
    LinearLayout mainLayout;

    /**
     * Each search mode has a row that opens its panel, a checkbox marking it open, its input
     * views, a source label, a room-type count label and a search button. Mode 7 has no count
     * label, and modes 6 and 8 add a status or promo label.
     */
    LinearLayout toggleRow1;
    LinearLayout searchPanel1;
    CheckBox checkSearch1;
    TextView fromDateView1;
    TextView toDateView1;
    TextView sourceLabel1;
    TextView choiceLabel1;
    Button searchButton1;

    LinearLayout toggleRow2;
    LinearLayout searchPanel2;
    CheckBox checkSearch2;
    EditText bookingNoInput;
    TextView sourceLabel2;
    TextView choiceLabel2;
    Button searchButton2;

    LinearLayout toggleRow3;
    LinearLayout searchPanel3;
    CheckBox checkSearch3;
    TextView fromDateView3;
    TextView toDateView3;
    TextView sourceLabel3;
    TextView choiceLabel3;
    Button searchButton3;

    LinearLayout toggleRow4;
    LinearLayout searchPanel4;
    CheckBox checkSearch4;
    TextView fromDateView4;
    TextView toDateView4;
    TextView sourceLabel4;
    TextView choiceLabel4;
    Button searchButton4;

    LinearLayout toggleRow5;
    LinearLayout searchPanel5;
    CheckBox checkSearch5;
    EditText guestNameInput;
    TextView sourceLabel5;
    TextView choiceLabel5;
    Button searchButton5;

    LinearLayout toggleRow6;
    LinearLayout searchPanel6;
    CheckBox checkSearch6;
    TextView statusLabel6;
    TextView sourceLabel6;
    TextView choiceLabel6;
    Button searchButton6;

    LinearLayout toggleRow7;
    LinearLayout collapsedPanel7;
    CheckBox checkSearch7;
    TextView sourceLabel7;
    Button searchButton7;

    LinearLayout toggleRow8;
    LinearLayout collapsedPanel8;
    CheckBox checkSearch8;
    TextView statusLabel8;
    TextView sourceLabel8;
    TextView choiceLabel8;
    Button searchButton8;

    /**
     * Parallel to roomTypePairs: the labels shown in the room-type dialog and whether each one is
     * ticked. The dialog writes into roomTypeChecked directly, so this array is the only record of
     * the room selection.
     */
    String[] roomTypeLabels;
    boolean[] roomTypeChecked;

    /**
     * Holds the request object while it is built and is then replaced by the parsed response; the
     * UI-thread callbacks read the error message from it.
     */
    JSONObject responseJson;
    String responseText;
    /**
     * Property date read from preferences in yyyy-MM-dd form. It is the default date for an empty
     * picker and the centre of the min/max range.
     */
    String propertyDate;
    /**
     * dd-MMM-yyyy with US month abbreviations, the format every date label is written in.
     * isoDateFormat parses propertyDate.
     */
    DateFormat displayDateFormat;
    DateFormat isoDateFormat;
    /**
     * Lower and upper limits for the date pickers, ten years before and ten years after
     * propertyDate.
     */
    Date minDate;
    Date maxDate;

    /**
     * Display names filled by loadFilterData. sourceNames, bookingStatusNames and promoCodeNames
     * begin with "All", and roomTypeNames does not.
     */
    List<String> sourceNames;
    List<String> roomTypeNames;
    List<String> bookingStatusNames;
    List<String> promoCodeNames;

    /**
     * Adapters over the name lists; sourceAdapter.getPosition turns a source name from the
     * incoming Intent back into an index.
     */
    ArrayAdapter<String> sourceAdapter;
    ArrayAdapter<String> statusAdapter;
    ArrayAdapter<String> promoAdapter;

    /**
     * Each row is [code, label], taken from one single-key JSON object in the response: the key is
     * the code sent back in results and the value is the label shown. searchByPairs is read by
     * position, one row per search mode in panel order.
     */
    String[][] roomTypePairs;
    String[][] promoCodePairs;
    String[][] bookingStatusPairs;
    String[][] searchByPairs;

    /**
     * Comma-joined room code list last built by a search button.
     */
    String roomListFilter;

    /**
     * Panel currently shown. togglePanel and hideOpenPanel need it to be non-null, and onCreate
     * starts it at searchPanel1.
     */
    View openPanel;

    /**
     * Returns the zero-based position of the month whose three-letter name equals monthName; "Mar"
     * gives 2. When nothing matches, the result stays at its starting value of 1.
     */
    private int monthIndex(String monthName)
    {
        int index=1;
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.US);
        String[] months = dfs.getMonths();

        for (int count=0;count < months.length;count++)
        {
            // The comparison uses the first three letters of the English month names, as the
            // text set by onDateSet does and as the dd-MMM-yyyy parsing (Locale.US) reads.
            if(months[count].substring(0,3).equals(monthName))
            {
                index=count;
                break;
            }
        }

        return index;
    }

    /**
     * A range is valid when either text is empty or the to date is strictly later than the from
     * date. Two identical texts parse to equal times and so give false, and a text that does not
     * parse as dd-MMM-yyyy is logged and counted as valid.
     */
    private Boolean isDateRangeValid(String fromDate,String toDate)
    {
        Boolean isValid=true;

        try
        {
            // An empty field leaves that end of the range open, so no comparison is made and the
            // result stays true.
            if(!(fromDate.equals("") || toDate.equals("")))
            {
                if(displayDateFormat.parse(toDate).getTime() > displayDateFormat.parse(fromDate).getTime())
                    isValid=true;
                else
                    isValid=false;
            }
        }
        catch(Exception e)
        {
            Log.e("MisalinMaxError", e.getMessage());
            isValid=true;
        }

        return isValid;
    }

    /**
     * Makes the panel visible and slides it up from one measured height below its place into its
     * place over 500 ms.
     */
    private void showPanel(View panel)
    {
        // Uses the height from the measure() calls made in onCreate; if the measured height is 0,
        // the animation has no distance and the panel simply appears.
        int animationStartY = panel.getMeasuredHeight();
        panel.setVisibility(View.VISIBLE);

        TranslateAnimation animation=new TranslateAnimation(0, 0, animationStartY, 0);
        animation.setDuration(500);
        // fillAfter holds the end position, which is the panel's own place, after the animation
        // stops.
        animation.setFillAfter(true);
        panel.startAnimation(animation);
    }

    /**
     * Switches the open mode to panel, with check as that mode's checkbox.
     */
    private void togglePanel(View panel,CheckBox check)
    {
        // Reopening the panel that is already open would hide it and show it again, so the call is
        // ignored.
        if(openPanel == panel)
            return;

        // The old panel must be hidden before openPanel is overwritten, because hideOpenPanel
        // works on whatever openPanel holds.
        hideOpenPanel();
        openPanel=panel;

        showPanel(panel);
        // Clearing every box and then checking this one leaves exactly one box checked, the one
        // that matches the open panel.
        uncheckAllFilters();
        check.setChecked(true);
    }

    /**
     * Opens a date picker for the from or to field of one panel. The start date is the field's
     * current date, or propertyDate when the field is empty. The from picker's minimum is minDate,
     * the to picker's minimum is the day after the from date, and both stop at maxDate. On confirm
     * the chosen date is written back, and the to date is moved forward whenever it would not be
     * after the from date.
     */
    private void showDatePicker(final TextView fromDate, final TextView toDate, final Boolean isFrom)
    {
        int year;
        int month;
        int dayOfMonth;
        int monthNo;

        if(isFrom)
        {
            // Field text is dd-MMM-yyyy and "[-]" splits on the hyphen, so part 0 is the day and
            // part 2 the year. The month comes from the content description (the three-letter
            // name) through monthIndex, giving the zero-based month DatePicker expects.
            if(!(fromDate.getText().toString().equals("")))
            {
                String[] dateParts=fromDate.getText().toString().split("[-]");

                dayOfMonth=Integer.parseInt(dateParts[0]);
                month=monthIndex(fromDate.getContentDescription().toString());
                year=Integer.parseInt(dateParts[2]);
            }
            else
            {
                // propertyDate is yyyy-MM-dd with a 1-based month, hence the minus one: a month
                // part "03" becomes 2.
                String[] dateParts=propertyDate.split("[-]");

                year=Integer.parseInt(dateParts[0]);
                monthNo=Integer.parseInt(dateParts[1]);
                month=monthNo - 1;
                dayOfMonth = Integer.parseInt(dateParts[2]);
            }
        }
        else
        {
            if(!(toDate.getText().toString().equals("")))
            {
                String[] dateParts=toDate.getText().toString().split("[-]");

                dayOfMonth=Integer.parseInt(dateParts[0]);
                month=monthIndex(toDate.getContentDescription().toString());
                year=Integer.parseInt(dateParts[2]);
            }
            else
            {
                String[] dateParts=propertyDate.split("[-]");

                year=Integer.parseInt(dateParts[0]);
                monthNo=Integer.parseInt(dateParts[1]);
                month=monthNo - 1;
                dayOfMonth = Integer.parseInt(dateParts[2]);
            }
        }

        // The listener closes over both fields and isFrom, so one picker can rewrite either field.
        DatePickerDialog pickerDate = new DatePickerDialog(ReservationSearch.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                try
                {
                    // DatePicker reports a zero-based month, which indexes the US month names
                    // directly. The first three letters become both the content description that
                    // monthIndex reads later and the middle part of the label.
                    DateFormatSymbols dfs = new DateFormatSymbols(Locale.US);
                    String[] months = dfs.getMonths();

                    if(isFrom)
                    {
                        fromDate.setContentDescription(months[selectedMonth].substring(0, 3));
                        // Example: day 5 in month 0 gives "05-Jan-" followed by the year. %02d
                        // pads single-digit days so the label parses again as dd-MMM-yyyy.
                        fromDate.setText(String.format(Locale.US, "%02d",selectedDay)+ "-" + months[selectedMonth].substring(0, 3) + "-" + selectedYear);
                    }
                    else
                    {
                        toDate.setContentDescription(months[selectedMonth].substring(0, 3));
                        toDate.setText(String.format(Locale.US, "%02d",selectedDay)+ "-" + months[selectedMonth].substring(0, 3) + "-" + selectedYear);
                    }

                    // Choosing a from date while the to date is empty fills the to date with the
                    // next day.
                    if(!(fromDate.getText().toString().equals("")) && toDate.getText().toString().equals(""))
                    {
                        try
                        {
                            DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                            Date date = dateFormat.parse(fromDate.getText().toString());

                            // Date.setDate is lenient, so day 31 plus one rolls over to day 1 of
                            // the next month, and in the last month to the next year.
                            date.setDate(date.getDate() + 1);

                            dfs = new DateFormatSymbols(Locale.US);
                            months = dfs.getMonths();

                            // A yyyy formatter prints the four-digit year, because Date.getYear
                            // counts from 1900.
                            dateFormat = new SimpleDateFormat("yyyy", Locale.US);
                            toDate.setContentDescription(months[date.getMonth()].substring(0, 3));
                            toDate.setText(String.format(Locale.US, "%02d", date.getDate()) + "-" + months[date.getMonth()].substring(0, 3) + "-" + dateFormat.format(date));
                        }
                        catch(Exception e)
                        {
                            Log.e("MisalinMaxError", e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    // With both dates set, a to date on or before the from date is reset, so the
                    // range always spans at least one day.
                    if(!(fromDate.getText().toString().equals("") || toDate.getText().toString().equals("")))
                    {
                        try
                        {
                            DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy",Locale.US);
                            Date startDate=dateFormat.parse(fromDate.getText().toString());
                            Date endDate= dateFormat.parse(toDate.getText().toString());

                            if(startDate.getTime() >= endDate.getTime())
                            {
                                // Move the end date to the day after the start date
                                endDate.setTime(startDate.getTime());
                                endDate.setDate(endDate.getDate() + 1);

                                dfs = new DateFormatSymbols(Locale.US);
                                months = dfs.getMonths();
                                dateFormat = new SimpleDateFormat("yyyy", Locale.US);
                                toDate.setContentDescription(months[endDate.getMonth()].substring(0, 3));
                                toDate.setText(String.format(Locale.US, "%02d",endDate.getDate())+ "-" + months[endDate.getMonth()].substring(0, 3) + "-" + dateFormat.format(endDate));
                            }
                        }
                        catch(Exception e)
                        {
                            Log.e("MisalinMaxError", e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
                catch(Exception e)
                {
                    Log.e("MisalinMaxError", e.getMessage());
                    e.printStackTrace();
                }
            }
        },year,month,dayOfMonth);

        // The from picker may go back as far as minDate.
        if(isFrom)
        {
            pickerDate.getDatePicker().setMinDate(minDate.getTime());
        }
        else
        {
            try
            {
                // The to picker cannot go earlier than the day after the from date. If the from
                // text is empty, parsing throws and the catch logs it, so no minimum is set here
                // and the picker opens on the date computed above.
                DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                Date date = dateFormat.parse(fromDate.getText().toString());
                date.setDate(date.getDate() + 1);
                pickerDate.getDatePicker().setMinDate(date.getTime());

                // An existing to date is where the picker opens; otherwise it opens on the day
                // after the from date.
                if(!(toDate.getText().toString().equals("")))
                {
                    dateFormat = new SimpleDateFormat("dd-MMM-yyyy",Locale.US);
                    date = dateFormat.parse(toDate.getText().toString());
                }

                dateFormat = new SimpleDateFormat("yyyy", Locale.US);

                // These values replace the ones from the first half only in the to branch, and
                // only after the text has parsed.
                year = Integer.parseInt(dateFormat.format(date));
                month = date.getMonth();
                dayOfMonth = date.getDate();
            }
            catch(Exception e)
            {
                Log.e("MisalinMaxError",e.getMessage());
                e.printStackTrace();
            }
        }

        // Both pickers stop at maxDate, and init then shows the computed start date.
        pickerDate.getDatePicker().setMaxDate(maxDate.getTime());
        pickerDate.getDatePicker().init(year, month, dayOfMonth, null);
        pickerDate.show();
    }

    /**
     * One source choice is shared by all eight panels, so every source label shows the same name.
     * index must be a valid position in sourceNames.
     */
    private void setSourceLabels(int index)
    {
        sourceLabel1.setText(sourceNames.get(index));
        sourceLabel2.setText(sourceNames.get(index));
        sourceLabel3.setText(sourceNames.get(index));
        sourceLabel4.setText(sourceNames.get(index));
        sourceLabel5.setText(sourceNames.get(index));
        sourceLabel6.setText(sourceNames.get(index));
        sourceLabel7.setText(sourceNames.get(index));
        sourceLabel8.setText(sourceNames.get(index));
    }

    /**
     * Rebuilds the room-type ticks from a comma-separated list of room codes, such as the roomList
     * extra that a search button sends. An empty list leaves the current ticks unchanged;
     * loadFilterData sets them all to true.
     */
    private void selectRoomTypes(String roomList)
    {
        if(roomList.equals(""))
            return;

        int roomCount=0;

        try
        {
            for(int index = 0; index < roomTypeChecked.length; index++)
            {
                // Clears every tick first, so only the codes in the list end up ticked.
                roomTypeChecked[index]=false;
            }

            String[] roomTypes = roomList.split("[,]");

            // Codes are matched against column 0 of roomTypePairs. An unknown code is skipped, and
            // a code listed twice is counted twice. Example: with codes A, B and C, the list "C,A"
            // ticks A and C and gives a count of 2.
            for(String roomCode : roomTypes)
            {
                for(int index = 0; index < roomTypeChecked.length; index++)
                {
                    if(roomCode.equals(roomTypePairs[index][0]))
                    {
                        roomTypeChecked[index]=true;
                        ++roomCount;
                        break;
                    }
                }
            }

            setSelectedCountLabels(roomCount);
        }
        catch(Exception e)
        {
            Log.e("MisalinMaxError", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Writes the same count to the room-type label of every panel that has one; mode 7 has none.
     * Example: 3 gives "3 Selected".
     */
    private void setSelectedCountLabels(int count)
    {
        choiceLabel1.setText(count + " Selected");
        choiceLabel2.setText(count + " Selected");
        choiceLabel3.setText(count + " Selected");
        choiceLabel4.setText(count + " Selected");
        choiceLabel5.setText(count + " Selected");
        choiceLabel6.setText(count + " Selected");
        choiceLabel8.setText(count + " Selected");
    }

    /**
     * Builds a single-choice list dialog for field, which must be "SOURCE", "BOOKING-STATUS" or
     * "PROMO CODE"; any other value leaves the title unset and the list empty. Each row carries
     * its own position, and tapping a row dismisses the dialog and stores that position in the
     * matching index field.
     */
    private void showFilterDialog(final String field)
    {
        int countItems=0;
        String title;

        try
        {
            AlertDialog.Builder build = new AlertDialog.Builder(ReservationSearch.this);
            LayoutInflater inflater = (ReservationSearch.this).getLayoutInflater();
            View content = inflater.inflate(R.layout.item_selection, null);
            build.setView(content);

            final AlertDialog alertDlg = build.create();

            // Screen density, used below to turn dp sizes into pixels.
            final float scale = getApplicationContext().getResources().getDisplayMetrics().density;

            final TextView dialogTitle = (TextView) content.findViewById(R.id.roomListTitle);
            final ImageView dialogClose = (ImageView) content.findViewById(R.id.roomListClose);
            final View dialogSearch = (View) content.findViewById(R.id.viewRoomListSearch);
            final SearchView searchInput = (SearchView) content.findViewById(R.id.srchRoomList);
            final TableLayout roomTable = (TableLayout) content.findViewById(R.id.tblRoomListItems);

            // The layout's search bar is not used for these lists and is hidden.
            dialogSearch.setVisibility(View.GONE);
            searchInput.setVisibility(View.GONE);
            dialogClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDlg.dismiss();
                }
            });

            // One listener serves every row. The row's content description holds its position as
            // text, which is parsed back into the index field here.
            final View.OnClickListener filterSelect = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDlg.dismiss();

                    switch(field)
                    {
                        // A source change updates every panel's label; a status or promo change
                        // only updates the label of the panel that shows it, 6 or 8.
                        case "SOURCE":
                            sourceIndex=Integer.parseInt(view.getContentDescription().toString());
                            setSourceLabels(sourceIndex);
                            break;

                        case "BOOKING-STATUS":
                            statusIndex=Integer.parseInt(view.getContentDescription().toString());
                            statusLabel6.setText(bookingStatusNames.get(statusIndex));
                            break;

                        case "PROMO CODE":
                            promoIndex=Integer.parseInt(view.getContentDescription().toString());
                            statusLabel8.setText(promoCodeNames.get(promoIndex));
                            break;
                    }
                }
            };

            switch (field)
            {
                case "SOURCE":
                    title="Source";
                    countItems=sourceNames.size();
                    dialogTitle.setText(title);
                    break;

                case "BOOKING-STATUS":
                    title="Booking Status";
                    countItems=bookingStatusNames.size();
                    dialogTitle.setText(title);
                    break;

                case "PROMO CODE":
                    title="Promo Code";
                    countItems=promoCodeNames.size();
                    dialogTitle.setText(title);
                    break;
            }

            // Rows are numbered from 0 in the same order as the name list, so row 0 is "All".
            for(int innerindex=0;innerindex < countItems;innerindex++)
            {
                TableRow tr = new TableRow(ReservationSearch.this.getApplicationContext());
                tr.setOnClickListener(filterSelect);
                tr.setContentDescription(String.valueOf(innerindex));
                roomTable.addView(tr);

                LinearLayout border = new LinearLayout(getApplicationContext());
                TableRow.LayoutParams tableParam = new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT,1.0f);
                border.setPadding(0, 0, 0, 0);
                border.setOrientation(LinearLayout.VERTICAL);

                switch (field)
                {
                    case "SOURCE":
                        // The current choice is highlighted with a translucent colour.
                        if(sourceIndex==innerindex)
                            border.setBackgroundColor(Color.parseColor("#705575AD"));
                        break;

                    case "BOOKING-STATUS":
                        if(statusIndex==innerindex)
                            border.setBackgroundColor(Color.parseColor("#705575AD"));
                        break;

                    case "PROMO CODE":
                        if(promoIndex==innerindex)
                            border.setBackgroundColor(Color.parseColor("#705575AD"));
                        break;
                }

                border.setLayoutParams(tableParam);

                tr.addView(border);

                TextView label= new TextView(getApplicationContext());

                switch (field)
                {
                    case "SOURCE":
                        label.setText(sourceNames.get(innerindex));
                        break;

                    case "BOOKING-STATUS":
                        label.setText(bookingStatusNames.get(innerindex));
                        break;

                    case "PROMO CODE":
                        label.setText(promoCodeNames.get(innerindex));
                        break;
                }

                label.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT));
                // Converts dp to pixels with rounding: at a density of 2.0, 30 dp gives (int) 60.5
                // = 60 px, and the 2 dp divider below gives 4 px.
                label.setPadding((int) (30 * scale + 0.5f),(int) (10 * scale + 0.5f), 0,(int) (10 * scale + 0.5f));
                label.setTextColor(Color.BLACK);
                border.addView(label);

                View borderline = new View(getApplicationContext());
                TableRow.LayoutParams borderParam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,(int) (2 * scale + 0.5f));
                borderline.setBackgroundColor(getResources().getColor(R.color.viewBg));
                borderline.setLayoutParams(borderParam);
                border.addView(borderline);
            }

            alertDlg.show();

            // The decor view is measured with no limits to find the height the full list wants.
            alertDlg.getWindow().getDecorView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int contentHeight = alertDlg.getWindow().getDecorView().getMeasuredHeight();

            // Only a list taller than the main layout is clamped to the 90% by 70% screen size set
            // in onCreate and centred vertically. Shorter lists keep their natural size.
            if(contentHeight > mainLayout.getMeasuredHeight())
            {
                alertDlg.getWindow().setLayout(dialogWidth, dialogHeight);
                alertDlg.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            }
        }
        catch(Exception e)
        {
            Log.e("MisalinMaxError", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The slide-out animation starts before the panel is set to GONE. The panel is drawn while it
     * slides and no longer once the animation ends (no fillAfter keeps it), and openPanel still
     * points at it until the caller replaces it.
     */
    private void hideOpenPanel()
    {
        // getHeight is the laid-out height, so the panel slides down by its full on-screen size.
        int distanceY = openPanel.getHeight();
        int animationEndY = 0;

        TranslateAnimation animation=new TranslateAnimation(0, 0, animationEndY, distanceY);
        animation.setDuration(500);
        openPanel.startAnimation(animation);
        openPanel.setVisibility(View.GONE);
    }

    /**
     * Clears all eight mode boxes; togglePanel and applyIntentFilters then check one.
     */
    private void uncheckAllFilters()
    {
        checkSearch1.setChecked(false);
        checkSearch2.setChecked(false);
        checkSearch3.setChecked(false);
        checkSearch4.setChecked(false);
        checkSearch5.setChecked(false);
        checkSearch6.setChecked(false);
        checkSearch7.setChecked(false);
        checkSearch8.setChecked(false);
    }

    /**
     * Shows a spinner that cannot be cancelled, then on a worker thread posts the
     * bookingsearchlist request and fills the filter lists from the response. Adapter creation,
     * the room count label and applyIntentFilters are posted back to the UI thread only after
     * every list has been filled. A parsing failure skips that post, so the UI never works from a
     * half-built list.
     */
    private void loadFilterData()
    {
        final ProgressDialog progress = new ProgressDialog(ReservationSearch.this);
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        progress.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progress.show();
        // The custom spinner layout replaces the dialog's content after show(), and its bar is
        // tinted.
        progress.setContentView(R.layout.customprogress);
        final ProgressBar pb = ((ProgressBar)progress.findViewById(R.id.progressBar1));
        pb.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);

        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // Request body: property id and token from preferences, a group id only for a
                    // group property, a user id only when one is stored, plus the device type and
                    // the action name.
                    responseJson=new JSONObject();

                    responseJson.put("propertyId",sessionPrefs.getPreference(getApplicationContext(),"SinglePropID", ""));
                    responseJson.put("token",sessionPrefs.getPreference(getApplicationContext(),"TokenNo", ""));

                    if(sessionPrefs.getPreference(getApplicationContext(),"IsGroupProperty","").equals("true"))
                    {
                        responseJson.put("groupId",sessionPrefs.getPreference(getApplicationContext(),"GroupPropID",""));
                    }

                    if(!sessionPrefs.getPreference(getApplicationContext(),"UserID", "").equals(""))
                    {
                        responseJson.put("userId", sessionPrefs.getPreference(getApplicationContext(), "UserID", ""));
                    }

                    responseJson.put("deviceType", "ANDROID");
                    responseJson.put("action", "bookingsearchlist");

                    // An empty reply is treated as a server failure: an error dialog is shown and
                    // the lists stay empty.
                    responseText = sessionPrefs.postRequest(responseJson.toString());

                    if(responseText.equals(""))
                    {
                        ReservationSearch.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try
                                {
                                    sessionPrefs.showDialog(getApplicationContext(), getResources().getString(R.string.serverError), "Oops...");
                                }
                                catch(Exception e)
                                {
                                    Log.e("MisalinMaxError", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    else
                    {
                        responseJson = new JSONObject(responseText);

                        // A status of "false" carries a message. handleSessionError gets the
                        // message first, and the plain dialog is shown only when that call returns
                        // false.
                        if(responseJson.getString("status").equals("false"))
                        {
                            ReservationSearch.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try
                                    {
                                        if(!sessionPrefs.handleSessionError(responseJson.getString("message"), getApplicationContext()))
                                            sessionPrefs.showDialog(ReservationSearch.this, responseJson.getString("message"),
                                                    "Oops...");
                                    }
                                    catch(Exception e)
                                    {
                                        Log.e("MisalinMaxError", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        else
                        {
                            JSONObject entry;
                            JSONArray entries;

                            // Each channellist entry is an object whose first key holds the source
                            // name. "All" is added first, so source position 0 means every source.
                            entries = responseJson.getJSONObject("data").getJSONArray("channellist");
                            sourceNames.add("All");

                            for (int count = 0; count < entries.length(); count++) {
                                entry = entries.getJSONObject(count);
                                sourceNames.add(entry.getString(entry.names().getString(0)));
                            }

                            entries = responseJson.getJSONObject("data").getJSONArray("Roomtypelist");

                            // The three room arrays are sized together and stay parallel. Every
                            // room type starts ticked, which buildRoomListFilter turns into no
                            // room filter.
                            roomTypePairs = new String[entries.length()][2];
                            roomTypeLabels=new String[entries.length()];
                            roomTypeChecked=new boolean[entries.length()];

                            for (int count = 0; count < entries.length(); count++) {
                                entry = entries.getJSONObject(count);
                                roomTypePairs[count][0] = entry.names().getString(0);
                                roomTypePairs[count][1] = entry.getString(roomTypePairs[count][0]);
                                roomTypeNames.add(roomTypePairs[count][1]);
                                roomTypeLabels[count]= roomTypePairs[count][1];
                                roomTypeChecked[count]=true;
                            }

                            entries = responseJson.getJSONObject("data").getJSONArray("BookingsStatus");

                            // Status and promo rows sit one place behind their name lists because
                            // of the leading "All": name position p is pair row p - 1.
                            bookingStatusPairs = new String[entries.length()][2];
                            bookingStatusNames.add("All");

                            for (int count = 0; count < entries.length(); count++) {
                                entry = entries.getJSONObject(count);
                                bookingStatusPairs[count][0] = entry.names().getString(0);
                                bookingStatusPairs[count][1] = entry.getString(bookingStatusPairs[count][0]);
                                bookingStatusNames.add(bookingStatusPairs[count][1]);
                            }

                            entries = responseJson.getJSONObject("data").getJSONArray("Promocode");

                            promoCodePairs = new String[entries.length()][2];
                            promoCodeNames.add("All");

                            for (int count = 0; count < entries.length(); count++) {
                                entry = entries.getJSONObject(count);
                                promoCodePairs[count][0] = entry.names().getString(0);
                                promoCodePairs[count][1] = entry.getString(promoCodePairs[count][0]);
                                promoCodeNames.add(promoCodePairs[count][1]);
                            }

                            // The search buttons read SearchBy rows by position, from row 0 for
                            // booking date to row 7 for promo code.
                            entries = responseJson.getJSONObject("data").getJSONArray("SearchBy");

                            searchByPairs = new String[entries.length()][2];

                            for (int count = 0; count < entries.length(); count++) {
                                entry = entries.getJSONObject(count);
                                searchByPairs[count][0] = entry.names().getString(0);
                                searchByPairs[count][1] = entry.getString(searchByPairs[count][0]);
                            }

                            ReservationSearch.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try
                                    {
                                        sourceAdapter = new ArrayAdapter<String>(getApplicationContext(),
                                                R.layout.spnr_item_style_search, sourceNames);

                                        statusAdapter = new ArrayAdapter<String>(getApplicationContext(),
                                                R.layout.spnr_item_style_search, bookingStatusNames);

                                        promoAdapter = new ArrayAdapter<String>(getApplicationContext(),
                                                R.layout.spnr_item_style_search, promoCodeNames);

                                        // Every room type starts ticked, so the count label starts
                                        // at the total.
                                        setSelectedCountLabels(roomTypeLabels.length);

                                        // Runs last because it needs sourceAdapter and the pair
                                        // arrays built above.
                                        applyIntentFilters();
                                    }
                                    catch(Exception e)
                                    {
                                        Log.e("MisalinMaxError",e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
                catch(Exception e)
                {
                    Log.e("MisalinMaxError", e.getMessage());
                    e.printStackTrace();
                }
                finally
                {
                    // Runs whatever the outcome, so the spinner is removed after a failure as well
                    // as after success.
                    progress.dismiss();
                }
            }
        });

        workerThread.start();
    }

    /**
     * Restores an earlier search passed in the starting Intent; without a filterType extra nothing
     * changes. Otherwise it hides all panels, clears the boxes and re-ticks any roomList. It then
     * sets the named mode's fields, source and checkbox and shows that panel without animation.
     */
    private void applyIntentFilters()
    {
        try
        {
            Intent incomingIntent = getIntent();

            if(incomingIntent.getStringExtra("filterType")==null)
                return;

            // Every panel is hidden first, because openPanel may not be the one named below.
            searchPanel1.setVisibility(View.GONE);
            searchPanel2.setVisibility(View.GONE);
            searchPanel3.setVisibility(View.GONE);
            searchPanel4.setVisibility(View.GONE);
            searchPanel5.setVisibility(View.GONE);
            searchPanel6.setVisibility(View.GONE);
            collapsedPanel7.setVisibility(View.GONE);
            collapsedPanel8.setVisibility(View.GONE);

            uncheckAllFilters();

            // The room list applies to all modes, so it is restored before the switch.
            if(incomingIntent.getStringExtra("roomList")!=null)
            {
                selectRoomTypes(incomingIntent.getStringExtra("roomList"));
            }

            switch(incomingIntent.getStringExtra("filterType"))
            {
                // Incoming dates are dd-MMM-yyyy, so part 1 is the month abbreviation that
                // showDatePicker later passes to monthIndex.
                case "Booking Date":
                    checkSearch1.setChecked(true);
                    fromDateView1.setText(incomingIntent.getStringExtra("fromDate"));

                    if(!fromDateView1.getText().toString().equals(""))
                    {
                        String[] dateParts = fromDateView1.getText().toString().split("[-]");
                        fromDateView1.setContentDescription(dateParts[1]);
                    }

                    toDateView1.setText(incomingIntent.getStringExtra("toDate"));

                    if(!toDateView1.getText().toString().equals(""))
                    {
                        String[] dateParts = toDateView1.getText().toString().split("[-]");
                        toDateView1.setContentDescription(dateParts[1]);
                    }

                    // The source label is set from the extra, and its position is then looked up
                    // so setSourceLabels copies the name to all panels.
                    sourceLabel1.setText(incomingIntent.getStringExtra("source"));
                    // getPosition searches the list the adapter wraps, which is sourceNames.
                    sourceIndex=sourceAdapter.getPosition(incomingIntent.getStringExtra("source"));
                    setSourceLabels(sourceIndex);

                    // Only the reference changes here; visibility is set once after the switch.
                    openPanel=searchPanel1;

                    // The search button is made focusable in touch mode just long enough to take
                    // focus, then returned to its normal state.
                    searchButton1.setFocusableInTouchMode(true);
                    searchButton1.requestFocus();
                    searchButton1.setFocusableInTouchMode(false);
                    break;

                case "Booking Reference No":
                    checkSearch2.setChecked(true);
                    bookingNoInput.setText(incomingIntent.getStringExtra("paramBookNo"));
                    sourceLabel2.setText(incomingIntent.getStringExtra("source"));
                    sourceIndex=sourceAdapter.getPosition(incomingIntent.getStringExtra("source"));
                    setSourceLabels(sourceIndex);

                    openPanel=searchPanel2;

                    searchButton2.setFocusableInTouchMode(true);
                    searchButton2.requestFocus();
                    searchButton2.setFocusableInTouchMode(false);
                    break;

                case "Arrival Date":
                    checkSearch3.setChecked(true);
                    fromDateView3.setText(incomingIntent.getStringExtra("fromDate"));

                    if(!fromDateView3.getText().toString().equals(""))
                    {
                        String[] dateParts = fromDateView3.getText().toString().split("[-]");
                        fromDateView3.setContentDescription(dateParts[1]);
                    }

                    toDateView3.setText(incomingIntent.getStringExtra("toDate"));

                    if(!toDateView3.getText().toString().equals(""))
                    {
                        String[] dateParts = toDateView3.getText().toString().split("[-]");
                        toDateView3.setContentDescription(dateParts[1]);
                    }

                    sourceLabel3.setText(incomingIntent.getStringExtra("source"));
                    sourceIndex=sourceAdapter.getPosition(incomingIntent.getStringExtra("source"));
                    setSourceLabels(sourceIndex);

                    openPanel=searchPanel3;

                    searchButton3.setFocusableInTouchMode(true);
                    searchButton3.requestFocus();
                    searchButton3.setFocusableInTouchMode(false);
                    break;

                case "Departure Date":
                    checkSearch4.setChecked(true);
                    fromDateView4.setText(incomingIntent.getStringExtra("fromDate"));

                    if(!fromDateView4.getText().toString().equals(""))
                    {
                        String[] dateParts = fromDateView4.getText().toString().split("[-]");
                        fromDateView4.setContentDescription(dateParts[1]);
                    }

                    toDateView4.setText(incomingIntent.getStringExtra("toDate"));

                    if(!toDateView4.getText().toString().equals(""))
                    {
                        String[] dateParts = toDateView4.getText().toString().split("[-]");
                        toDateView4.setContentDescription(dateParts[1]);
                    }

                    sourceLabel4.setText(incomingIntent.getStringExtra("source"));
                    sourceIndex=sourceAdapter.getPosition(incomingIntent.getStringExtra("source"));
                    setSourceLabels(sourceIndex);

                    openPanel=searchPanel4;

                    searchButton4.setFocusableInTouchMode(true);
                    searchButton4.requestFocus();
                    searchButton4.setFocusableInTouchMode(false);
                    break;

                case "Guest Name":
                    checkSearch5.setChecked(true);
                    guestNameInput.setText(incomingIntent.getStringExtra("guestName"));
                    sourceLabel5.setText(incomingIntent.getStringExtra("source"));
                    sourceIndex=sourceAdapter.getPosition(incomingIntent.getStringExtra("source"));
                    setSourceLabels(sourceIndex);

                    openPanel=searchPanel5;

                    searchButton5.setFocusableInTouchMode(true);
                    searchButton5.requestFocus();
                    searchButton5.setFocusableInTouchMode(false);
                    break;

                // The incoming status is a code. The loop finds its row, shows its label and
                // stores row + 1, because name position 0 is "All". Example: a code found in row 1
                // gives statusIndex 2. An unknown code leaves the label and the index unchanged.
                case "Booking Status":
                    for(int index=0;index < bookingStatusPairs.length;index++)
                    {
                        if(bookingStatusPairs[index][0].equals(incomingIntent.getStringExtra("bookSts")))
                        {
                            statusLabel6.setText(bookingStatusPairs[index][1]);
                            statusIndex=index+1;
                            break;
                        }
                    }

                    sourceLabel6.setText(incomingIntent.getStringExtra("source"));
                    sourceIndex=sourceAdapter.getPosition(incomingIntent.getStringExtra("source"));
                    setSourceLabels(sourceIndex);

                    checkSearch6.setChecked(true);
                    openPanel=searchPanel6;

                    searchButton6.setFocusableInTouchMode(true);
                    searchButton6.requestFocus();
                    searchButton6.setFocusableInTouchMode(false);
                    break;

                case "Unmapped Room":
                    sourceLabel7.setText(incomingIntent.getStringExtra("source"));
                    sourceIndex=sourceAdapter.getPosition(incomingIntent.getStringExtra("source"));
                    setSourceLabels(sourceIndex);

                    checkSearch7.setChecked(true);
                    openPanel=collapsedPanel7;

                    searchButton7.setFocusableInTouchMode(true);
                    searchButton7.requestFocus();
                    searchButton7.setFocusableInTouchMode(false);
                    break;

                // Same lookup as for booking status: a matched promo code in row r shows its label
                // and stores r + 1 as promoIndex.
                case "Promo Code":
                    for(int index=0;index < promoCodePairs.length;index++)
                    {
                        if(promoCodePairs[index][0].equals(incomingIntent.getStringExtra("promoCode")))
                        {
                            statusLabel8.setText(promoCodePairs[index][1]);
                            promoIndex=index+1;
                            break;
                        }
                    }

                    sourceLabel8.setText(incomingIntent.getStringExtra("source"));
                    sourceIndex=sourceAdapter.getPosition(incomingIntent.getStringExtra("source"));
                    setSourceLabels(sourceIndex);

                    checkSearch8.setChecked(true);
                    openPanel=collapsedPanel8;

                    searchButton8.setFocusableInTouchMode(true);
                    searchButton8.requestFocus();
                    searchButton8.setFocusableInTouchMode(false);
                    break;

                // An unrecognised filterType opens the first mode.
                default:
                    openPanel=searchPanel1;
                    checkSearch1.setChecked(true);
                    break;
            }

            // The panel is shown directly, without the slide used by togglePanel.
            openPanel.setVisibility(View.VISIBLE);
        }
        catch(Exception e)
        {
            Log.e("MisalinMaxError",e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Joins the codes of ticked room types with commas. Example: with codes A, B and C, ticking A
     * and C gives "A,C". Ticking none also gives an empty string, because nothing is appended.
     */
    private String buildRoomListFilter()
    {
        String roomList="";
        int checkedCount=0;

        for(int cnt=0;cnt < roomTypeChecked.length;cnt++)
        {
            if(roomTypeChecked[cnt])
            {
                if(!roomList.equals(""))
                {
                    roomList = roomList + ",";
                }

                roomList = roomList + roomTypePairs[cnt][0];
                ++checkedCount;
            }
        }

        // All room types selected means no room filter
        if(checkedCount==roomTypeChecked.length)
            roomList="";

        return roomList;
    }

    /**
     * roomTypeChecked is the dialog's checked array, and each tick reaches the three-argument
     * onClick below. Ticks are therefore kept as they are made, not only when Ok is pressed.
     */
    private void showRoomTypeDialog()
    {
        try
        {
            AlertDialog.Builder builder= new AlertDialog.Builder(ReservationSearch.this);
            builder.setMultiChoiceItems(roomTypeLabels, roomTypeChecked, ReservationSearch.this);
            builder.setTitle("Room Type");

            // Ok only recounts, because the ticks are already stored.
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    int roomCount=0;

                    for(int cnt=0;cnt < roomTypeChecked.length;cnt++)
                    {
                        if(roomTypeChecked[cnt])
                            ++roomCount;
                    }

                    setSelectedCountLabels(roomCount);
                }
            });

            builder.show();
        }
        catch(Exception e)
        {
            Log.e("MisalinMaxError", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Finishes without calling setResult, so the caller gets whatever result was last set
     * (RESULT_CANCELED if none), with a slide-out transition.
     */
    @Override
    public void onBackPressed()
    {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Called for every tick in the room-type dialog. which is the row position, the same as the
     * index in roomTypeChecked, and the labels are recounted after each change.
     */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked)
    {
        int roomCount;

        try
        {
            roomTypeChecked[which]=isChecked;
            roomCount=0;

            for(int cnt=0;cnt < roomTypeChecked.length;cnt++)
            {
                if(roomTypeChecked[cnt])
                    ++roomCount;
            }

            setSelectedCountLabels(roomCount);
        }
        catch(Exception e)
        {
            Log.e("MisalinMaxError",e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Binds views, computes sizes and date limits, starts loading filter data and then wires every
     * listener. The data load finishes later on another thread, so listeners that read the lists
     * or pair arrays work only after it completes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reservation_search);


        // Phones are locked to portrait, either way up; tablets may rotate.
        if(!getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        backImage=(ImageView)findViewById(R.id.btnRsrvBack);
        resetLabel=(TextView)findViewById(R.id.lblRsrvReset);

        mainLayout=(LinearLayout)findViewById(R.id.layoutSrchMain);

        // Each layoutSrchN view is the tappable mode row, and its ...Hide partner is the panel
        // that togglePanel opens.
        toggleRow1=(LinearLayout)findViewById(R.id.layoutSrch1);
        searchPanel1=(LinearLayout)findViewById(R.id.layoutSrch1Hide);
        checkSearch1=(CheckBox)findViewById(R.id.chkRsrvSrch1);
        fromDateView1=(TextView)findViewById(R.id.lblFromDateSrch1);
        toDateView1=(TextView)findViewById(R.id.lblToDateSrch1);
        sourceLabel1=(TextView)findViewById(R.id.lblSrchSrc1);
        choiceLabel1=(TextView)findViewById(R.id.lblSrchChoice1);
        searchButton1=(Button)findViewById(R.id.btnRsrvSrch1);

        toggleRow2=(LinearLayout)findViewById(R.id.layoutSrch2);
        searchPanel2=(LinearLayout)findViewById(R.id.layoutSrch2Hide);
        checkSearch2=(CheckBox)findViewById(R.id.chkRsrvSrch2);
        bookingNoInput=(EditText)findViewById(R.id.edtBookNoSrch2);
        sourceLabel2=(TextView)findViewById(R.id.lblSrchSrc2);
        choiceLabel2=(TextView)findViewById(R.id.lblSrchChoice2);
        searchButton2=(Button)findViewById(R.id.btnRsrvSrch2);

        toggleRow3=(LinearLayout)findViewById(R.id.layoutSrch3);
        searchPanel3=(LinearLayout)findViewById(R.id.layoutSrch3Hide);
        checkSearch3=(CheckBox)findViewById(R.id.chkRsrvSrch3);
        fromDateView3=(TextView)findViewById(R.id.lblFromDateSrch3);
        toDateView3=(TextView)findViewById(R.id.lblToDateSrch3);
        sourceLabel3=(TextView)findViewById(R.id.lblSrchSrc3);
        choiceLabel3=(TextView)findViewById(R.id.lblSrchChoice3);
        searchButton3=(Button)findViewById(R.id.btnRsrvSrch3);

        toggleRow4=(LinearLayout)findViewById(R.id.layoutSrch4);
        searchPanel4=(LinearLayout)findViewById(R.id.layoutSrch4Hide);
        checkSearch4=(CheckBox)findViewById(R.id.chkRsrvSrch4);
        fromDateView4=(TextView)findViewById(R.id.lblFromDateSrch4);
        toDateView4=(TextView)findViewById(R.id.lblToDateSrch4);
        sourceLabel4=(TextView)findViewById(R.id.lblSrchSrc4);
        choiceLabel4=(TextView)findViewById(R.id.lblSrchChoice4);
        searchButton4=(Button)findViewById(R.id.btnRsrvSrch4);

        toggleRow5=(LinearLayout)findViewById(R.id.layoutSrch5);
        searchPanel5=(LinearLayout)findViewById(R.id.layoutSrch5Hide);
        checkSearch5=(CheckBox)findViewById(R.id.chkRsrvSrch5);
        guestNameInput=(EditText)findViewById(R.id.edtGuestSrch5);
        sourceLabel5=(TextView)findViewById(R.id.lblSrchSrc5);
        choiceLabel5=(TextView)findViewById(R.id.lblSrchChoice5);
        searchButton5=(Button)findViewById(R.id.btnRsrvSrch5);

        toggleRow6=(LinearLayout)findViewById(R.id.layoutSrch6);
        searchPanel6=(LinearLayout)findViewById(R.id.layoutSrch6Hide);
        checkSearch6=(CheckBox)findViewById(R.id.chkRsrvSrch6);
        statusLabel6=(TextView)findViewById(R.id.lblSrchStatus6);
        sourceLabel6=(TextView)findViewById(R.id.lblSrchSrc6);
        choiceLabel6=(TextView)findViewById(R.id.lblSrchChoice6);
        searchButton6=(Button)findViewById(R.id.btnRsrvSrch6);

        toggleRow7=(LinearLayout)findViewById(R.id.layoutSrch7);
        collapsedPanel7=(LinearLayout)findViewById(R.id.layoutSrch7Hide);
        checkSearch7=(CheckBox)findViewById(R.id.chkRsrvSrch7);
        sourceLabel7=(TextView)findViewById(R.id.lblSrchSrc7);
        searchButton7=(Button)findViewById(R.id.btnRsrvSrch7);

        toggleRow8=(LinearLayout)findViewById(R.id.layoutSrch8);
        collapsedPanel8=(LinearLayout)findViewById(R.id.layoutSrch8Hide);
        checkSearch8=(CheckBox)findViewById(R.id.chkRsrvSrch8);
        statusLabel8=(TextView)findViewById(R.id.lblSrchStatus8);
        sourceLabel8=(TextView)findViewById(R.id.lblSrchSrc8);
        choiceLabel8=(TextView)findViewById(R.id.lblSrchChoice8);
        searchButton8=(Button)findViewById(R.id.btnRsrvSrch8);

        try
        {
            // Created before the rest of the setup, since loadFilterData and the listeners use it.
            sessionPrefs = new WebServiceHelper();

            // Measured once so showFilterDialog has a height to compare against.
            mainLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Example: a 1920 by 1080 pixel screen gives a dialog 1344 px high and 972 px wide.
            dialogHeight = displayMetrics.heightPixels*70/100;
            dialogWidth = displayMetrics.widthPixels*90/100;

            // searchPanel1 counts as the open panel at start. The other panels are measured so
            // showPanel has a height to slide them from.
            openPanel=searchPanel1;
            searchPanel2.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            searchPanel3.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            searchPanel4.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            searchPanel5.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            searchPanel6.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            collapsedPanel7.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            collapsedPanel8.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            propertyDate=sessionPrefs.getPreference(getApplicationContext(),"PropertyDate", "");

            sourceNames = new ArrayList<String>();
            roomTypeNames = new ArrayList<String>();
            bookingStatusNames = new ArrayList<String>();
            promoCodeNames = new ArrayList<String>();

            displayDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            isoDateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);

            // Date.getYear and setYear count from 1900, so subtracting 10 moves the date ten years
            // back. Each limit is parsed on its own, so they are separate objects. An empty or
            // badly formed propertyDate throws here, and loadFilterData is then skipped.
            minDate = isoDateFormat.parse(propertyDate);
            minDate.setYear(minDate.getYear() - 10);
            maxDate = isoDateFormat.parse(propertyDate);
            maxDate.setYear(maxDate.getYear() + 10);

            // Started last, after the lists it fills have been created.
            loadFilterData();
        }
        catch(Exception e)
        {
            Log.e("MisalinMaxError", e.getMessage());
            e.printStackTrace();
        }

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 3000 ms fade-in on the tapped view as press feedback before leaving.
                AlphaAnimation buttonClick=new AlphaAnimation(0, 1);
                buttonClick.setInterpolator(new DecelerateInterpolator());
                buttonClick.setDuration(3000);
                v.startAnimation(buttonClick);

                onBackPressed();
            }
        });

        resetLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimation buttonClick=new AlphaAnimation(0, 1);
                buttonClick.setInterpolator(new DecelerateInterpolator());
                buttonClick.setDuration(3000);
                v.startAnimation(buttonClick);

                // Sets RESULT_CANCELED with an empty Intent and stores isReset as "true" in
                // preferences before going back.
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, resultIntent);

                sessionPrefs.setPreference(getApplicationContext(), "isReset", "true");

                onBackPressed();
            }
        });

        // Tapping a mode's row and tapping its checkbox both open that mode's panel.
        toggleRow1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(searchPanel1,checkSearch1);
            }
        });

        // A click flips the box before this listener runs, so a click on a checked box is undone
        // here. The box acts as a selector, not a toggle.
        checkSearch1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkSearch1.isChecked())
                    checkSearch1.setChecked(true);

                togglePanel(searchPanel1,checkSearch1);
            }
        });

        fromDateView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(fromDateView1,toDateView1,true);
            }
        });

        toDateView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(fromDateView1,toDateView1,false);
            }
        });

        sourceLabel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog("SOURCE");
            }
        });

        // The room-type ticks are shared by all panels, so every count label opens the same
        // dialog.
        choiceLabel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRoomTypeDialog();
            }
        });

        searchButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks the search and shows datePeriodErr when both dates are set and the to
                // date is not later than the from date.
                if(!isDateRangeValid(fromDateView1.getText().toString(), toDateView1.getText().toString()))
                {
                    sessionPrefs.showDialog(ReservationSearch.this, getResources().getString(R.string.datePeriodErr),
                            "Oops...");
                    return;
                }

                Intent searchResult = new Intent();
                searchResult.putExtra("filterType","Booking Date");
                // Row 0 of searchByPairs is this mode's code; the search buttons index rows 0 to
                // 7, so the list must hold at least eight rows.
                searchResult.putExtra("searchBy",searchByPairs[0][0]);
                searchResult.putExtra("fromDate",fromDateView1.getText().toString());
                searchResult.putExtra("toDate",toDateView1.getText().toString());
                searchResult.putExtra("source",sourceLabel1.getText().toString());

                // roomList is sent only when buildRoomListFilter returns a non-empty list, that
                // is, when at least one but not every room type is ticked.
                roomListFilter=buildRoomListFilter();

                if(!roomListFilter.equals(""))
                    searchResult.putExtra("roomList", roomListFilter);

                setResult(Activity.RESULT_OK, searchResult);

                finish();
            }
        });

        toggleRow2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(searchPanel2,checkSearch2);
            }
        });

        checkSearch2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkSearch2.isChecked())
                    checkSearch2.setChecked(true);

                togglePanel(searchPanel2,checkSearch2);
            }
        });

        sourceLabel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog("SOURCE");
            }
        });

        choiceLabel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRoomTypeDialog();
            }
        });

        searchButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The booking number and guest name modes skip the date check and send their text
                // as typed, even when it is empty.
                Intent searchResult = new Intent();
                searchResult.putExtra("filterType","Booking Reference No");
                searchResult.putExtra("searchBy",searchByPairs[1][0]);
                searchResult.putExtra("bookingNo",bookingNoInput.getText().toString());
                searchResult.putExtra("source",sourceLabel2.getText().toString());

                roomListFilter=buildRoomListFilter();

                if(!roomListFilter.equals(""))
                    searchResult.putExtra("roomList", roomListFilter);

                setResult(Activity.RESULT_OK, searchResult);

                finish();
            }
        });

        toggleRow3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(searchPanel3,checkSearch3);
            }
        });

        checkSearch3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkSearch3.isChecked())
                    checkSearch3.setChecked(true);

                togglePanel(searchPanel3,checkSearch3);
            }
        });

        fromDateView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(fromDateView3,toDateView3,true);
            }
        });

        toDateView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(fromDateView3,toDateView3,false);
            }
        });

        sourceLabel3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog("SOURCE");
            }
        });

        choiceLabel3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRoomTypeDialog();
            }
        });

        searchButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isDateRangeValid(fromDateView3.getText().toString(), toDateView3.getText().toString()))
                {
                    sessionPrefs.showDialog(ReservationSearch.this, getResources().getString(R.string.datePeriodErr),
                            "Oops...");
                    return;
                }

                Intent searchResult = new Intent();
                searchResult.putExtra("filterType","Arrival Date");
                searchResult.putExtra("searchBy",searchByPairs[2][0]);
                searchResult.putExtra("fromDate",fromDateView3.getText().toString());
                searchResult.putExtra("toDate",toDateView3.getText().toString());
                searchResult.putExtra("source",sourceLabel3.getText().toString());

                roomListFilter=buildRoomListFilter();

                if(!roomListFilter.equals(""))
                    searchResult.putExtra("roomList", roomListFilter);

                setResult(Activity.RESULT_OK, searchResult);

                finish();
            }
        });

        toggleRow4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(searchPanel4,checkSearch4);
            }
        });

        checkSearch4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkSearch4.isChecked())
                    checkSearch4.setChecked(true);

                togglePanel(searchPanel4,checkSearch4);
            }
        });

        fromDateView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(fromDateView4,toDateView4,true);
            }
        });

        toDateView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(fromDateView4,toDateView4,false);
            }
        });

        sourceLabel4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog("SOURCE");
            }
        });

        choiceLabel4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRoomTypeDialog();
            }
        });

        searchButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isDateRangeValid(fromDateView4.getText().toString(), toDateView4.getText().toString()))
                {
                    sessionPrefs.showDialog(ReservationSearch.this, getResources().getString(R.string.datePeriodErr),
                            "Oops...");
                    return;
                }

                Intent searchResult = new Intent();
                searchResult.putExtra("filterType","Departure Date");
                searchResult.putExtra("searchBy",searchByPairs[3][0]);
                searchResult.putExtra("fromDate",fromDateView4.getText().toString());
                searchResult.putExtra("toDate",toDateView4.getText().toString());
                searchResult.putExtra("source",sourceLabel4.getText().toString());

                roomListFilter=buildRoomListFilter();

                if(!roomListFilter.equals(""))
                    searchResult.putExtra("roomList", roomListFilter);

                setResult(Activity.RESULT_OK, searchResult);

                finish();
            }
        });

        toggleRow5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(searchPanel5,checkSearch5);
            }
        });

        checkSearch5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkSearch5.isChecked())
                    checkSearch5.setChecked(true);

                togglePanel(searchPanel5,checkSearch5);
            }
        });

        sourceLabel5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog("SOURCE");
            }
        });

        choiceLabel5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRoomTypeDialog();
            }
        });

        searchButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchResult = new Intent();
                searchResult.putExtra("filterType","Guest Name");
                searchResult.putExtra("searchBy",searchByPairs[4][0]);
                searchResult.putExtra("guestName",guestNameInput.getText().toString());
                searchResult.putExtra("source",sourceLabel5.getText().toString());

                roomListFilter=buildRoomListFilter();

                if(!roomListFilter.equals(""))
                    searchResult.putExtra("roomList", roomListFilter);

                setResult(Activity.RESULT_OK, searchResult);

                finish();
            }
        });

        toggleRow6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(searchPanel6,checkSearch6);
            }
        });

        checkSearch6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkSearch6.isChecked())
                    checkSearch6.setChecked(true);

                togglePanel(searchPanel6,checkSearch6);
            }
        });

        statusLabel6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog("BOOKING-STATUS");
            }
        });

        sourceLabel6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog("SOURCE");
            }
        });

        choiceLabel6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRoomTypeDialog();
            }
        });

        searchButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchResult = new Intent();
                searchResult.putExtra("filterType","Booking Status");
                searchResult.putExtra("searchBy",searchByPairs[5][0]);
                // The "All" label sends an empty code. Otherwise statusIndex - 1 gives the pair
                // row, because name position 0 is "All".
                searchResult.putExtra("bookSts",(statusLabel6.getText().toString().equals("All")?"":bookingStatusPairs[statusIndex-1][0]));
                searchResult.putExtra("source",sourceLabel6.getText().toString());

                roomListFilter=buildRoomListFilter();

                if(!roomListFilter.equals(""))
                    searchResult.putExtra("roomList", roomListFilter);

                setResult(Activity.RESULT_OK, searchResult);

                finish();
            }
        });

        toggleRow7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(collapsedPanel7,checkSearch7);
            }
        });

        checkSearch7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkSearch7.isChecked())
                    checkSearch7.setChecked(true);

                togglePanel(collapsedPanel7,checkSearch7);
            }
        });

        sourceLabel7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog("SOURCE");
            }
        });

        searchButton7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unmapped-room search carries only the source; no room list is added.
                Intent searchResult = new Intent();
                searchResult.putExtra("filterType","Unmapped Room");
                searchResult.putExtra("searchBy",searchByPairs[6][0]);
                searchResult.putExtra("source",sourceLabel7.getText().toString());

                setResult(Activity.RESULT_OK, searchResult);

                finish();
            }
        });

        toggleRow8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(collapsedPanel8,checkSearch8);
            }
        });

        checkSearch8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkSearch8.isChecked())
                    checkSearch8.setChecked(true);

                togglePanel(collapsedPanel8,checkSearch8);
            }
        });

        statusLabel8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog("PROMO CODE");
            }
        });

        sourceLabel8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog("SOURCE");
            }
        });

        choiceLabel8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRoomTypeDialog();
            }
        });

        searchButton8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchResult = new Intent();
                searchResult.putExtra("filterType","Promo Code");
                searchResult.putExtra("searchBy",searchByPairs[7][0]);
                // Same rule as booking status: "All" sends an empty code, and otherwise promoIndex
                // - 1 picks the pair row.
                searchResult.putExtra("promoCode",(statusLabel8.getText().toString().equals("All")?"":promoCodePairs[promoIndex-1][0]));
                searchResult.putExtra("source",sourceLabel8.getText().toString());

                roomListFilter=buildRoomListFilter();

                if(!roomListFilter.equals(""))
                    searchResult.putExtra("roomList", roomListFilter);

                setResult(Activity.RESULT_OK, searchResult);

                finish();
            }
        });

        // Registered with a listener whose anonymous body is empty.
        homeKeyWatcher.setListener(new OnHomePressedListener() {});
        homeKeyWatcher.register();
    }

    /**
     * Build.VERSION.SDK is the API level as a string. On levels above 5, the first back press
     * (repeat count 0) goes to onBackPressed and is consumed, while held-key repeats fall through
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        if(Integer.parseInt(Build.VERSION.SDK) > 5
                && key == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0)
        {
            ReservationSearch.this.onBackPressed();
            return true;
        }
        return super.onKeyDown(key, event);
    }

    /**
     * Each pause passes the context and the helper itself to recordHomeClick.
     */
    @Override
    protected void onPause(){
        super.onPause();
        sessionPrefs.recordHomeClick(getApplicationContext(),sessionPrefs);
    }

    /**
     * When the HomeClick preference is "true", the screen either closes (isLoginBack is "true") or
     * starts LoginFourDigit, and this happens before super.onResume runs.
     */
    @Override
    protected void onResume() {
        String homeClick = sessionPrefs.getPreference(getApplicationContext(),"HomeClick","");

        if(homeClick.equals("true") )
        {
            String isLoginBack = sessionPrefs.getPreference(getApplicationContext(),"isLoginBack","");

            if(isLoginBack.equals("true") )
            {
                ReservationSearch.this.finish();
            }
            else
            {
                startActivity(new Intent(getApplicationContext(),LoginFourDigit.class));
            }
        }
        super.onResume();
    }

    /**
     * Only passes the focus change to the default handling.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
