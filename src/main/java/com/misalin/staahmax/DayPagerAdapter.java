/*
 * Builds the two pages of one reservation row's day pager, where each page is a grid of day cells
 * for one month. Each grid gets its own StayViewAdapter2, built from the row's day JSON, the
 * property date, that page's slice of rowData and a month index parsed from the page title. The
 * prev and next images carry the pager's view id as text and pass it back to the parent
 * StayViewAdapter, which looks up the pager and moves it. Tapping a cell reads booking JSON kept
 * in the content descriptions of the cell's left and right images. One booking opens BookingDetail
 * directly, while two different bookings open a chooser popup over a full-screen backdrop.
 */
package com.misalin.staahmax;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class DayPagerAdapter extends PagerAdapter{
	
	private LayoutInflater inflater;
	private JSONObject dayData;
	private StayViewAdapter parentAdapter;
	private StayViewFragment fragment;
	private Date date;
	/**
	 * One list per page, indexed by the page number in instantiateItem.
	 */
	private List<ArrayList<String>> rowData;
	/**
	 * Page titles, indexed by page; the text before the first '-' must be a month name that
	 * getMonthIndex accepts.
	 */
	private ArrayList<String> titles;
	/**
	 * String form of the ViewPager's view id, handed back to the parent adapter so it can find
	 * this pager again.
	 */
	private String pagerId;
	private WebServiceHelper settings;
	
	/**
	 * The inflater comes from the fragment's activity, so the fragment must be attached when this
	 * runs; getActivity returns null otherwise and this line throws.
	 */
	public DayPagerAdapter(StayViewFragment fragment,StayViewAdapter parentAdapter,JSONObject dayData, Date date, List<ArrayList<String>> rowData, Integer pagerId, ArrayList<String> titles) {
		this.fragment = fragment;
		this.parentAdapter = parentAdapter;
		this.dayData = dayData;
		this.date = date;
		this.rowData = rowData;
		this.pagerId = String.valueOf(pagerId);
		this.titles = titles;
		inflater = (LayoutInflater) this.fragment.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		settings = new WebServiceHelper();
	}

	/**
	 * Fades the tapped image in from 0 to 1 over 3000 ms as feedback, then asks the parent to step
	 * back one page. The content description holds the pager id set in instantiateItem. Exceptions
	 * are printed and dropped.
	 */
	private OnClickListener prevClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			
			try
			{
				Animation anim = new AlphaAnimation(0.0f, 1.0f);
		        anim.setInterpolator(new DecelerateInterpolator());
		        anim.setDuration(3000);
		        v.startAnimation(anim);
				
		        parentAdapter.retreatPage(v.getContentDescription().toString());
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	};
	
	/**
	 * Same feedback as the prev listener, but it asks the parent to step forward one page.
	 */
	private OnClickListener nextClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			
			try
			{
				Animation anim = new AlphaAnimation(0.0f, 1.0f);
		        anim.setInterpolator(new DecelerateInterpolator());
		        anim.setDuration(3000);
		        v.startAnimation(anim);
		        
		        parentAdapter.advancePage(v.getContentDescription().toString());
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	};
	
	/**
	 * Chooses an action from which halves of the cell hold a booking. If neither does, nothing
	 * happens. If both hold the same booking, or only one half holds one, BookingDetail opens for
	 * that booking. If the two bookings differ, the chooser popup opens. Detail screens are
	 * started through the fragment with request code 1, so the result goes back to the fragment.
	 */
	private OnItemClickListener cellClickListener = new OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> grid, final View cellView, int pos, long arg3) {
			try
			{
				LinearLayout layout = (LinearLayout) cellView.findViewById(R.id.layoutStayViewCell);
				ImageView leftButton = (ImageView) layout.findViewById(R.id.imgStayViewCellLeft);
				ImageView rightButton = (ImageView) layout.findViewById(R.id.imgStayViewCellRight);
				
				if(leftButton.getContentDescription()==null && rightButton.getContentDescription()==null) return;
				if(leftButton.getContentDescription()!=null && rightButton.getContentDescription()!=null) 
				{
					// Equal JSON text means one booking covers both halves of the day, so there is
					// nothing to choose between.
					if(leftButton.getContentDescription().equals(rightButton.getContentDescription()))
					{
						JSONObject data = new JSONObject(leftButton.getContentDescription().toString());
						Intent intent = new Intent(fragment.getActivity(), BookingDetail.class);
						intent.putExtra("bookID", data.getString("bookingsId"));
						fragment.startActivityForResult(intent,1);
						fragment.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
					else
					{
						// show book/bookNxt Popup
						
						showBookingPopup(cellView,leftButton.getContentDescription().toString(),rightButton.getContentDescription().toString(),leftButton.getTag().toString(),rightButton.getTag().toString());
					}
					// Return so the single-side checks below do not open a second detail screen.
					return;
				}
				
				if(leftButton.getContentDescription()!=null)
				{
					JSONObject data = new JSONObject(leftButton.getContentDescription().toString());
					Intent intent = new Intent(fragment.getActivity(), BookingDetail.class);
					intent.putExtra("bookID", data.getString("bookingsId"));
					fragment.startActivityForResult(intent,1);
					fragment.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					return;
				}
				
				if(rightButton.getContentDescription()!=null)
				{
					JSONObject data = new JSONObject(rightButton.getContentDescription().toString());
					Intent intent = new Intent(fragment.getActivity(), BookingDetail.class);
					intent.putExtra("bookID", data.getString("bookingsId"));
					fragment.startActivityForResult(intent,1);
					fragment.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					return;
				}
				
				
					
				
			}catch(Exception e){
				e.printStackTrace();
			}	
			
		}
		
	};
	
	/**
	 * Shows a full-screen backdrop first and then a wrap-content chooser centred above it. The top
	 * section is filled from the left booking and the bottom section from the right one. Each
	 * booking must have bookingsId, while firstNames, lastNames and channelName are optional. A
	 * missing bookingsId throws, and the catch at the end only prints it.
	 */
	private void showBookingPopup(View cellView, String left,String right, String topColor, String bottomColor)
	{
		try
		{
			LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View backdropView = inflater.inflate(R.layout.popup_background, null);
			final PopupWindow backdropWindow = new PopupWindow(backdropView,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			backdropWindow.setOutsideTouchable(true);
			// The backdrop is shown before the chooser so the chooser is drawn on top of it.
			backdropWindow.showAtLocation(cellView.getRootView(), Gravity.CENTER, 0, 0);
			backdropWindow.setOnDismissListener(new OnDismissListener(){

				@Override
				public void onDismiss() {
					backdropWindow.dismiss();
					
				}
				
			});
			
			final LayoutInflater mInflater = (LayoutInflater) fragment.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View popupView = mInflater.inflate(R.layout.stay_view_book_sel, null);
			final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			
			// get the views to bind events
			final View topLine = (View) popupView.findViewById(R.id.lineStVwBkTop);
			final LinearLayout bookLayout = (LinearLayout) popupView.findViewById(R.id.layoutStVwBkTop);
			final TextView bookId = (TextView) popupView.findViewById(R.id.lblStVwBkTopId);
			final TextView bookName = (TextView) popupView.findViewById(R.id.lblStVwBkTopName);
			final TextView bookChnl = (TextView) popupView.findViewById(R.id.lblStVwBkTopChnl);
			final ImageButton bookNxt = (ImageButton) popupView.findViewById(R.id.btnStVwBkTop);
			
			final View bottomLine = (View) popupView.findViewById(R.id.lineStVwBkBottom);
			final LinearLayout bookLayout2 = (LinearLayout) popupView.findViewById(R.id.layoutStVwBkBottom);
			final TextView bookId2 = (TextView) popupView.findViewById(R.id.lblStVwBkBottomId);
			final TextView bookName2 = (TextView) popupView.findViewById(R.id.lblStVwBkBottomName);
			final TextView bookChnl2 = (TextView) popupView.findViewById(R.id.lblStVwBkBottomChnl);
			final ImageButton bookNxt2 = (ImageButton) popupView.findViewById(R.id.btnStVwBkBottom);
			
			JSONObject topBooking = new JSONObject(left);
			// Fills the top section's divider line with the colour resource named by the left
			// image's tag.
			topLine.setBackgroundColor(fragment.getResources().getColor(Integer.parseInt(topColor)));
			bookId.setText(topBooking.getString("bookingsId")); 
			bookName.setText("Name : ");
			// The name label is built up in parts, for example "Name : " then "A" then " B" gives
			// "Name : A B". A missing first name leaves the label as "Name :  B".
			if(topBooking.has("firstNames")) bookName.append(topBooking.getString("firstNames"));
			if(topBooking.has("lastNames")) bookName.append(" " + topBooking.getString("lastNames"));
			if(topBooking.has("channelName")) bookChnl.setText("Channel : " + topBooking.getString("channelName"));
			
			JSONObject bottomBooking = new JSONObject(right);
			bottomLine.setBackgroundColor(fragment.getResources().getColor(Integer.parseInt(bottomColor)));
			bookId2.setText(bottomBooking.getString("bookingsId")); 
			bookName2.setText("Name : ");
			if(bottomBooking.has("firstNames")) bookName2.append(bottomBooking.getString("firstNames"));
			if(bottomBooking.has("lastNames")) bookName2.append(" " + bottomBooking.getString("lastNames"));
			if(bottomBooking.has("channelName")) bookChnl2.setText("Channel : " + bottomBooking.getString("channelName"));
			
			// show the popup window
			popupWindow.setOutsideTouchable(true);
			// PopupWindow only reacts to touches outside itself when it has a background, so an
			// empty drawable is set to let setOutsideTouchable dismiss it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.update();
			popupWindow.showAtLocation(cellView.getRootView(), Gravity.CENTER, 0, 0);
			// Closing the chooser also closes its backdrop, so the screen is not left dimmed.
			popupWindow.setOnDismissListener(new OnDismissListener(){

				@Override
				public void onDismiss() {
					popupWindow.dismiss();
					backdropWindow.dismiss();
					
				}
				
			});
			
			// Opens the top booking using the id shown in its label, then dismisses the chooser.
			// Its dismiss listener removes the backdrop as well.
			bookLayout.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					
					Intent intent = new Intent(fragment.getActivity(),BookingDetail.class);
					intent.putExtra("bookID", bookId.getText().toString());
					fragment.startActivityForResult(intent,1);
					fragment.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					
					popupWindow.dismiss();
					
				}
				
				
			});
			
			// The arrow button reuses the section's click handler, so both open the same screen.
			bookNxt.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					bookLayout.performClick();
				}
				
			});
			
			// Same as the top section, but for the right-hand booking.
			bookLayout2.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					
					Intent intent = new Intent(fragment.getActivity(),BookingDetail.class);
					intent.putExtra("bookID", bookId2.getText().toString());
					fragment.startActivityForResult(intent,1);
					fragment.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					
					popupWindow.dismiss();
					
				}
				
				
			});
			
			bookNxt2.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					bookLayout2.performClick();
				}
				
			});
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * There are always two pages, so titles and rowData must each hold at least two entries.
	 */
	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page object is the inflated view itself, so the two match by identity.
		return view == object;
	}
	
	/**
	 * Inflates one page, wires its buttons and grid, and adds it to the container. The pager id is
	 * stored on both buttons because the direction comes from which listener fires.
	 */
	@Override
	public Object instantiateItem(ViewGroup collection, int page) {
		
		View view = inflater.inflate(R.layout.pagerst_row_grid, collection, false);
		GridView grid = (GridView) view.findViewById(R.id.gridPagerRow);
		
		TextView monthLabel = (TextView) view.findViewById(R.id.lblPagerName);
		ImageView leftButton = (ImageView) view.findViewById(R.id.btnPagerPrev);
		ImageView rightButton = (ImageView) view.findViewById(R.id.btnPagerNext);
		
		leftButton.setContentDescription(pagerId);
		rightButton.setContentDescription(pagerId);
		
		// The grid's tag is the page index as a string, for example "1" for the second page.
		grid.setTag(String.valueOf(page));
		leftButton.setOnClickListener(prevClickListener);
		rightButton.setOnClickListener(nextClickListener);
		
		grid.setOnItemClickListener(cellClickListener);
		monthLabel.setText(titles.get(page));
		
		// A title of the form "<month> - <year>" splits on '-' into a month part and a year part;
		// the month part, trimmed, is turned into an index by getMonthIndex.
		String[] txt = monthLabel.getText().toString().split("[-]");
		int month = settings.getMonthIndex(txt[0].trim());
		StayViewAdapter2 sva = new StayViewAdapter2(fragment.getActivity(),dayData, date,rowData.get(page),month);
		grid.setAdapter(sva);
		
		
		// PagerAdapter requires the page to be added to the container here, before it is returned
		// as the page key.
		collection.addView(view);
		
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		// The cast assumes the root of pagerst_row_grid is a LinearLayout; any other root type
		// would throw ClassCastException.
		collection.removeView((LinearLayout) view);
	}
	


}
