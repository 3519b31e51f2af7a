/*
 * Shows a stay view grid for one room type across two months. onCreateView reads the property date
 * from preferences and builds date lists and labels for that month and the next through setMonth.
 * It then calls loadRoomTypes, whose worker thread fetches the room types and settles the room
 * selection shared in AppClass, then calls loadStayView on the UI thread. loadStayView fetches
 * that room's reservations and hands the reply, roomTypes, date lists and labels to a new
 * StayViewAdapter. onResume reloads the current room when preference flags mark changed data.
 */
package com.misalin.staahmax;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class StayViewFragment extends Fragment {
	String monthTitle = "";
	String propertyDateText = "";
	/**
	 * One row per room type from the roomtype reply, holding name, id, maxGuest, priority and
	 * packageId in columns 0 to 4; null until that reply is read.
	 */
	String[][] roomTypes;
	String selectedRoomId;
	int currentPage = 0;
	String selectedRoomName;
	AppClass app;
	DateFormat dateFormat;
	/**
	 * Filled by setMonth with one entry per month: index 0 for the property date's month and index
	 * 1 for the next.
	 */
	List<ArrayList<String>> dayGrids;
	ArrayList<String> monthLabels;
	Date propertyDate;
	/**
	 * Scratch state: buildDateList sets both calendars before gridCellCount and
	 * previousMonthLength read them.
	 */
	GregorianCalendar calendar;
	GregorianCalendar prevCalendar;
	StayViewAdapter adapter;
	GridView gridView;
	WebServiceHelper helper;
	int spareSize = 0;
	int maxHeight = 0;
	int dialogWidth = 0;
	int screenHeight = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView;
		rootView = LayoutInflater.from(getActivity()).inflate(R.layout.pagerst, null); 
		gridView = (GridView) rootView.findViewById(R.id.gridStayView);
		
		try {
			helper = new WebServiceHelper();
			
			// Getting the Screen height and width
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			screenHeight = displaymetrics.heightPixels;
			// These are 70 percent of the screen height and 90 percent of its width, in pixels; a
			// 1920 px high screen gives 1344.
			maxHeight = (screenHeight * 70) / 100;
			dialogWidth = (displaymetrics.widthPixels * 90) / 100;
			
			monthLabels = new ArrayList<String>();
		    dayGrids = new ArrayList<ArrayList<String>>();
		    dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		    
			// The preference is expected as "yyyy-MM-dd", with part 0 the year and part 1 the
			// 1-based month. An empty or malformed value throws here and the catch takes it, so
			// loadRoomTypes is never called and the grid stays empty.
			String[] property_date = helper.getPreference(getActivity(), "PropertyDate", "").split("[-]");
			
			// helper is created before this call because setMonth uses it for month names.
			setMonth(Integer.parseInt(property_date[1]), Integer.parseInt(property_date[0]));
			
			propertyDateText = helper.getPreference(getActivity(), "PropertyDate", "");
			
			propertyDate = dateFormat.parse(helper.getPreference(getActivity(), "PropertyDate", ""));
			
			// app is set before loadRoomTypes because its worker thread reads the shared selection
			// from it.
			app = (AppClass) getActivity().getApplicationContext();
			
			loadRoomTypes();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return rootView;
	}
	
	private void loadRoomTypes() {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setCancelable(false);
		dialog.setIndeterminate(true);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.show();
		// The custom layout is set after show, since the dialog builds its default content when
		// first shown and would replace a layout set earlier.
		dialog.setContentView(R.layout.customprogress);
		ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar1);
		progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), android.graphics.PorterDuff.Mode.MULTIPLY);
		
		// The request runs off the UI thread, and every view or dialog change goes back through
		// runOnUiThread. The progress dialog is dismissed in finally whatever the outcome.
		new Thread(new Runnable() {
			// This load's own request and reply, so that a load running at the same time cannot
			// overwrite them before they are read.
			JSONObject json;
			String response;

			public void run() {
				try {
					json = new JSONObject();
	        		json.put("propertyId", helper.getPreference(getActivity(), "SinglePropID", ""));
	        		json.put("token", helper.getPreference(getActivity(), "TokenNo", ""));
	        		if(helper.getPreference(getActivity(), "IsGroupProperty", "").equals("true"))
		        		json.put("groupId", helper.getPreference(getActivity(), "GroupPropID",""));
		    		if(!helper.getPreference(getActivity(), "UserID", "").equals(""))
		    			json.put("userId", helper.getPreference(getActivity(), "UserID", ""));
		        	json.put("deviceType","ANDROID");
		        	json.put("action", "roomtype");
		        	
					response = helper.postRequest(json.toString());
		        	
		        	// An empty reply from postRequest is treated as a server error.
		        	if (response.equals(""))
		        		getActivity().runOnUiThread(new Runnable() {
		                    public void run() {
		                        try {
		                        	helper.showDialog(getActivity(), getResources().getString(R.string.serverError), "Oops...");
		                        } catch (Exception e) {
		                            Log.e("MisalinMaxError", e.getMessage());
		                            e.printStackTrace();
		                        }
		                    }
		                });
		        	else {
			        	json = new JSONObject(response);
		
						// Any status other than "false" counts as success; a reply without a
						// status throws, and only the stack trace is printed.
						if (!json.getString("status").equals("false")) {
							JSONArray roomTypesArray = json.getJSONArray("data"); 
							roomTypes = new String[roomTypesArray.length()][5];
							int index;
							Boolean isPreSelected = false;
							for (index = 0; index < roomTypesArray.length(); index++) {
								json = roomTypesArray.getJSONObject(index);
								roomTypes[index][0] = json.getString("roomTypeName");
								roomTypes[index][1] = json.getString("roomId");
								roomTypes[index][2] = json.getString("maxGuest");
								roomTypes[index][3] = json.getString("priority");
								roomTypes[index][4] = json.getString("packageId");
								
								// A room id already selected in AppClass is kept when it is still
								// in the list, so the selection survives reloads. Otherwise it is
								// cleared and the UI thread picks the first room.
								if (app.selectedRoomId.equals(roomTypes[index][1])) {
									isPreSelected = true;
									selectedRoomId = roomTypes[index][1];
									selectedRoomName = roomTypes[index][0];
									app.selectedRoomId = selectedRoomId;
									app.selectedRoomName = selectedRoomName;
								}
							}
							
							if (!isPreSelected) {
								app.selectedRoomId = "";
								app.selectedRoomName = "";
							}
							
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
								try {
								// With no prior selection the first room is chosen; an empty data
								// array makes roomTypes[0] throw, caught below, and nothing loads.
								if (app.selectedRoomId.equals("")) {
									selectedRoomId = roomTypes[0][1];
									selectedRoomName = roomTypes[0][0];
									app.selectedRoomId = selectedRoomId;
									app.selectedRoomName = selectedRoomName;
								}

								// After the block above, app.selectedRoomId is empty only if the
								// first room's id is itself empty, so the AppClass selection is
								// what usually loads.
								if (app.selectedRoomId.equals(""))
									loadStayView(selectedRoomId, selectedRoomName);
								else
									loadStayView(app.selectedRoomId, app.selectedRoomName);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							});
						} else {
							getActivity().runOnUiThread(new Runnable() {
		                        public void run() {
		    						try {
		    		        			// handleSessionError sees the message first, and the
		    		        			// dialog appears only when it returns false.
		    		        			if(!helper.handleSessionError(json.getString("message"), getActivity())) {
		    		        				helper.showDialog(getActivity(), json.getString("message"), "Oops...");
		    		        			}
		    						} catch (Exception e) {
		    							e.printStackTrace();
		    						}
		                        }
							});
						}
		        	}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					dialog.dismiss();
				}
			}
		}).start();
	}
	
	/**
	 * Each successful call sets a new adapter built from its own reply. Calls can overlap, so
	 * whichever reply reaches the UI thread last is the one displayed.
	 */
	public void loadStayView(final String roomId, final String roomName) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setCancelable(false);
		dialog.setIndeterminate(true);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.show();
		dialog.setContentView(R.layout.customprogress);
		ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar1);
		progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), android.graphics.PorterDuff.Mode.MULTIPLY);
		
		new Thread(new Runnable() {
			// This load's own request and reply, so that a load running at the same time cannot
			// overwrite them before they are read.
			JSONObject json;
			String response;

			public void run() {
				try {
					json = new JSONObject();
					// The full property date is sent as the start date, matching the first month
					// in dayGrids.
					json.put("startdate", propertyDateText);
	        		json.put("propertyId", helper.getPreference(getActivity(), "SinglePropID", ""));
	        		json.put("token", helper.getPreference(getActivity(), "TokenNo", ""));
		        	json.put("roomId", roomId);
		        	if(helper.getPreference(getActivity(), "IsGroupProperty", "").equals("true"))
			        	json.put("groupId", helper.getPreference(getActivity(), "GroupPropID", ""));
			    	if(!helper.getPreference(getActivity(), "UserID", "").equals(""))
			    		json.put("userId", helper.getPreference(getActivity(), "UserID", ""));
			        json.put("deviceType", "ANDROID");
			        json.put("action", "stayviewreservation");
			        
			        response = helper.postRequest(json.toString());
		        	
		        	if (response.equals(""))
		        		getActivity().runOnUiThread(new Runnable() {
		                    public void run() {
		                        try {
		                        	helper.showDialog(getActivity(), getResources().getString(R.string.serverError), "Oops...");
		                        } catch (Exception e) {
		                            Log.e("MisalinMaxError", e.getMessage());
		                            e.printStackTrace();
		                        }
		                    }
		                });
		        	else {
						json = new JSONObject(response);
						if (!json.getString("status").equals("false")) {
							getActivity().runOnUiThread(new Runnable() {
		                        public void run() {
		                    		try {
		                    		    // json is this load's own reply, read here later on the UI
		                    		    // thread.
		                    		    adapter = new StayViewAdapter(StayViewFragment.this, json, roomTypes, propertyDate, dayGrids, monthLabels, roomName);
				                	    gridView.setAdapter(adapter);
		                            } catch (Exception e) {
		                            	e.printStackTrace();
		        					}
		                        }
							});
						} else {
							getActivity().runOnUiThread(new Runnable() {
		                        public void run() {
		    						try {
		    		        			if(!helper.handleSessionError(json.getString("message"), getActivity())) {
		    		        				helper.showDialog(getActivity(), json.getString("message"), "Oops...");
		    		        			}
		    						} catch (Exception e) {
		    							e.printStackTrace();
		    						}
		                        }
							});
						}
		        	}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					dialog.dismiss();
				}
			}
		}).start();
	}
	
	public void setMonth(int iMonth, int iYear) {
	    monthLabels.clear();
	    dayGrids.clear();
	    // The month-name array is zero-based, hence iMonth - 1. monthTitle takes the default
	    // locale's names, while the labels come from helper.getMonthName.
	    String[] months = new DateFormatSymbols().getMonths();
	    monthTitle = months[iMonth - 1] + " " + iYear;
	    
	    java.util.Calendar cal = java.util.Calendar.getInstance();
	    // Day 1 first, so that on e.g. the 31st a shorter month does not roll over.
	    cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
	    cal.set(java.util.Calendar.MONTH, iMonth - 1); 
        cal.set(java.util.Calendar.YEAR, iYear);
        
	    // The loop makes two passes, for the given month and the next. cal.add rolls the year, so
	    // setMonth(12, y) yields December y and January y + 1.
	    for (int i = 0; i <= 1; i++) {
	    	monthLabels.add(helper.getMonthName(cal.get(java.util.Calendar.MONTH)) + " - " 
	        		    + cal.get(java.util.Calendar.YEAR));
	        
	        dayGrids.add(buildDateList(cal.get(java.util.Calendar.MONTH), 
					 cal.get(java.util.Calendar.YEAR)));
			
			cal.add(java.util.Calendar.MONTH, 1);
	    }
	}
    
	// Lists the dates of full weeks covering the given month, starting with the trailing days of the previous month
	public ArrayList<String> buildDateList(int iMonth, int iYear) {
		ArrayList<String> dateList = new ArrayList<String>();
		
		// iMonth here is zero-based, as Calendar.MONTH returns it.
		calendar = (GregorianCalendar) GregorianCalendar.getInstance();
		calendar.set(iYear, iMonth, 1);
		
		prevCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
		prevCalendar.set(iYear, iMonth, 1);
		
		calendar.set(java.util.Calendar.DAY_OF_MONTH, 1);
		Locale.setDefault(Locale.US);
		
		int dayOfWeek = calendar.get(java.util.Calendar.DAY_OF_WEEK);
		// previousMonthLength moves prevCalendar to the previous month, so it must run before the
		// clone below.
		int previousMonthLength = previousMonthLength();
		// DAY_OF_WEEK counts from Sunday = 1, so dayOfWeek - 1 days of the previous month lead the
		// grid. A month starting on Wednesday (4) after a 30-day month gives 30 - 3 = 27, so the
		// grid starts on the 28th. A month starting on Sunday sets a day one past the previous
		// month's length, which rolls to the 1st.
		int dateCursor = previousMonthLength - (dayOfWeek - 1);
		GregorianCalendar calTemp = (GregorianCalendar) prevCalendar.clone();
		calTemp.set(java.util.Calendar.DAY_OF_MONTH, dateCursor + 1);
		dateList.clear();
		int totalCells = gridCellCount();
		
		// add carries across month and year ends, so the trailing cells take days of the next
		// month.
		for (int i = 0; i < totalCells; i++) {
			dateList.add(dateFormat.format(calTemp.getTime()));
			calTemp.add(java.util.Calendar.DAY_OF_MONTH, 1);
		}
		
		return dateList;
	}
	
	/**
	 * Counts the leading days before the 1st, the month's length and the trailing days after its
	 * last day up to Saturday, giving whole weeks. A 30-day month from Wednesday to Thursday gives
	 * 3 + 30 + 2 = 35. A 31-day month starting on Saturday ends on Monday, giving 6 + 31 + 5 = 42.
	 */
	private int gridCellCount() {
		int result = 0;
		int lastWeek;
		int monthLength = 0;
		try {
			Calendar calTemp = Calendar.getInstance();
			calTemp.setTime(calendar.getTime());
		
			monthLength = calTemp.getActualMaximum(Calendar.DAY_OF_MONTH);
			calTemp.set(java.util.Calendar.DAY_OF_MONTH, 1);
			int firstWeek = calTemp.get(java.util.Calendar.DAY_OF_WEEK) - 1;
			
			calTemp.set(java.util.Calendar.DAY_OF_MONTH, monthLength);
			lastWeek = 7 - calTemp.get(java.util.Calendar.DAY_OF_WEEK);
			result = firstWeek + monthLength + lastWeek;
		} catch (Exception e) {
			e.printStackTrace();
			return monthLength;
		}
			
		return result;
	}
	
	private int previousMonthLength() {
		int result = 0;
		
		// January equals the minimum month, so it goes to December of the year before; any other
		// month steps back one while day 1 is kept, so the change cannot roll. As a side effect
		// prevCalendar is left on that month, and its day count is returned, such as 31 for
		// December.
		if (calendar.get(java.util.Calendar.MONTH) == calendar.getActualMinimum(java.util.Calendar.MONTH))
			prevCalendar.set(calendar.get(java.util.Calendar.YEAR) - 1, calendar.getActualMaximum(java.util.Calendar.MONTH), 1);
		else
			prevCalendar.set(java.util.Calendar.MONTH, calendar.get(java.util.Calendar.MONTH) - 1);
		
		result = prevCalendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
		
		return result;
	}
	
	@Override
	public void onResume() {
        // isUpdated must be exactly "true", while any non-empty isBkUpdated counts. Each flag is
        // cleared so the next resume does not reload again. With both flags set, the room is
        // loaded twice.
        if(helper.getPreference(getActivity(), "isUpdated", "").equals("true")) {
            loadStayView(selectedRoomId, selectedRoomName);
            helper.setPreference(getActivity(), "isUpdated", "");
        }
        
        if(!helper.getPreference(getActivity(), "isBkUpdated", "").equals("")) {
            helper.setPreference(getActivity(), "isBkUpdated", "");
            helper.setPreference(getActivity(), "entryRow", "");
            helper.setPreference(getActivity(), "BkId", "");
            loadStayView(selectedRoomId, selectedRoomName);

        }
        
		super.onResume();
	}
}
