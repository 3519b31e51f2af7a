/*
 * Lists one row per entry in the reservation JSON's "data" array. Each row has a header with the
 * room name and row number, a date-picker icon, a hint icon and a ViewPager driven by a
 * DayPagerAdapter. State is shared through fields on the host fragment. selectedRoomId and
 * selectedRoomName pick the room, currentPage keeps every row's pager on the same page, and
 * propertyDateText holds the date the picker starts from. Both the room-type dialog and the date
 * picker end by calling host.loadStayView, which reloads the view. DayPagerAdapter calls
 * advancePage and retreatPage with a pager's view id.
 */
package com.misalin.staahmax;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StayViewAdapter extends BaseAdapter{
	
	private List<String> roomNames;
	private DayPagerAdapter dayPagerAdapter;
	private JSONArray reservations;
	private StayViewFragment host;
	/**
	 * Each entry holds the name at index 0 and the id at index 1. Only entries whose index 4 is
	 * "0" are listed.
	 */
	private String[][] roomTypes;
	/**
	 * The date picker's range, from six years before the stored PropertyDate preference to two
	 * years after it, on the same month and day.
	 */
	private Date propertyDate,minDate,maxDate;
	private List<ArrayList<String>> rowData;
	private ArrayList<String> monthLabels;
	private int rowHeight;
	/**
	 * A position in roomNames, not in roomTypes, because only listed room types are counted.
	 */
	private int selectedIndex = 0;
	
	/**
	 * Any exception is logged and ends construction early, which leaves the later fields unset.
	 */
	public StayViewAdapter(StayViewFragment host,JSONObject rsrvd, String[][] roomTypes, Date propertyDate, List<ArrayList<String>> rowData, ArrayList<String> monthLabels, String roomName) {
		
		try{
			
			this.host = host; 
			this.reservations = rsrvd.getJSONArray("data");
			// An empty array gets one empty-string placeholder so the list still shows one row.
			// getView then fails to read it as JSON, logs the error, and leaves that row's pager
			// without an adapter.
			if(reservations.length()==0)
			{
				reservations = new JSONArray();
				reservations.put(0, "");
				host.helper.showDialog(host.getActivity(), "No reservation found for " + roomName, "Oops...");
			}
			this.roomTypes = roomTypes;
			this.propertyDate = propertyDate;
			this.rowData = rowData;
			this.monthLabels = monthLabels;
			
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			WebServiceHelper settings=new WebServiceHelper();
			minDate = dateFormat.parse(settings.getPreference(host.getActivity(), "PropertyDate", ""));
			minDate.setYear(minDate.getYear()-6);
			maxDate = dateFormat.parse(settings.getPreference(host.getActivity(), "PropertyDate", ""));
			maxDate.setYear(maxDate.getYear()+2);
			
			roomNames = new ArrayList<String>();
			int rowCounter = 0;
			// rowCounter counts only listed types. For example, with flags "0","1","0" and the
			// third entry selected, selectedIndex becomes 1.
			for (String[] roomType : this.roomTypes)
			{
				if(roomType[4].equals("0"))
				{
					if(host.selectedRoomId.equals(roomType[1]))
					{
						selectedIndex = rowCounter;
					}
					rowCounter++;
					roomNames.add(roomType[0]);
				}
			}
			
			Resources r = host.getResources();
			// Converts 386 dp to pixels and rounds; at density 2.0 this gives 772 + 0.5 = 772.5,
			// which is cast to 772.
			float px = 386 * (r.getDisplayMetrics().density);
			rowHeight = (int) (px + 0.5f);
			
		}catch(Exception ex){
			Log.e("HotelAppError", ex.getMessage());
			ex.printStackTrace(); 
		}
	} 
	
	/**
	 * Clears the table and adds one row for each name that contains the filter text, ignoring
	 * case; a null or empty filter keeps every name. Each row's content description is the name's
	 * index k in the full list, not its position in the filtered table, so a tap still maps to the
	 * right room.
	 */
	private void populateRoomList(TableLayout rmTypeLayout,String constraint,List<String> itemList,View.OnClickListener itemSelectListener)
	{
		try{
			rmTypeLayout.removeAllViews();
			if(constraint==null) constraint = "";
			float density = this.host.getActivity().getResources().getDisplayMetrics().density;
			for(int k=0;k<itemList.size();k++)
			{
				if(constraint.equals("") || itemList.get(k).toLowerCase().contains(constraint.toLowerCase()))
				{
					
					TableRow tr = new TableRow(this.host.getActivity());
					tr.setOnClickListener(itemSelectListener);
					tr.setContentDescription(String.valueOf(k));
			    	
			    	rmTypeLayout.addView(tr);
			    	
			    	LinearLayout innerLayout = new LinearLayout(this.host.getActivity());
			    	LayoutParams innerParams = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			    	innerLayout.setPadding(0, 0, 0, 0);
			    	innerLayout.setOrientation(LinearLayout.VERTICAL);
			    	
			    	// Tints the row of the room that is currently selected.
			    	if(selectedIndex==k)
			    	{
			    		innerLayout.setBackgroundColor(Color.parseColor("#705575AD"));
			    	}
			    	
			    	innerLayout.setLayoutParams(innerParams);
			    	tr.addView(innerLayout);
			    	
			    	TextView tv = new TextView(this.host.getActivity());
					tv.setText(roomNames.get(k));
			    	tv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			    	// Dp values are rounded to pixels, for example 10 dp at density 1.5 gives
			    	// 15.5, which is cast to 15.
			    	int dp10 = (int) (10 * density + 0.5f);
			    	tv.setPadding((int) (30 * density + 0.5f), dp10, 0, dp10);
			    	tv.setTextColor(Color.BLACK);
			    	innerLayout.addView(tv);
			    	
			    	View v = new View(this.host.getActivity());
			    	int dp2 = (int) (2 * density + 0.5f);
			    	LayoutParams dividerParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT,dp2);
			    	v.setBackgroundColor(this.host.getResources().getColor(R.color.viewBg));
			    	v.setLayoutParams(dividerParams);
			    	innerLayout.addView(v);
			    	
				}
			}
		}catch(Exception ex){ 
			Log.e("HotelAppError", ex.getMessage());
			ex.printStackTrace(); 
		}
	}
	
	/**
	 * Stores the new page on the host and rebuilds the list, so getView moves every row's pager to
	 * that same page.
	 */
	private OnPageChangeListener pageChangeListener = new OnPageChangeListener(){

		@Override
		public void onPageSelected(int position) {
			try{ 
				
				host.currentPage = position;
				notifyDataSetChanged();
				
			}catch(Exception ex){
				Log.e("HotelAppError", ex.getMessage());
				ex.printStackTrace(); 
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) { }

		@Override
		public void onPageScrollStateChanged(int arg0) { }
		
	};
	
	/**
	 * Opens a room-type dialog. The search field is hidden when there are fewer than 10 names.
	 * Choosing a room updates selectedIndex, copies the first roomTypes entry with the same name
	 * onto both host and host.app, and reloads. If two types share a name, the first one wins.
	 */
	private OnClickListener roomTypeClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			
			
			try{
				
				AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
		    	LayoutInflater inflater = host.getLayoutInflater();
		    	View dialogView = inflater.inflate(R.layout.item_selection, null);
		    	builder.setView(dialogView);
		    	
		    	final AlertDialog dialog = builder.create();
		    	
		    	TextView title = (TextView) dialogView.findViewById(R.id.roomListTitle);
			    ImageView close = (ImageView) dialogView.findViewById(R.id.roomListClose);
			    View searchView = dialogView.findViewById(R.id.viewRoomListSearch);
			    SearchView search  = (SearchView) dialogView.findViewById(R.id.srchRoomList);
			    TableLayout roomListLayout  = (TableLayout) dialogView.findViewById(R.id.tblRoomListItems);
			    
			    if(roomNames.size()<10)
			    {
			    	searchView.setVisibility(View.GONE);
			    	search.setVisibility(View.GONE);
			    }
			    
			    title.setText("Room Types");
			    close.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
			    });
			    
			    final OnClickListener roomClickListener = new OnClickListener(){

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						
						selectedIndex = Integer.parseInt(v.getContentDescription().toString());
						String selectedName = roomNames.get(selectedIndex);
						for (String[] roomType : roomTypes)
						{
							if(selectedName.equals(roomType[0]))
							{
								host.selectedRoomId =roomType[1];
								host.selectedRoomName = roomType[0];
								host.app.selectedRoomId = roomType[1];
								host.app.selectedRoomName = roomType[0];
								host.loadStayView(host.selectedRoomId,host.selectedRoomName);
								break;
							}
						}
						
					}
					
			    };
			    
			    search.setOnQueryTextListener(new SearchView.OnQueryTextListener() { 

					@Override
					public boolean onQueryTextChange(String newText) {
						populateRoomList(roomListLayout,newText,roomNames,roomClickListener);
						return false;
					}

					@Override
					public boolean onQueryTextSubmit(String query) {
						return false;
					}

			    });
			    
			    populateRoomList(roomListLayout,"",roomNames,roomClickListener);
			    
			    dialog.show();
				// Measures the dialog at its natural size with no limits. If it is taller than
				// host.screenHeight, it is shrunk to host.dialogWidth by host.maxHeight and
				// centred vertically.
				dialog.getWindow().getDecorView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			    
			    if (dialog.getWindow().getDecorView().getMeasuredHeight() > host.screenHeight)
			    {
					dialog.getWindow().setLayout(host.dialogWidth, host.maxHeight);
					dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
			    }
			    
			}catch(Exception ex){
				Log.e("HotelAppError", ex.getMessage());
				ex.printStackTrace(); 
			}
			
		
		}
		
	};
	
	/**
	 * host.propertyDateText must be in yyyy-MM-dd form. DatePickerDialog months start at 0, so one
	 * is subtracted here and added back in onDateSet. For example, picking monthOfYear 2 and day 5
	 * stores "-03-05" and passes month 3 to setMonth.
	 */
	private OnClickListener datePickerClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			
			try{
				String[] dt = host.propertyDateText.split("[-]");
				int year = Integer.parseInt(dt[0]);
				int month = Integer.parseInt(dt[1]) - 1;
				int day = Integer.parseInt(dt[2]);
				DatePickerDialog dpd = new DatePickerDialog(host.getActivity(),new DatePickerDialog.OnDateSetListener(){

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						
						host.setMonth(monthOfYear+1,year);
						host.propertyDateText = year + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth);
						host.loadStayView(host.selectedRoomId, host.selectedRoomName);
					}
					
				},year,month,day);
				
				// Limits the picker to the range worked out in the constructor.
				dpd.getDatePicker().setMinDate(minDate.getTime());
				dpd.getDatePicker().setMaxDate(maxDate.getTime());
			
				dpd.show();
				
			}catch(Exception ex){
				Log.e("HotelAppError", ex.getMessage());
				ex.printStackTrace(); 
			}
			
		}
		
	};

	/**
	 * Shows the static stay_view_popup centred over a full-screen backdrop. Closing the popup also
	 * removes the backdrop.
	 */
	private OnClickListener popupClickListener = new OnClickListener(){

		@Override
		public void onClick(final View view) {
			try{
				
				LayoutInflater inflater = (LayoutInflater) host.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View backdropView = inflater.inflate(R.layout.popup_background, null);
				final PopupWindow backdropWindow = new PopupWindow(backdropView,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				backdropWindow.setOutsideTouchable(true);
				backdropWindow.showAtLocation(view.getRootView(), Gravity.CENTER, 0, 0);
				backdropWindow.setOnDismissListener(new OnDismissListener(){

					@Override
					public void onDismiss() {
						backdropWindow.dismiss();
						
					}
					
				});
				
				LayoutInflater mInflater = (LayoutInflater) host.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View popupView = mInflater.inflate(R.layout.stay_view_popup, null);
				final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT );
				popupWindow.setOutsideTouchable(true);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.showAtLocation(view.getRootView(), Gravity.CENTER, 0, 0);
				popupWindow.setOnDismissListener(new OnDismissListener(){

					@Override
					public void onDismiss() {
						popupWindow.dismiss();
						backdropWindow.dismiss();
					}
					
				});
				
			
		}catch (Exception e) {
			Log.e("HotelAppError", e.getMessage());
			e.printStackTrace();
		}
	}};
	
	/**
	 * Finds the pager through the activity's views using the id set in getView. Nothing happens at
	 * index 12; otherwise the pager scrolls forward one page with animation.
	 */
	public void advancePage(String pagerId)
	{
		try{
			
			ViewPager pager = (ViewPager)host.getActivity().findViewById(Integer.parseInt(pagerId));
			int index = pager.getCurrentItem();
			if(index==12) return;
			pager.setCurrentItem(index + 1, true);
			
		}catch(Exception ex){
			Log.e("HotelAppError", ex.getMessage());
			ex.printStackTrace(); 
		}
	}
	
	/**
	 * Nothing happens on the first page; otherwise the pager scrolls back one page with animation.
	 */
	public void retreatPage(String pagerId)
	{
		try{
			
			ViewPager pager = (ViewPager)host.getActivity().findViewById(Integer.parseInt(pagerId));
			int index = pager.getCurrentItem();
			if(index==0) return;
			pager.setCurrentItem(index - 1, true);
			
			
		}catch(Exception ex){
			Log.e("HotelAppError", ex.getMessage());
			ex.printStackTrace(); 
		}
	}
	
	@Override
	public int getCount() {
		// Returns at least 1 after the constructor runs, because of the empty-array placeholder.
		return reservations.length();
	}

	@Override
	public Object getItem(int index) {
		return null;
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		
		// A recycled view keeps its holder and listeners from first inflation; the fields set after
		// this block, the pager id among them, are refreshed for the new index.
		ViewHolder holder = null;
		if(view == null) {
			
			holder = new ViewHolder();
			view = LayoutInflater.from(host.getActivity()).inflate(R.layout.pagerst_row, parent, false);
			holder.layout = (LinearLayout) view.findViewById(R.id.layoutStayViewLink);
			holder.label = (TextView) view.findViewById(R.id.lblStayViewRowType);
			holder.datePickerImage = (ImageView) view.findViewById(R.id.imgStayViewDatePicker);
			holder.hintImage = (ImageView) view.findViewById(R.id.imgStayViewHint);
			holder.dayPager = (ViewPager) view.findViewById(R.id.pagerRoomDays);
			
			holder.hintImage.setOnClickListener(popupClickListener);
			holder.layout.setOnClickListener(roomTypeClickListener);
			holder.datePickerImage.setOnClickListener(datePickerClickListener);
			
			view.setTag(holder);
			
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// each row's pager gets its own id so the page buttons can look it up
		holder.dayPager.setId(20000 + index);
		
		try 
		{
			// The height is set again on every bind so recycled rows also get the computed pixel
			// height.
			holder.dayPager.getLayoutParams().height = rowHeight;
			holder.label.setText(host.selectedRoomName + " - " + (index + 1));
			holder.layout.setContentDescription(String.valueOf(index));
			// A new page adapter is built on every bind. Its id, 20000 + index, matches the
			// pager's view id, for example 20003 for row 3. The field keeps only the adapter
			// created last.
			dayPagerAdapter = new DayPagerAdapter(host,this,reservations.getJSONObject(index),propertyDate, rowData, 20000 + index,monthLabels);
			holder.dayPager.setAdapter(dayPagerAdapter);
			// The listener is taken off while the saved page is restored, because onPageSelected
			// would otherwise call notifyDataSetChanged from inside getView. It is attached again
			// right after.
			holder.dayPager.setOnPageChangeListener(null);
			holder.dayPager.setCurrentItem(host.currentPage, false);
			holder.dayPager.setOnPageChangeListener(pageChangeListener);
			
		} catch (Exception e) {
			Log.e("HotelAppError", e.getMessage());
			e.printStackTrace();
		}
		
		return view;
		
	}
	
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		
		LinearLayout layout;
		TextView label;
		ImageView datePickerImage;
		ImageView hintImage;
		ViewPager dayPager;
		
	}

}
