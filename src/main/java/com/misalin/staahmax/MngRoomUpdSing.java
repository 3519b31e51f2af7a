/*
 * Shows and edits one room's availability, rates and restrictions over a date range, talking to a
 * web service through WebServiceHelper. onCreate reads the room id, name, linked flag and two
 * yyyy-MM-dd dates from the intent, formats them and calls loadAvailability. loadAvailability
 * posts a request on a worker thread and turns each deal of the reply into a 13-column row of
 * strings. On the UI thread it then builds a RoomUpdateAdapter and sets that adapter's permission
 * flags from the reply. The adapter is handed this activity as saveCallback, and saveAvailability
 * takes rows of the form date|field|value|limit, checks their limits, groups them by date and
 * posts them. Both worker threads and the UI-thread callbacks they post share the requestJson and
 * responseText fields, and every finish() in the class comes after homeKeyWatcher.unregister().
 */
package com.misalin.staahmax;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the current room, the date range, the last reply and the parsed rows in fields, which the
 * UI thread and the worker threads of loadAvailability and saveAvailability read and write.
 */
public class MngRoomUpdSing extends AppCompatActivity
{
    LinearLayout updateLayout;
    RecyclerView recyclerView;
    RoomUpdateAdapter adapter;
    HomeKeyWatcher homeKeyWatcher;
    /**
     * The From and To click handlers set this before their picker opens, and onDateSet reads it to
     * decide which end of the range the picked date replaces.
     */
    Boolean isFromPicking;
    TextView fromLabel, toLabel,roomTypeLabel;
    LinearLayout fromLayout, toLayout;
    Button backButton;
    DateFormat dateParser; //To store the date format for date from web/db to lbl
    /**
     * Holds the outgoing request and is then overwritten with the parsed reply; the UI-thread
     * runnables read this field rather than a local copy, so they see whatever it holds when they
     * run.
     */
    JSONObject requestJson;
    /**
     * Key names of the deal entries under data.dealsdata._<roomId>; row i of roomValues belongs to
     * key i, and both go to the adapter together.
     */
    JSONArray dealKeys;
    String responseText;
    /**
     * One row per deal with 13 string columns, in the order given by the column comment inside
     * loadAvailability.
     */
    String[][] roomValues;
    /**
     * checkInText and checkOutText are yyyy-MM-dd and are sent to the server, while fromDateText
     * and toDateText are dd MMM yyyy for the labels; formatDates rebuilds all four together from
     * fromDate and toDate.
     */
    String fromDateText, toDateText, checkInText, checkOutText, roomId,roomName;
    Spinner roomTypeSpinner;
    Date fromDate, toDate;
    WebServiceHelper utils;
    /**
     * isSingleDay is true when check-in and check-out format to the same day, and it sets how many
     * rows loadAvailability fills; isLinkedRoom comes from the intent and is only copied to the
     * adapter.
     */
    Boolean unusedFlag,isLinkedRoom,isSingleDay;

    /**
     * Sets the flags before onCreate runs; the HomeKeyWatcher is created with the activity here,
     * but it is registered only at the end of onCreate.
     */
    public MngRoomUpdSing()
    {
        isFromPicking = false;
        unusedFlag = false;
        isLinkedRoom = false;
        isSingleDay = false;
        homeKeyWatcher = new HomeKeyWatcher(this);
    }

