/*
 * Shows one room's rates as a twelve-page month calendar in a ViewPager, with each page a GridView
 * that a RateCalendarAdapter fills from that page's entry in monthDates. The previous and next
 * arrows hand this adapter's page key to RoomPagerAdapter after a short delay. Cell taps drive a
 * two-tap range selection whose state is split between the host fragment (startCellHeld,
 * heldGridId, heldCellPosition) and this adapter (selectedGrid, selectionEnd, pagerPosition,
 * selectedCells). A finished selection opens a full-screen backdrop and a bottom bar of Book,
 * Manage and Bulk buttons, which check rate rules and then start other activities for a result.
 * Closing the bar calls resetSelection, which repaints the chosen cells and clears all selection
 * state.
 */
package com.misalin.staahmax;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class RoomCalendarPagerAdapter extends PagerAdapter  {

    /**
     * One list of date strings per page, read with the pattern yyyy-MM-dd by the Book handler. A
     * cell position on a page is used directly as an index into that page's list.
     */
    private List<ArrayList<String>> monthDates;
    private LayoutInflater inflater;
    private RoomAvailabilityFragment host;
    private RoomPagerAdapter listener;
    private GridView selectedGrid;
    /**
     * selectionEnd is the inclusive last cell of a range, and pagerPosition is the page of the
     * grid last tapped. resetSelection sets both back to 0.
     */
    private int selectionEnd = 0,linkedIndex=0,pagerPosition = 0;
    /**
     * Each row of selectedCells holds a cell's view id as a string and its content description,
     * which is parsed as a JSON rate object. The Book handler and resetSelection parse column 0
     * back into a cell position, so they rely on each cell's view id matching its position in the
     * grid. roomArray is sent whole as the "roomArr" extra.
     */
    private String[][] selectedCells,roomArray;
    /**
     * The code reads roomDetails by index: 0 is sent as RoomName, 1 is sent as RoomId and also
     * prefixes the grid id, 3 becomes the grid's content description, and 4 is compared with "0"
     * to hide Book and to set isLinkedRoom.
     */
    private String[] roomDetails;
    private JSONObject roomInfo;
    private Date startDate;
    private String rateType,pageKey;
    private ArrayList<String> pageTitles;
    private WebServiceHelper dialogHelper;
    /**
     * Unboxed in the cell handler, so a null value throws there, and the catch block then resets
     * the selection.
     */
    private Boolean authorized;

    /**
     * The integer key is kept as a string, set on both arrow buttons and later returned to the
     * listener. The inflater comes from the host's activity, so the fragment must be attached when
     * this adapter is built.
     */
    public RoomCalendarPagerAdapter(RoomAvailabilityFragment fragment,RoomPagerAdapter pageListener,JSONObject info,String rateType,Date start,List<ArrayList<String>> monthDates,Integer key,ArrayList<String> titles, Boolean authorized, String[] details,String[][] array){
        this.host = fragment;
        this.listener = pageListener;
        this.roomInfo = info;
        this.rateType = rateType;
        this.startDate = start;
        this.monthDates = monthDates;
        this.pageKey = String.valueOf(key);
        this.pageTitles = titles;
        this.roomDetails = details;
        this.roomArray = array;
        this.inflater = (LayoutInflater) host.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dialogHelper = new WebServiceHelper();
        this.authorized = authorized;
    }

    @Override
    public int getCount() {
        // The page count is fixed at 12. pageTitles and monthDates must each hold at least 12
        // entries, or get(position) will throw.
        return 12;
    }

    /**
     * instantiateItem returns the inflated layout itself as the page key, so a plain identity
     * check is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        View layout = inflater.inflate(R.layout.pagermng_row_grid, container, false);
        final GridView gridRow = layout.findViewById(R.id.gridPagerRow);
        final TextView pgTitle = layout.findViewById(R.id.lblPagerName);
        final ImageView prevBtn = layout.findViewById(R.id.btnPagerPrev), nxtBtn = layout.findViewById(R.id.btnPagerNext);
        // Both arrows carry pageKey in their content description, and the delayed click handlers
        // read it back from the clicked view.
        prevBtn.setContentDescription(pageKey);
        nxtBtn.setContentDescription(pageKey);
        // The view id is the room id string with the page position appended as two digits, then
        // parsed. For example, room "57" on page 3 gets id 5703, so two rooms never share one. The
        // cell handler compares these ids to tell grids apart, and findViewById uses them to find
        // the first grid again.
        gridRow.setId(Integer.parseInt(roomDetails[1] + String.format(Locale.US, "%02d", position)));
        gridRow.setContentDescription(roomDetails[3]);
        gridRow.setTag(String.valueOf(position));

        prevBtn.setOnClickListener(prevClickListener);
        nxtBtn.setOnClickListener(nextClickListener);
        gridRow.setOnItemClickListener(cellClickListener);
        pgTitle.setText(pageTitles.get(position));
        // The month index comes from the title text before the first hyphen, trimmed, so each page
        // title must begin with a month name that getMonthIndex accepts.
        RateCalendarAdapter rateCalendarAdapter = new RateCalendarAdapter(host.getActivity(),roomInfo,rateType,startDate,monthDates.get(position),dialogHelper.getMonthIndex(pgTitle.getText().toString().split("[-]")[0].trim()));
        gridRow.setAdapter(rateCalendarAdapter);
        // The layout was inflated with attachToRoot false, so it has to be added to the container
        // by hand before it is returned as the page key.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast assumes the root of pagermng_row_grid is a LinearLayout; a root of another type
        // would throw a ClassCastException here.
        container.removeView((LinearLayout) object);
    }

    /**
     * Plays the zoom-out animation on the arrow, then posts the page change to the main looper 800
     * ms later so the animation shows first. previousPage gets the page key read from the arrow's
     * content description.
     */
    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick( final View view) {
            try {
                Animation anim = AnimationUtils.loadAnimation(host.getActivity(), R.anim.btnzoomout);
                view.startAnimation(anim);
                new android.os.Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.previousPage(view.getContentDescription().toString());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        },
                        800);
            } catch (Exception ex) {
                Log.e("MisalinMaxError", ex.getMessage());
                ex.printStackTrace();
            }
        }
    };

    /**
     * Same flow as the previous-arrow handler, but after the 800 ms delay it calls nextPage with
     * the page key.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            try {
                Animation anim = AnimationUtils.loadAnimation(host.getActivity(), R.anim.btnzoomout);
                view.startAnimation(anim);
                new android.os.Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.nextPage(view.getContentDescription().toString());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        },
                        800);
            } catch (Exception ex) {
                Log.e("MisalinMaxError", ex.getMessage());
                ex.printStackTrace();
            }
        }
    };

    private AdapterView.OnItemClickListener cellClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int cellPosition, long l) {
            try {
                // A tap on a cell whose content description is empty does nothing, and any
                // selection already in progress stays as it was.
                if (!view.getContentDescription().equals("")) {
                    if(!authorized){
                        // Unauthorized users get a dialog, and no selection state is touched.
                        dialogHelper.showDialog(host.getActivity(), host.getResources().getString(R.string.notAuthorize), "Oops...");
                    } else {
                        // The grid's tag holds its pager position, set in instantiateItem. It
                        // picks which monthDates entry the cell indices refer to.
                        pagerPosition = Integer.parseInt(adapterView.getTag().toString());
                        // Selection is a two-tap state machine held on the host fragment.
                        // host.startCellHeld false means no start cell is held yet; true means heldGridId
                        // (grid id) and heldCellPosition (cell position) hold the first tap.
                        if (!host.startCellHeld) {
                            host.heldGridId = adapterView.getId();
                            host.heldCellPosition = cellPosition;
                            // The first tap paints the cell with the translucent highlight. The
                            // grid is kept in selectedGrid so that showBookingPopup and
                            // resetSelection can reach its cells later.
                            view.setBackgroundColor(Color.parseColor("#70687EA9"));
                            host.startCellHeld = true;
                            selectedGrid = (GridView) adapterView;
                        } else {
                            if (host.heldGridId != adapterView.getId()) {
                                // A second tap on a different grid (another room or another page)
                                // cancels the selection. The first grid is found again in the
                                // activity by its stored id. The held cell is repainted here
                                // because resetSelection only repaints selectedCells, which is
                                // still null at this point.
                                GridView firstGrid = host.getActivity().findViewById(host.heldGridId);
                                View cell = firstGrid.getChildAt(host.heldCellPosition);
                                applyStopSellColor(cell, cell.getContentDescription().toString());
                                resetSelection();
                            } else {
                                // The two one-sided checks amount to |cellPosition - heldCellPosition| <
                                // 30, in either direction. So the farthest allowed pair is 29
                                // cells apart, which is 30 cells counted inclusively.
                                if ((cellPosition - host.heldCellPosition < 30) && (host.heldCellPosition - cellPosition < 30)) {
                                    selectionEnd = cellPosition;
                                    // Tapping the same cell twice makes a single-day selection.
                                    // host.startCellHeld is left true on this path; the popup's dismiss
                                    // listener clears it through resetSelection.
                                    if (host.heldCellPosition == selectionEnd) {
                                        // A single-day selection has one row, built from the cell
                                        // at the held position.
                                        selectedCells = new String[1][2];
                                        View cell = adapterView.getChildAt(host.heldCellPosition);
                                        cell.setBackgroundColor(Color.parseColor("#70687EA9"));
                                        selectedCells[0][0] = String.valueOf(cell.getId());
                                        selectedCells[0][1] = cell.getContentDescription().toString();
                                        showBookingPopup(view, true);
                                    } else {
                                        // If the second tap lands before the first, the two ends
                                        // are swapped. After this, host.heldCellPosition is the start and
                                        // selectionEnd is the end of the range.
                                        if (selectionEnd < host.heldCellPosition) {
                                            selectionEnd = host.heldCellPosition;
                                            host.heldCellPosition = cellPosition;
                                        }
                                        // Both ends are inclusive, so picking cell 3 and then cell
                                        // 7 gives 7 - 3 + 1 = 5 rows. The swap just above
                                        // guarantees heldCellPosition <= selectionEnd here, so the size
                                        // is never zero or negative.
                                        selectedCells = new String[selectionEnd - host.heldCellPosition + 1][2];
                                        //Select Range of Cells
                                        for (int i = host.heldCellPosition, c = 0; i <= selectionEnd; i++) {
                                            // getChildAt returns a visible child, so this loop
                                            // assumes every cell in the range is on screen as a
                                            // child at its own position.
                                            View cell = adapterView.getChildAt(i);
                                            cell.setBackgroundColor(Color.parseColor("#70687EA9"));
                                            selectedCells[c][0] = String.valueOf(cell.getId());
                                            selectedCells[c][1] = cell.getContentDescription().toString();
                                            c += 1;
                                        }
                                        // The flag is cleared before the popup opens, so a later
                                        // tap on any grid starts a new selection.
                                        host.startCellHeld = false;
                                        showBookingPopup(view, false);
                                    }
                                } else {
                                    // A range of 30 or more cells is rejected: a toast is shown,
                                    // the held cell is repainted, and all selection state is
                                    // cleared.
                                    Toast.makeText(host.getActivity(), "You can't select more than 30 days", Toast.LENGTH_SHORT).show();
                                    View cell = adapterView.getChildAt(host.heldCellPosition);
                                    applyStopSellColor(cell, cell.getContentDescription().toString());
                                    resetSelection();
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("MisalinMaxError", ex.getMessage());
                ex.printStackTrace();
                // Any failure in the handler, such as a missing grid or cell, clears the
                // selection, so a half-finished tap sequence is not left behind.
                resetSelection();
            }
        }
    };

    /**
     * Opens two popups over the window root: a full-screen backdrop inflated from
     * popup_background, and the bottom button bar. singleSelection comes from the cell handler and
     * decides whether Bulk is shown and how the end dates are worked out.
     */
    private void showBookingPopup(View anchorView,final Boolean singleSelection) {
        try {
            //Window iPopup Background
            LayoutInflater backgroundInflater = (LayoutInflater) host.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View backgroundView = backgroundInflater.inflate(R.layout.popup_background, null);
            final PopupWindow popup = new PopupWindow(backgroundView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popup.setOutsideTouchable(true);
            popup.showAtLocation(anchorView.getRootView(), Gravity.CENTER, 0, 0);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    popup.dismiss();
                }
            });

            //Window Bottom Buttons
            LayoutInflater layoutInflater = (LayoutInflater) host.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = layoutInflater.inflate(R.layout.mng_room_bottom_buttons, null);

            final Button book = (Button) customView.findViewById(R.id.btnMngRoomBottomBook), manage = (Button) customView.findViewById(R.id.btnMngRoomBottomManage),
                    bulkUpd = (Button) customView.findViewById(R.id.btnMngRoomBottomBulk);
            linkedIndex = 0;
            for(int y=0;y<roomArray.length;y++){
                if(roomArray[y][1].equals(String.valueOf(selectedGrid.getId()))){
                    linkedIndex = y;
                    break;
                }
            }
            // Any roomDetails[4] other than "0" hides the Book button. The same test sets
            // isLinkedRoom to true in the Manage and Bulk handlers.
            if(!roomDetails[4].equals("0")){
                book.setVisibility(View.GONE);
            }
            if(singleSelection){
                bulkUpd.setVisibility(View.GONE);
            }
            final PopupWindow bottomWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bottomWindow.setOutsideTouchable(true);
            bottomWindow.setAnimationStyle(R.style.manageRoomPopUpBtn);
            // Giving the bar a background drawable together with setOutsideTouchable lets a tap
            // outside the bar dismiss it.
            bottomWindow.setBackgroundDrawable(new BitmapDrawable());
            bottomWindow.update();
            bottomWindow.showAtLocation(anchorView.getRootView(), Gravity.BOTTOM, 0, 0);
            // Every way the bar closes (a button press, an outside tap, or a failed rule check)
            // runs this listener. It also closes the backdrop and calls resetSelection, so the
            // highlighted cells are repainted and the selection is cleared.
            bottomWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    bottomWindow.dismiss();
                    popup.dismiss();
                    resetSelection();
                }
            });

            //Window Bottom Events
            book.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (!dialogHelper.isNetworkConnected(host.getActivity())) {
                            dialogHelper.showDialog(host.getActivity(), host.getActivity().getResources().getString(R.string.nwError), "Oops...");
                            bottomWindow.dismiss();
                        } else {
                            /*Rules Validation*/
                            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            // endDate is the date of the last selected cell. In a range, the loop
                            // below skips that cell's date, so the availability, stop-sell and
                            // stay rules apply to each night but not to the departure day. For a
                            // single day, singleSelection forces the one cell to be checked.
                            Date endDate = format.parse(monthDates.get(pagerPosition).get(selectionEnd));
                            if(selectedCells != null){
                                for(String[] selectedCell : selectedCells){
                                    Date cellDate = format.parse(monthDates.get(pagerPosition).get(Integer.parseInt(selectedCell[0])));
                                    JSONObject cellRate = new JSONObject(selectedCell[1]);
                                    SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy");
                                    String displayDate = displayFormat.format(cellDate);
                                    if((cellDate.getTime() != endDate.getTime()) || singleSelection.booleanValue()) {
                                        String avail = cellRate.getString("avail");
                                        String stopsellLimit = "0";
                                        // An "avail" value of the JSON text "null" counts as 0, so
                                        // that day fails the check below as not available.
                                        if(avail.equals("null")){
                                            avail = "0";
                                        }
                                        if(Integer.parseInt(avail) < 1){
                                            dialogHelper.showDialog(host.getActivity(), "Room not available on "+displayDate, "Oops...");
                                            resetSelection();
                                            bottomWindow.dismiss();
                                            return;
                                        } else {
                                            if(cellRate.has("stopSell")){
                                                if(cellRate.getString("stopSell").equals("Y")){
                                                    dialogHelper.showDialog(host.getActivity(), "Stop Sell on "+displayDate, "Oops...");
                                                    resetSelection();
                                                    bottomWindow.dismiss();
                                                    return;
                                                }
                                            }
                                            if(cellRate.has("stopsellLimit")){
                                                stopsellLimit = cellRate.getString("stopsellLimit");
                                                if(stopsellLimit.equals("null")){
                                                    stopsellLimit = "0";
                                                }
                                                // The day is blocked when the stop-sell limit is at
                                                // least the availability. For example, a limit of 2
                                                // blocks a day with avail 2 but lets a day with
                                                // avail 3 through. A value of "null" counts as 0,
                                                // which never blocks here because avail is at least
                                                // 1 by this point.
                                                if(Integer.parseInt(stopsellLimit)>=cellRate.getInt("avail")){
                                                    dialogHelper.showDialog(host.getActivity(), "Stop sell limit restriction on "+displayDate, "Oops...");
                                                    resetSelection();
                                                    bottomWindow.dismiss();
                                                    return;
                                                }
                                            }
                                        }
                                        String minStay = cellRate.getString("minStay");
                                        if(minStay.equals("null")){
                                            minStay = "0";
                                        }
                                        // The number of nights is the cell count minus one. For
                                        // example, cells 3 to 7 are 5 cells and 4 nights, which
                                        // fails a minStay of 5. The check is skipped for a single
                                        // day and when minStay is 0 or "null".
                                        if (((selectedCells.length - 1) < Integer.parseInt(minStay)) && (!singleSelection) && (!minStay.equals("0"))) {
                                            dialogHelper.showDialog(host.getActivity(), "Minimum Stay is "+cellRate.getString("minStay")+" on "+displayDate, "Oops...");
                                            resetSelection();
                                            bottomWindow.dismiss();
                                            return;
                                        }
                                        String maxStay = cellRate.getString("maxStay");
                                        if(maxStay.equals("null")){
                                            maxStay = "0";
                                        }
                                        // This also runs for a single day, but 0 nights never
                                        // exceeds a positive maxStay, so only ranges can fail it.
                                        // A maxStay of 0 or "null" means no limit.
                                        if (((selectedCells.length - 1) > Integer.parseInt(maxStay)) && (!maxStay.equals("0"))) {
                                            dialogHelper.showDialog(host.getActivity(), "Maximum Stay is "+cellRate.getString("maxStay")+" on "+displayDate, "Oops...");
                                            resetSelection();
                                            bottomWindow.dismiss();
                                            return;
                                        }
                                    }
                                }
                                // Closed-to-arrival is checked only on the first selected cell,
                                // for both single days and ranges.
                                JSONObject cellRate = new JSONObject(selectedCells[0][1]);
                                Date cellDate = format.parse(monthDates.get(pagerPosition).get(Integer.parseInt(selectedCells[0][0])));
                                SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy");
                                String displayDate = displayFormat.format(cellDate);
                                if(cellRate.getString("closeForArrival").equals("Y")){
                                    dialogHelper.showDialog(host.getActivity(), "CTA on "+displayDate, "Oops...");
                                    resetSelection();
                                    bottomWindow.dismiss();
                                    return;
                                }
                                // Closed-to-departure is checked only on the last selected cell,
                                // and only for ranges.
                                cellRate = new JSONObject(selectedCells[selectedCells.length-1][1]);
                                cellDate = format.parse(monthDates.get(pagerPosition).get(Integer.parseInt(selectedCells[selectedCells.length-1][0])));
                                displayDate = displayFormat.format(cellDate);
                                if(cellRate.getString("closeForDeparture").equals("Y") && !singleSelection){
                                    dialogHelper.showDialog(host.getActivity(), "CTD on "+displayDate, "Oops...");
                                    resetSelection();
                                    bottomWindow.dismiss();
                                    return;
                                }
                            }
                            /*End Rules Validation*/
                            Intent iNewBooking = new Intent(host.getActivity(), NewBookingStep1.class);
                            iNewBooking.putExtra("RoomId", roomDetails[1]);
                            iNewBooking.putExtra("RoomName", roomDetails[0]);
                            // heldCellPosition is the start of the range here, because the cell
                            // handler swaps the two ends when the second tap comes first.
                            iNewBooking.putExtra("RoomFromDate", monthDates.get(pagerPosition).get(host.heldCellPosition));
                            if (singleSelection){
                                // A single-day booking runs to the next calendar day. The Calendar
                                // add moves into the next month when needed, and the result is
                                // written back as yyyy-MM-dd.
                                Date fromDate = format.parse(monthDates.get(pagerPosition).get(host.heldCellPosition));
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(fromDate);
                                calendar.add(Calendar.DAY_OF_MONTH, 1);
                                iNewBooking.putExtra("RoomToDate", format.format(calendar.getTime()));
                            } else
                                iNewBooking.putExtra("RoomToDate", monthDates.get(pagerPosition).get(selectionEnd));
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("roomArr", roomArray);
                            iNewBooking.putExtras(bundle);
                            // Request code 5 is used for a booking, while the Manage and Bulk
                            // handlers use 1.
                            host.startActivityForResult(iNewBooking, 5);
                            host.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            bottomWindow.dismiss();
                        }
                    } catch (Exception ex) {
                        // A parse or JSON failure on any cell clears the selection and closes the
                        // bar instead of starting the booking.
                        Log.e("MisalinMaxError", ex.getMessage());
                        ex.printStackTrace();
                        resetSelection();
                        bottomWindow.dismiss();
                    }
                }
            });

            // Starts MngRoomUpdSing for the selected dates. For a single day the to-date equals
            // the from-date, unlike Book, which moves on one day. The bar closes even when the
            // network check fails, and its dismiss listener then clears the selection.
            manage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!dialogHelper.isNetworkConnected(host.getActivity())) {
                        dialogHelper.showDialog(host.getActivity(), host.getActivity().getResources().getString(R.string.nwError), "Oops...");
                    } else {
                        Intent iMngRoomUpdSing = new Intent(host.getActivity(), MngRoomUpdSing.class);
                        iMngRoomUpdSing.putExtra("RoomId", roomDetails[1]);
                        iMngRoomUpdSing.putExtra("RoomName", roomDetails[0]);
                        if(!roomDetails[4].equals("0")) {
                            iMngRoomUpdSing.putExtra("isLinkedRoom", true);
                        } else {
                            iMngRoomUpdSing.putExtra("isLinkedRoom", false);
                        }
                        iMngRoomUpdSing.putExtra("RoomFromDate", monthDates.get(pagerPosition).get(host.heldCellPosition));
                        if(singleSelection)
                            iMngRoomUpdSing.putExtra("RoomToDate", monthDates.get(pagerPosition).get(host.heldCellPosition));
                        else
                            iMngRoomUpdSing.putExtra("RoomToDate", monthDates.get(pagerPosition).get(selectionEnd));
                        host.startActivityForResult(iMngRoomUpdSing, 1);
                        host.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    bottomWindow.dismiss();
                }
            });

            // Bulk is shown only for ranges, so it always sends the start and end cells of the
            // range. Like Book, it also sends roomArray as the "roomArr" extra.
            bulkUpd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!dialogHelper.isNetworkConnected(host.getActivity())) {
                        dialogHelper.showDialog(host.getActivity(), host.getActivity().getResources().getString(R.string.nwError), "Oops...");
                    } else {
                        Intent iMngRoomUpdBulk = new Intent(host.getActivity(), MngRoomUpdBulk.class);
                        iMngRoomUpdBulk.putExtra("RoomId", roomDetails[1]);
                        iMngRoomUpdBulk.putExtra("RoomName", roomDetails[0]);
                        if(!roomDetails[4].equals("0")) {
                            iMngRoomUpdBulk.putExtra("isLinkedRoom", true);
                        } else {
                            iMngRoomUpdBulk.putExtra("isLinkedRoom", false);
                        }
                        iMngRoomUpdBulk.putExtra("RoomFromDate", monthDates.get(pagerPosition).get(host.heldCellPosition));
                        iMngRoomUpdBulk.putExtra("RoomToDate", monthDates.get(pagerPosition).get(selectionEnd));
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("roomArr", roomArray);
                        iMngRoomUpdBulk.putExtras(bundle);
                        host.startActivityForResult(iMngRoomUpdBulk, 1);
                        host.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    bottomWindow.dismiss();
                }
            });
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Sets the cell's resting colour after a selection ends. White is set first, so if the JSON
     * cannot be parsed the cell stays white. When stopSell is "Y", the stopSell colour replaces
     * it.
     */
    private void applyStopSellColor(View cell, String cellDetails){
        try {
            cell.setBackgroundColor(Color.WHITE);
            JSONObject cellRate = new JSONObject(cellDetails);
            if(cellRate.has("stopSell")){
                if(cellRate.getString("stopSell").equals("Y")){
                    cell.setBackgroundColor(host.getResources().getColor(R.color.stopSell));
                }
            }
        }catch(Exception ex){
            Log.e("MisalinMaxError", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Clears the selection state held on the host and in this adapter, then repaints each selected
     * cell in selectedGrid, finding it by the position parsed from column 0. When a failed Book
     * rule calls this and then dismisses the bar, the dismiss listener calls it again;
     * selectedCells is null by then, so the second call only sets the fields to zero again.
     */
    private void resetSelection(){
        try {
            host.startCellHeld = false;
            host.heldCellPosition = 0;
            selectionEnd = 0;
            host.heldGridId = 0;
            pagerPosition = 0;
            if(selectedCells != null){
                for(String[] selectedCell : selectedCells){
                    View cell = selectedGrid.getChildAt(Integer.parseInt(selectedCell[0]));
                    applyStopSellColor(cell, cell.getContentDescription().toString());
                }
            }
            selectedCells = null;
            selectedGrid = null;
        }catch(Exception ex){
            Log.e("MisalinMaxError", ex.getMessage());
            ex.printStackTrace();
            // selectedCells is cleared even when repainting fails, so a later reset does not try
            // the same cells again.
            selectedCells = null;
        }
    }
}
