/*
 * Backs a list in which each row pairs a room type label with a horizontally paged month calendar
 * of that room's availability. The constructor pulls the rooms array and an edit permission out of
 * the server JSON and builds the label list used by the room-type picker dialog. getView binds
 * each row to a new RoomCalendarPagerAdapter, gives its pager an id derived from the row position,
 * and jumps it to the host fragment's monthIndex. Swiping a pager or picking a room type writes
 * shared host fields such as monthIndex, overrideStartDate and selectedRoomId, then calls
 * host.loadAvailability to refresh the data.
 */
package com.misalin.staahmax;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List adapter that needs a RoomAvailabilityFragment host for its activity, resources, shared
 * selection state and reload calls.
 */
public class RoomPagerAdapter extends BaseAdapter {
    /**
     * Passed unchanged to every RoomCalendarPagerAdapter built in getView.
     */
    String selectedType;
    /**
     * Only read in getView, which sets it back to false whenever it is true.
     */
    Boolean hasPendingPage = false;
    /**
     * Each row uses index 0 as the display name and index 1 as an id that is looked up as a key in
     * the room objects. Index 4 is compared with "0" to decide both picker listing and link icon
     * visibility.
     */
    private String[][] roomTypes;
    /**
     * Position within roomTypeLabels, not within roomTypes, of the room type highlighted in the
     * picker.
     */
    private int selectedIndex = 0;
    private int rowHeightPx;
    /**
     * Names of only those roomTypes whose index 4 equals "0", kept in roomTypes order.
     */
    private List<String> roomTypeLabels;
    private ArrayList<String> monthLabels;
    /**
     * One list of date strings per month page; the first string of a page's list becomes the
     * host's override start date.
     */
    private List<ArrayList<String>> dayLists;
    private Date propertyDate;
    JSONArray roomsJson;
    private RoomAvailabilityFragment host;
    private Boolean editAllowed=true;
    /**
     * currentPage is the last page selected; settledPage is the last page that actually triggered
     * a reload. Together they debounce fast swipes.
     */
    private int currentPage=0,settledPage=0;
    /**
     * Replaced on every row bind, so it only ever refers to the most recently bound row's calendar
     * adapter.
     */
    private RoomCalendarPagerAdapter dayPagerAdapter;
    public RoomPagerAdapter(RoomAvailabilityFragment frag, String[][] roomType, JSONObject rooms, Date startDate, String selectedType,
                            List<ArrayList<String>> dateLst, ArrayList<String> monthLabels)
    {
        try {
            host = frag;
            roomTypes = roomType;
            // Throws when "data" or "rooms" is absent; the catch below then leaves the remaining
            // fields unset.
            roomsJson = rooms.getJSONObject("data").getJSONArray("rooms");
            propertyDate = startDate;
            this.selectedType = selectedType;
            dayLists = dateLst;
            this.monthLabels = monthLabels;
            // Editing is switched off only when isEditAllowed is exactly "N"; a missing
            // permissions block or any other value keeps it on.
            if(rooms.getJSONObject("data").has("PermissionsForUser")) {
                if(rooms.getJSONObject("data").getJSONObject("PermissionsForUser").getString("isEditAllowed").equals("N")) {
                    editAllowed = false;
                }
            }
            roomTypeLabels = new ArrayList<String>();
            // indx counts only listed entries, so selectedIndex lines up with roomTypeLabels.
            // Example: with index-4 values "0", "1", "0" and the selected id on the third entry,
            // selectedIndex becomes 1.
            int indx = 0;
            for (String[] rType : roomTypes) {
                if (rType[4].equals("0")) {
                    if (host.selectedRoomId.equals(rType[1])) {
                        selectedIndex = indx;
                    }
                    indx++;
                    roomTypeLabels.add(rType[0]);
                }
            }
            // Fixed pager height of 386 dp rounded to pixels; at density 2.0 that is (int) 772.5 =
            // 772 px.
            rowHeightPx=(int) (386 * host.getResources().getDisplayMetrics().density + 0.5f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Rebuilds the picker table from scratch and keeps labels that contain the search text,
     * ignoring case. Each row's content description holds the label's index in the full list, so
     * filtered rows still map back. Example: labels Deluxe, Suite, Twin with search "T" give rows
     * tagged "1" and "2".
     */
    private void populateRoomList(TableLayout tl, String search, List<String> roomList, View.OnClickListener onRoomClick){
        try {
            tl.removeAllViews();
            // A null query is treated like an empty one, which lists every label.
            search=(search==null?"":search);
            float scale = host.getActivity().getResources().getDisplayMetrics().density;
            for(int i=0;i<roomList.size();i++) {
                if (search.equals("") || roomList.get(i).toLowerCase().contains(search.toLowerCase())) {
                    TableRow tr = new TableRow(host.getActivity());
                    tr.setOnClickListener(onRoomClick);
                    tr.setContentDescription(String.valueOf(i));//position
                    tl.addView(tr);
                    LinearLayout rowLayout = new LinearLayout(host.getActivity());
                    TableRow.LayoutParams rowLayoutParam = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    rowLayout.setPadding(0, 0, 0, 0);
                    rowLayout.setOrientation(LinearLayout.VERTICAL);
                    // The highlight compares the unfiltered index, so the selected type stays
                    // marked while a search is active.
                    if(selectedIndex==i) {
                        rowLayout.setBackgroundColor(Color.parseColor("#705575AD"));
                    }
                    rowLayout.setLayoutParams(rowLayoutParam);
                    tr.addView(rowLayout);
                    TextView roomText = new TextView(host.getActivity());
                    roomText.setText(roomTypeLabels.get(i));
                    roomText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT));
                    // Padding is 20 dp and 10 dp, as the names say. At density 1.5 that
                    // is 30 px and 15 px.
                    int px20 = (int) (20 * scale + 0.5f);
                    int px10 = (int) (10 * scale + 0.5f);
                    roomText.setPadding(px20, px10, px20, px10);
                    roomText.setTextColor(Color.BLACK);
                    rowLayout.addView(roomText);
                    View hr = new View(host.getActivity());
                    TableRow.LayoutParams trhr = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                            (int) (2 * scale + 0.5f));
                    hr.setBackgroundColor(host.getResources().getColor(R.color.viewBg));
                    hr.setLayoutParams(trhr);
                    rowLayout.addView(hr);
                }
            }
        } catch(Exception ex){
            Log.e("HotelAppError",ex.getMessage());
            ex.printStackTrace();
        }
    }
    /**
     * Opens a dialog that lists the listed room types; tapping a row switches the host to that
     * type and reloads its availability.
     */
    private View.OnClickListener roomTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                final AlertDialog.Builder roomListDialogBuilder = new AlertDialog.Builder(host.getActivity());
                View dialogLayout = host.getLayoutInflater().inflate(R.layout.item_selection, null);
                roomListDialogBuilder.setView(dialogLayout);
                final AlertDialog roomListDialog = roomListDialogBuilder.create();
                TextView roomListTitle = (TextView) dialogLayout.findViewById(R.id.roomListTitle);
                ImageView roomListClose = (ImageView) dialogLayout.findViewById(R.id.roomListClose);
                View viewRoomListSearch=dialogLayout.findViewById(R.id.viewRoomListSearch);
                final TableLayout layout = (TableLayout) dialogLayout.findViewById(R.id.tblRoomListItems);
                SearchView searchView = (SearchView) dialogLayout.findViewById(R.id.srchRoomList);
                // The search box only appears once there are ten or more room types.
                if(roomTypeLabels.size()<10){
                    viewRoomListSearch.setVisibility(View.GONE);
                    searchView.setVisibility(View.GONE);
                }
                roomListTitle.setText("Room Types");
                roomListClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        roomListDialog.dismiss();
                    }
                });
                final View.OnClickListener rowClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        roomListDialog.dismiss();
                        // Reads back the unfiltered index stored by populateRoomList, so the
                        // result is right even when the list was filtered.
                        selectedIndex= Integer.parseInt(v.getContentDescription().toString());
                        String selectedRoomName=roomTypeLabels.get(selectedIndex);
                        // The label is matched back to roomTypes by name, so when two entries
                        // share a name the first one wins.
                        for(String[] rType:roomTypes){
                            if(selectedRoomName.equals(rType[0])){
                                host.selectedRoomId = rType[1];
                                host.selectedRoomType = rType[0];
                                host.appState.selectedRoomId= rType[1];
                                host.appState.selectedRoomType= rType[0];
                                // Switching room type returns to the first month and clears any
                                // override start date before the reload.
                                host.overrideStartDate = "";
                                host.monthIndex = 0;
                                // Clears the host's grid so the old room's rows are gone before
                                // loadAvailability rebuilds them.
                                host.roomGrid.removeAllViewsInLayout();
                                host.loadAvailability(host.selectedRoomType,host.selectedRoomId );
                                break;
                            }
                        }
                    }
                };
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String text) {
                        return false;
                    }
                    @Override
                    public boolean onQueryTextChange(String text) {
                        if(text.equals("")){
                        }
                        // Each keystroke rebuilds the whole table using the new filter.
                        populateRoomList(layout,text,roomTypeLabels,rowClickListener);

                        return false;
                    }
                });
                // Initial fill, unfiltered, before the dialog is shown.
                populateRoomList(layout,"",roomTypeLabels,rowClickListener);
                roomListDialog.show();
                // Measuring with UNSPECIFIED specs gives the dialog's natural height.
                // When that exceeds the screen, the window is clamped to the grid size and
                // centred.
                roomListDialog.getWindow().getDecorView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int h=roomListDialog.getWindow().getDecorView().getMeasuredHeight();
                if(h>host.screenHeight) {
                    roomListDialog.getWindow().setLayout(host.gridWidth, host.gridHeight);
                    roomListDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                }
            } catch (Exception e) {
                Log.e("HotelAppError",e.getMessage());
                e.printStackTrace();
            }
        }
    };
    /**
     * Tapping the hint icon shows two popups: a full-screen background layer first, then a centred
     * mng_room_popup on top of it.
     */
    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                LayoutInflater  layoutInflater
                        = (LayoutInflater)host.getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.popup_background, null);
                // Full-screen layer behind the content popup; it is shown first so the content
                // popup sits above it.
                final PopupWindow pw = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                pw.setOutsideTouchable(true);
                pw.showAtLocation(v.getRootView(), Gravity.CENTER, 0, 0);
                pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        pw.dismiss();
                    }
                });
                LayoutInflater inflater = (LayoutInflater) host.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                popupView = inflater.inflate(R.layout.mng_room_popup, null);

                // Content popup sized to its layout and centred on the same root view.
                final PopupWindow popupWindow = new PopupWindow(
                        popupView,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.showAtLocation(v.getRootView(), Gravity.CENTER, 0, 0);
                // Dismissing the popup also dismisses the background overlay
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popupWindow.dismiss();
                        pw.dismiss();
                    }
                });
            } catch (Exception e) {
                Log.e("HotelAppError",e.getMessage());
                e.printStackTrace();
            }
        }
    };
    /**
     * Pager ids are passed as decimal strings, such as "20003" for row 3. Stops at page index 12;
     * a bad id or a missing view throws inside the try and is only printed.
     */
    public void nextPage(String pager) {
        try {
            ViewPager vp = (ViewPager) host.getActivity().findViewById(Integer.parseInt(pager));
            // Index 12 is treated as the last page, so there is no move past it.
            if(vp.getCurrentItem()== 12){
                return;
            }
            vp.setCurrentItem(vp.getCurrentItem() + 1, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void previousPage(String pager) {
        try {
            ViewPager vp = (ViewPager) host.getActivity().findViewById(Integer.parseInt(pager));
            // Already on the first page, so there is nothing earlier to show.
            if(vp.getCurrentItem()==0){
                return;
            }
            vp.setCurrentItem(vp.getCurrentItem() - 1, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public int getCount() {
        // Row count follows the length of the rooms JSON array, not the length of roomTypes.
        return roomsJson.length();
    }

    @Override
    public Object getItem(int position) {
        return roomTypes[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }


    /**
     * Shared by every row's pager. It records the chosen month on the host and reloads once the
     * user stops swiping.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(final int position) {
            try {
                host.monthIndex = position;
                // Month 0 clears the override. Any other month uses the first date string of that
                // month's list.
                host.overrideStartDate = ((host.monthIndex == 0) ? "" : dayLists.get(host.monthIndex).get(0));
                Handler handler = new Handler();
                // reload only if the page is still the selected one after the delay
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (currentPage == position) {
                            if (settledPage != currentPage) {
                                settledPage = currentPage;
                                host.loadAvailability(host.selectedRoomType, host.selectedRoomId);
                                // Rebinding all rows makes every other row's pager jump to the new
                                // host.monthIndex as well.
                                notifyDataSetChanged();
                            }
                        }
                    }
                }, 800);
                // Written after posting but before the 800 ms delay runs, so the runnable sees the
                // newest page. Example: selecting 1 and then 2 within 800 ms makes the first
                // runnable skip, and the second reloads once, setting settledPage to 2.
                currentPage = position;
            } catch (Exception e) {
                Log.e("HotelAppError",e.getMessage());
                e.printStackTrace();
            }
        }
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2){}
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };
    /**
     * Rows are recycled through RoomRowHolder. The listeners for the hint and the row are set only
     * when a view is first inflated; the pager id follows the row being bound.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RoomRowHolder rowHolder = null;
        // First use of a row view: look up its children once and attach the shared click
        // listeners. A recycled view reuses these through its tag.
        if (convertView == null) {
            rowHolder = new RoomRowHolder();
            convertView = LayoutInflater.from(host.getActivity())
                    .inflate(R.layout.pagermng_row, parent, false);
            rowHolder.linkIcon = (ImageView) convertView.findViewById(R.id.imgMngRoomLink);
            rowHolder.rowLayout = (LinearLayout) convertView.findViewById(R.id.layoutMngRoomLink);
            rowHolder.typeLabel = (TextView) convertView.findViewById(R.id.lblMngRoomRowType);
            rowHolder.hintIcon = (ImageView) convertView.findViewById(R.id.imgMngRoomHint);
            rowHolder.daysPager = (ViewPager) convertView.findViewById(R.id.pagerRoomDays);
            rowHolder.hintIcon.setOnClickListener(popupClickListener);
            rowHolder.rowLayout.setOnClickListener(roomTypeClickListener);
            convertView.setTag(rowHolder);
        } else {
            rowHolder = (RoomRowHolder) convertView.getTag();
        }
        // pager ids are the row position offset by 20000
        rowHolder.daysPager.setId(position + 20000);
        try {
            // Rendering a row resets the host's cell and row counters and its startCellHeld flag.
            host.cellCounter=0;
            host.rowCounter=0;
            host.startCellHeld=false;
            // Binding any row clears a pending-page flag left set elsewhere.
            if(hasPendingPage){
                hasPendingPage=false;
            }
            // Every row's pager gets the same fixed height computed in the constructor.
            rowHolder.daysPager.getLayoutParams().height = rowHeightPx;
            Boolean hasData=false;
            // Scans the room objects from this position onward and takes the first one that has a
            // key equal to some room type id, checking types in roomTypes order. If nothing
            // matches, the row keeps whatever its view last showed.
            for (int k = position; k < roomsJson.length(); k++) {
                for (String[] roomType : roomTypes) {
                    if (roomsJson.getJSONObject(k).has(roomType[1])) {
                        rowHolder.typeLabel.setText(roomType[0]);
                        rowHolder.rowLayout.setContentDescription(String.valueOf(position));
                        // The link icon appears only for types not listed in the picker, meaning
                        // those whose index 4 is not "0".
                        if(roomType[4].equals("0")) {
                            rowHolder.linkIcon.setVisibility(View.GONE);
                        }else{
                            rowHolder.linkIcon.setVisibility(View.VISIBLE);
                        }
                        // A fresh calendar adapter is created on every bind and handed the pager
                        // id, so its pages can address this row's pager.
                        dayPagerAdapter=new RoomCalendarPagerAdapter(host,this,roomsJson.getJSONObject(k).getJSONObject(roomType[1]), selectedType, propertyDate, dayLists, position + 20000, monthLabels, editAllowed, roomType, roomTypes);
                        rowHolder.daysPager.setAdapter(dayPagerAdapter);
                        rowHolder.daysPager.setOnPageChangeListener(null);// to stop triggering on setCurrentItem
                        // Restores the month shared by all rows, so a recycled pager does not keep
                        // another row's page.
                        rowHolder.daysPager.setCurrentItem(host.monthIndex, false);
                        rowHolder.daysPager.setOnPageChangeListener(pageChangeListener);

                        // Breaking out of both loops binds exactly one room object per row.
                        hasData=true;
                        break;
                    }
                }
                if (hasData) {
                    break;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return convertView;

    }

    /**
     * Cached child views of one inflated row, stored in the view's tag.
     */
    private static class RoomRowHolder {
        ImageView linkIcon;
        LinearLayout rowLayout;
        TextView typeLabel;
        ImageView hintIcon;
        ViewPager daysPager;
    }
}