    //Set selected date above the field
    int pickedDay, pickedMonth, pickedYear;
    /**
     * Both pickers share this listener. Only the end chosen by isFromPicking is replaced and the
     * other end keeps its earlier value, so formatDates rebuilds the strings for both ends before
     * the label, isSingleDay and the reload are updated.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth)
        {
            // Keeps the picked date in the fields that onCreateDialog uses as its starting date,
            // although the From and To click handlers reset them to today before each showDialog.
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;
            try
            {
                if(isFromPicking)
                {
                    // Month from the picker is zero based, hence the +1; e.g. a pick of 2024, 0, 5
                    // is parsed from "2024-1-5". Picking reloads the data for the new range.
                    fromDate = dateParser.parse(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                    formatDates();
                    fromLabel.setText(fromDateText);
                }
                else
                {
                    toDate = dateParser.parse(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                    formatDates();
                    toLabel.setText(toDateText);
                }

                // Compares the yyyy-MM-dd strings, so two picks of the same day, for example
                // 2024-01-05 at both ends, give true, and the reload then fills one row.
                isSingleDay = checkInText.equals(checkOutText);
                // Each pick starts a full reload for the new range with the current roomId.
                loadAvailability();
            }
            catch (Exception ex)
            {
                // If the parse fails, the exception is thrown before the label update and before
                // the reload, so the screen keeps showing the previous range and data.
                ex.printStackTrace();
            }
        }
    };

    /**
     * Android calls this once for each id passed to showDialog and then reuses the dialog it
     * returns, so the picked fields seed only the first time each picker is built.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Ids 1 and 2 build the same kind of picker with the same listener; isFromPicking
            // decides which end the pick changes, not the id.
            case 1:
                return (new DatePickerDialog(this, dateSetListener, pickedYear, pickedMonth, pickedDay));
            case 2:
                return (new DatePickerDialog(this, dateSetListener, pickedYear, pickedMonth, pickedDay));
            default:
                return null;
        }
    }

    /**
     * Needs both fromDate and toDate to be set. A failure is only printed, so any string not yet
     * reached keeps its earlier value.
     */
    private void formatDates()
    {
        try
        {
            // Locale.US keeps the month abbreviations and digits in English whatever the device
            // locale is; for example, 5 January 2024 becomes 05 Jan 2024 for the label and
            // 2024-01-05 for the server.
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy",Locale.US);
            fromDateText = formatter.format(fromDate);
            toDateText = formatter.format(toDate);

            SimpleDateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
            checkInText = isoFormatter.format(fromDate);
            checkOutText = isoFormatter.format(toDate);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Opens a blocking progress dialog and then fetches the room's deals for checkInText to
     * checkOutText on a new thread. The reply is parsed on that thread and all view work goes back
     * through runOnUiThread. The dialog is dismissed in finally on the worker thread, whether the
     * request succeeds or fails.
     */
    private void loadAvailability()
    {
        final ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(this);
        // A non-cancelable dialog is not closed by back or by outside taps while the request runs.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable
                (Color.TRANSPARENT));

        // The custom layout is set after show(), replacing the content the dialog builds when it
        // is first shown, and progressBar1 is then looked up inside that layout.
        progressDialog.show();
        progressDialog.setContentView(R.layout.customprogress);

        ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The common fields come from stored preferences. groupId is added only when
                    // IsGroupProperty is the text true, and userId only when a non-empty user id
                    // is stored; saveAvailability builds the same header.
                    requestJson = new JSONObject();
                    requestJson.put("propertyId",utils.getPreference(getApplicationContext(), "SinglePropID", ""));
                    requestJson.put("token",utils.getPreference(getApplicationContext(), "TokenNo", ""));
                    if(utils.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true"))
                    {
                        requestJson.put("groupId",utils.getPreference(getApplicationContext(), "GroupPropID", ""));
                    }
                    if(!utils.getPreference(getApplicationContext(),"UserID","").equals(""))
                    {
                        requestJson.put("userId",utils.getPreference(getApplicationContext(),"UserID",""));
                    }
                    requestJson.put("checkIn",checkInText);
                    requestJson.put("checkOut",checkOutText);
                    requestJson.put("roomId",roomId);
                    requestJson.put("deviceType", "ANDROID");

                    // The action value picks the server operation: loading sends
                    // stayviewmangeavailablity and saving sends updateavailablity, both through
                    // the same postRequest.
                    requestJson.put("action", "stayviewmangeavailablity");

                    responseText = utils.postRequest(requestJson.toString());

                    // An empty reply counts as a server error. A non-empty reply is parsed below,
                    // and invalid JSON throws into the outer catch, where it is only printed.
                    if (responseText.equals(""))
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    utils.showDialog(MngRoomUpdSing.this,

                                            getResources().getString(R.string.serverError), "Oops...");
                                }
                                catch (Exception ex)
                                {
                                    Log.e("MisalinMaxError", ex.getMessage());
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                    else
                    {
                        // The parsed reply replaces the request in requestJson, and the UI
                        // runnables below read the permission flags or the message from it.
                        requestJson = new JSONObject(responseText);

                        // Any status value other than the text false counts as success; a reply
                        // with no status key throws into the outer catch.
                        if(!requestJson.getString("status").equals("false"))
                        {
                            dealKeys = new JSONArray();

                            // This room's deals sit under a key made of an underscore and the room
                            // id, so roomId 42 reads data.dealsdata._42. names() returns null when
                            // that object is empty, and the length() call then throws into the
                            // outer catch, so no adapter is built.
                            dealKeys = requestJson.getJSONObject("data")
                                    .getJSONObject("dealsdata").getJSONObject("_" + roomId).names();

                            // A single-day range allocates two rows but the loop fills only row 0;
                            // a longer range gets one row for each deal key.
                            if (isSingleDay)
                            {
                                roomValues = new String[2][13];
                            }
                            else
                            {
                                roomValues = new String[dealKeys.length()][13];
                            }
                            // This is the number of rows to fill: 1 for a single day, otherwise
                            // one for each key in dealKeys.
                            int countSingleDay;
                            if(isSingleDay)
                            {
                                countSingleDay = 1;
                            }
                            else
                            {
                                countSingleDay = dealKeys.length();
                            }
                            for (int i = 0; i < countSingleDay; i++)
                            {
                                //{Availability, DripFeed, Rates, BE, MinStay, MaxStay, Stop Sell, Restrcition, CloseForArrival, CloseForDeparture, Choice based deal, Total rooms, Min rate};
                                roomValues[i][0] = "0";
                                // Each column starts at a default that stays when the deal has no
                                // such key: 0 for the numeric columns, N for the flag columns, an
                                // empty choice, and 999 total rooms.
                                roomValues[i][1] = "0";
                                roomValues[i][2] = "0";
                                roomValues[i][3] = "0";
                                roomValues[i][4] = "0";
                                roomValues[i][5] = "0";
                                roomValues[i][6] = "N";
                                roomValues[i][7] = "0";
                                roomValues[i][8] = "N";
                                roomValues[i][9] = "N";
                                roomValues[i][10] = "";
                                roomValues[i][11] =   "999";
                                roomValues[i][12] = "0";

                                // The deal is read with getString and parsed again, so it becomes
                                // a JSONObject whether the server sends it as a nested object or
                                // as a JSON text string.
                                JSONObject dealInfo = new JSONObject(requestJson.getJSONObject("data")
                                        .getJSONObject("dealsdata")
                                        .getJSONObject("_" + roomId).getString(dealKeys.get(i).toString()));
                                // A column is overwritten only when its key is present, and it
                                // keeps the server's text; for example, a rate of 1500 is stored
                                // as "1500".
                                if (dealInfo.has("avail"))
                                {
                                    roomValues[i][0] = dealInfo.getString("avail");
                                }
                                if (dealInfo.has("dripfeed"))
                                {
                                    roomValues[i][1] =dealInfo.getString("dripfeed");
                                    // A JSON null read through getString comes back as the text
                                    // null, which is turned into the column default. This is done
                                    // only for dripfeed, BEDiscount, stopsellLimit and choice.
                                    if(roomValues[i][1].equals("null"))
                                    {
                                        roomValues[i][1] =   "0";
                                    }
                                }
                                if (dealInfo.has("rate"))
                                {
                                    roomValues[i][2] = dealInfo.getString("rate");
                                }
                                if (dealInfo.has("BEDiscount"))
                                {
                                    roomValues[i][3] = dealInfo.getString("BEDiscount");
                                    if(roomValues[i][3].equals("null"))
                                    {
                                        roomValues[i][3] =   "0";
                                    }
                                }
                                if (dealInfo.has("minStay"))
                                {
                                    roomValues[i][4] = dealInfo.getString("minStay");
                                }
                                if (dealInfo.has("maxStay"))
                                {
                                    roomValues[i][5] =dealInfo.getString("maxStay");
                                }

                                if (dealInfo.has("stopSell"))
                                {
                                    roomValues[i][6] = dealInfo.getString("stopSell");
                                }

                                if (dealInfo.has("stopsellLimit"))
                                {
                                    roomValues[i][7] = dealInfo.getString("stopsellLimit");
                                    if(roomValues[i][7].equals("null"))
                                    {
                                        roomValues[i][7] = "0";
                                    }
                                }

                                if (dealInfo.has("closeForArrival"))
                                {
                                    roomValues[i][8] = dealInfo.getString("closeForArrival");
                                }

                                if (dealInfo.has("closeForDeparture"))
                                {
                                    roomValues[i][9] = dealInfo.getString("closeForDeparture");
                                }

                                if (dealInfo.has("choice"))
                                {
                                    roomValues[i][10] = dealInfo.getString("choice");
                                    if(roomValues[i][10].equals("null"))
                                    {
                                        roomValues[i][10]="";
                                    }
                                }

                                if (dealInfo.has("totalRooms"))
                                {
                                    roomValues[i][11] = dealInfo.getString("totalRooms");
                                }

                                if (dealInfo.has("minimumRate"))
                                {
                                    roomValues[i][12] = dealInfo.getString("minimumRate");
                                }

                            }

                            // The adapter is built and attached on the UI thread, because views
                            // may only be changed there.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        //***Initialize adapter*//
                                        adapter = new RoomUpdateAdapter(dealKeys, roomValues, getApplicationContext(),isSingleDay);

                                        // The room name and the linked flag are set as fields
                                        // after construction, before setAdapter, so the first bind
                                        // already sees them.
                                        adapter.roomName = roomName;
                                        adapter.isLinkedRoom = isLinkedRoom;

                                        // Each permission value of N turns one adapter flag off,
                                        // and any other value leaves that flag as the adapter set
                                        // it. getString throws if a key is absent, which skips the
                                        // remaining flags and the setAdapter call below.
                                        if (requestJson.getJSONObject("data").getJSONObject("dealsdata").getString("AllowEditInv").equals("N"))
                                        {
                                            adapter.inventoryEditable = false;
                                        }

                                        if (requestJson.getJSONObject("data").getJSONObject("dealsdata").getString("AllowEditRate").equals("N"))
                                        {
                                            adapter.editable = false;
                                        }

                                        if (requestJson.getJSONObject("data").getJSONObject("dealsdata").getString("AllowViewInv").equals("N"))
                                        {
                                            adapter.availabilityVisible = false;
                                        }

                                        if (requestJson.getJSONObject("data").getJSONObject("dealsdata").getString("AllowViewRate").equals("N"))
                                        {
                                            adapter.ratesVisible = false;
                                        }

                                        // These three flags come from the nested
                                        // propertyPermission object, which must be present in the
                                        // reply for the list to be attached.
                                        if (requestJson.getJSONObject("data").getJSONObject("dealsdata")
                                                .getJSONObject("propertyPermission").getString("dripFeed").equals("N"))
                                        {
                                            adapter.dripVisible = false;
                                        }
                                        if (requestJson.getJSONObject("data").getJSONObject("dealsdata")
                                                .getJSONObject("propertyPermission").getString("isDynamic").equals("N"))
                                        {
                                            adapter.manualRateVisible = false;
                                        }
                                        if (requestJson.getJSONObject("data").getJSONObject("dealsdata")
                                                .getJSONObject("propertyPermission").getString("BEDiscount").equals("N"))
                                        {
                                            adapter.rackVisible = false;
                                        }

                                        // pmsPermission may be absent. Its three flags apply only
                                        // when pmsInterface is Y, and each of them only when its
                                        // own key is present.
                                        if (requestJson.getJSONObject("data").getJSONObject("dealsdata").has("pmsPermission"))
                                        {
                                            JSONObject pmsJson = requestJson.getJSONObject("data")
                                                    .getJSONObject("dealsdata").getJSONObject("pmsPermission");

                                            if(pmsJson.getString("pmsInterface").equals("Y"))
                                            {
                                                if(pmsJson.has("AllowInv"))
                                                {
                                                    if(pmsJson.getString("AllowInv").equals("N"))
                                                    {
                                                        adapter.allowPmsInv = false;
                                                    }
                                                }
                                                if(pmsJson.has("AllowRate"))
                                                {
                                                    if(pmsJson.getString("AllowRate").equals("N"))
                                                    {
                                                        adapter.allowPmsRate = false;
                                                    }
                                                }
                                                if(pmsJson.has("allow_restriction"))
                                                {
                                                    if(pmsJson.getString("allow_restriction").equals("N"))
                                                    {
                                                        adapter.allowPmsRestriction = false;
                                                    }
                                                }
                                            }
                                        }

                                        // Hands the adapter this activity as saveCallback;
                                        // saveAvailability expects edited rows of the form
                                        // date|field|value|limit.
                                        adapter.saveCallback = MngRoomUpdSing.this;

                                        // binding recycler view to adapte
                                        LinearLayoutManager layoutManager = new LinearLayoutManager(MngRoomUpdSing.this, LinearLayoutManager.VERTICAL, false);

                                        recyclerView.setLayoutManager(layoutManager);
                                        recyclerView.setAdapter(adapter);
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                        else
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // handleSessionError returning true means the message was
                                        // already dealt with, so the generic alert is skipped.
                                        if(!utils.handleSessionError(requestJson.getString("message"), getApplicationContext()))
                                        {
                                            utils.showDialog(MngRoomUpdSing.this,

                                                    requestJson.getString("message"), "Oops...");
                                        }

                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    // Runs on the worker thread once the branches have only posted their UI work,
                    // so the dialog can close before the list or the alert appears.
                    progressDialog.dismiss();
                }
            }
        });
        thread.start();
    }

    /**
     * Checks every row first and sends nothing if any row breaks its limit, then posts all rows in
     * one request on a worker thread. It shows dialogs directly, which needs the UI thread.
     */
    public void saveAvailability(final ArrayList<String> rows)
    {
        try
        {
            //Check for maximum rooms available
            for (int i = 0; i < rows.size(); i++)
            {
                // split takes a regular expression, so the pipe sits in a character class to match
                // literally; a checked field whose row has no fourth part throws into the catch
                // below.
                String[] rowValue = rows.get(i).split("[|]");

                // Each row has the form date|field|value|limit; the value is compared against the
                // limit before any request is sent. For avail and dripfeed the value must not
                // exceed the limit, for BEDiscount and rate it must not fall below it; e.g.
                // "2024-01-05|avail|12|10.0" stops the save.
                switch (rowValue[1])
                {
                    // Fields not named in these cases, such as minStay or stopSell, pass without a
                    // check and need no limit part.
                    case "avail":
                        // The value must parse as an integer, while the limit may be a decimal.
                        // For example, a value of 10 passes a limit of 10.0, and the message
                        // prints the limit as 10 after the long cast.
                        if (Integer.parseInt(rowValue[2]) > Double.parseDouble(rowValue[3]))
                        {
                            utils.showDialog(MngRoomUpdSing.this, "More than " + (long) Double.parseDouble(rowValue[3]) + " rooms are not allowed for " + roomName, "Oops...");
                            return;
                        }
                        break;
                    // BEDiscount and rate share the same minimum check and the same message.
                    case "BEDiscount":
                        if (Integer.parseInt(rowValue[2]) < Double.parseDouble(rowValue[3]))
                        {
                            utils.showDialog(MngRoomUpdSing.this, "Minimum allowed Rate is " + (long) Double.parseDouble(rowValue[3]), "Oops...");
                            return;
                        }
                        break;
                    case "rate":
                        if (Integer.parseInt(rowValue[2]) < Double.parseDouble(rowValue[3]))
                        {
                            utils.showDialog(MngRoomUpdSing.this, "Minimum allowed Rate is " + (long) Double.parseDouble(rowValue[3]), "Oops...");
                            return;
                        }
                        break;
                    case "dripfeed":
                        if (Integer.parseInt(rowValue[2]) > Double.parseDouble(rowValue[3]))
                        {
                            utils.showDialog(MngRoomUpdSing.this, "More than " + (long) Double.parseDouble(rowValue[3]) + " rooms are not allowed for " + roomName, "Oops...");
                            return;
                        }
                        break;
                }
            }
        }
        catch (Exception ex)
        {
            // Any parse or split failure ends the activity without sending anything.
            utils.showDialog(MngRoomUpdSing.this, "Error while updating chages.", "Oops...");
            // Unregisters the home-key watcher before finish(), as every other finish() in this
            // class does.
            homeKeyWatcher.unregister();
            finish();
            Log.e("MisalinMaxError", ex.getMessage());
            return;
        }

        final ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable
                (Color.TRANSPARENT));

        progressDialog.show();
        progressDialog.setContentView(R.layout.customprogress);

        ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    requestJson = new JSONObject();
                    JSONObject requestJsonData = new JSONObject();
                    JSONObject roomDateJson = new JSONObject();
                    JSONObject roomInfoData = new JSONObject();

                    // tempDate holds the date being collected, and tempName, a hand-built field
                    // list, only tells whether the current date has any field yet.
                    String tempDate = "",tempName = "";

                    // Rows are grouped into data.<roomId>.<date>.<field> = value, which needs rows
                    // of the same date to come next to each other: a date that shows up again
                    // later starts a new object that replaces the earlier one under the same key.
                    for (int i = 0; i < rows.size(); i++)
                    {
                        //Split row into date, field and value
                        String[] rowValue = rows.get(i).split("[|]");

                        //If date different, then 
                        if (!tempDate.equals(rowValue[0]))
                        {
                            // If not first record, add to Object
                            if (!tempDate.equals(""))
                            {
                                // Closes the previous date's object when the date changes; the
                                // empty tempDate check keeps the first row from adding a blank
                                // key.
                                requestJsonData.put(tempDate, roomDateJson);
                            }
                            tempDate = rowValue[0];
                            tempName ="";
                            roomDateJson = new JSONObject();


                        }

                        if (!tempName.equals(""))
                        {
                            tempName += ",";
                        }
                        tempName += "\"" + rowValue[1] + "\":" + "\"" + rowValue[2].trim() + "\"";

                        // Values are trimmed and sent as strings; for example, rows
                        // 2024-01-05|avail|5|10 and 2024-01-05|rate|1500|1000 become
                        // {"2024-01-05":{"avail":"5","rate":"1500"}}.
                        roomDateJson.put(rowValue[1],rowValue[2].trim());

                    }

                    // Adds the last date, since no later date change closes it. With no rows
                    // nothing is added, and data holds an empty object for the room.
                    if (!tempName.equals(""))
                    {
                        requestJsonData.put(tempDate, roomDateJson);
                    }

                    requestJson.put("propertyId",utils.getPreference(getApplicationContext(), "SinglePropID", ""));
                    requestJson.put("token",utils.getPreference(getApplicationContext(), "TokenNo", ""));
                    if(utils.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true"))
                    {
                        requestJson.put("groupId",utils.getPreference(getApplicationContext(), "GroupPropID", ""));
                    }
                    if(!utils.getPreference(getApplicationContext(),"UserID","").equals(""))
                    {
                        requestJson.put("userId",utils.getPreference(getApplicationContext(),"UserID",""));
                    }

                    // The room id is both the key inside data and a field of its own in the
                    // request.
                    roomInfoData.put(roomId, requestJsonData);
                    requestJson.put("data", roomInfoData);
                    requestJson.put("roomId",roomId);
                    requestJson.put("deviceType", "ANDROID");

                    requestJson.put("action", "updateavailablity");

                    responseText = utils.postRequest(requestJson.toString());

                    // Unlike loading, this checks the status inside the UI runnable, which reads
                    // requestJson there.
                    if (!responseText.equals(""))
                    {
                        requestJson = new JSONObject(responseText);
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    if(!requestJson.getString("status").equals("false"))
                                    {
                                        // On success it stores isUpdated as true and shows the
                                        // server's message, then closes the screen. On failure the
                                        // screen stays open with the session check or an alert.
                                        utils.setPreference(getApplicationContext(), "isUpdated", "true");
                                        Toast.makeText(getApplicationContext(), requestJson.getString("message"), Toast.LENGTH_LONG).show();
                                        homeKeyWatcher.unregister();
                                        finish();
                                    }
                                    else
                                    {
                                        if(!utils.handleSessionError(requestJson.getString("message"), getApplicationContext()))
                                        {
                                            utils.showDialog(MngRoomUpdSing.this,

                                                    requestJson.getString("message"), "Oops...");
                                        }

                                    }
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                    else
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    utils.showDialog(MngRoomUpdSing.this,

                                            getResources().getString(R.string.serverError), "Oops...");
                                }
                                catch (Exception ex)
                                {
                                    Log.e("MisalinMaxError", ex.getMessage());
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }

                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    // Runs on the worker thread even if the request or the parse threw, so the
                    // blocking dialog does not stay up.
                    progressDialog.dismiss();
                }
            }
        });
        thread.start();
    }

    /**
     * Replaces the default back handling so that the home-key watcher is unregistered before
     * finishing; super is not called.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            homeKeyWatcher.unregister();
            finish();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mng_room_upd_single);

        //Lock portrait mode for phones
        if (!getResources().getBoolean(R.bool.isTablet))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        //Find elements
        updateLayout =(LinearLayout) findViewById(R.id.layoutSgUpd);
        fromLayout = (LinearLayout) findViewById(R.id.layoutMngUpSFrom);
        toLayout = (LinearLayout) findViewById(R.id.layoutMngUpSTo);
        fromLabel = (TextView) findViewById(R.id.lblMngUpSFrom);
        toLabel = (TextView) findViewById(R.id.lblMngUpSTo);
        roomTypeLabel =(TextView)findViewById(R.id.lblMngUpSRoomType);
        roomTypeSpinner =(Spinner)findViewById(R.id.cmbMngUpSRoomType);
        backButton = (Button) findViewById(R.id.btnMngUpSBack);
        recyclerView = (RecyclerView) findViewById(R.id.recViewSgUpdate);

        try
        {
            // The parser must exist before the intent dates are parsed below, and onDateSet uses
            // it again for picked dates.
            dateParser = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
            utils =new WebServiceHelper();

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        //Get all parameters from bundle
        Intent i = getIntent();

        // RoomFromDate and RoomToDate are expected as yyyy-MM-dd. A missing or differently
        // formatted date throws into the catch, so no dates are shown and nothing is loaded.
        if(i != null)
        {
            roomId= i.getStringExtra("RoomId");
            roomName= i.getStringExtra("RoomName");
            isLinkedRoom = i.getBooleanExtra("isLinkedRoom", false);
            roomTypeLabel.setText(roomName);

            try
            {
                fromDate = dateParser.parse(i.getStringExtra("RoomFromDate"));
                toDate = dateParser.parse(i.getStringExtra("RoomToDate"));

                formatDates();
                fromLabel.setText(fromDateText);
                toLabel.setText(toDateText);
                // Makes the same single-day test as onDateSet, once here before the first load.
                if(checkInText.equals(checkOutText))
                {
                    isSingleDay = true;
                }
                loadAvailability();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        //Add listener on back button
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                homeKeyWatcher.unregister();
                finish();
            }
        });

        // A tap on the screen background hides the soft keyboard.
        updateLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                utils.hideKeyboard(MngRoomUpdSing.this);
            }
        });

        //Add lister on FROM layout
        fromLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Seeds the picker fields with today for onCreateDialog, and sets isFromPicking
                // before showDialog so that onDateSet changes the From date.
                final Calendar c = Calendar.getInstance();
                pickedYear = c.get(Calendar.YEAR);
                pickedMonth = c.get(Calendar.MONTH);
                pickedDay = c.get(Calendar.DAY_OF_MONTH);

                isFromPicking = true;
                utils.hideKeyboard(MngRoomUpdSing.this);
                showDialog(1);
            }
        });

        //Add lister on TO layout
        toLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final Calendar c = Calendar.getInstance();

                pickedYear = c.get(Calendar.YEAR);
                pickedMonth = c.get(Calendar.MONTH);
                pickedDay = c.get(Calendar.DAY_OF_MONTH);

                // false sends the pick to the To date.
                isFromPicking = false;
                utils.hideKeyboard(MngRoomUpdSing.this);
                showDialog(2);
            }
        });

        // A selection reloads with the stored roomId and dates; the selected position itself is
        // not read.
        roomTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                loadAvailability();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        recyclerView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                utils.hideKeyboard(MngRoomUpdSing.this);
            }
        });

        // The watcher is registered here, after all views and listeners are set, and unregistered
        // before each finish().
        homeKeyWatcher.setListener(new OnHomePressedListener() {
        });
        homeKeyWatcher.register();
    }

    /**
     * Calls recordHomeClick on every pause; onResume then reads the HomeClick preference to decide
     * what follows.
     */
    @Override
    protected void onPause() {
        super.onPause();
        utils.recordHomeClick(getApplicationContext(), utils);
    }

    @Override
    protected void onResume()
    {
        // When HomeClick is true, an isLoginBack of true closes this screen, and otherwise
        // LoginFourDigit is started; when HomeClick is not true, nothing happens. super.onResume
        // runs after these checks.
        if(utils.getPreference(getApplicationContext(), "HomeClick", "").equals("true"))
        {
            if(utils.getPreference(getApplicationContext(), "isLoginBack", "").equals("true"))
            {
                homeKeyWatcher.unregister();
                finish();
            }
            else
            {
                startActivity(new Intent(getApplicationContext(), LoginFourDigit.class));
            }
        }
        super.onResume();
    }
}
