/*
 * Loads room availability for one property over twelve months of calendar-grid dates, starting at
 * the stored property date, and hands it to a RoomPagerAdapter shown in a GridView. onCreateView
 * reads the PropertyDate preference and builds the month labels and date lists through setupMonths
 * and getMonthDates. It then calls loadRoomTypes, which fetches the room types on a worker thread.
 * On the UI thread, loadRoomTypes settles the selected room, shared with the rest of the app
 * through appState, and calls loadAvailability. That method creates or refreshes the adapter. Taps
 * on the seven type buttons go through highlightButton, which restyles the buttons and passes the
 * tapped button's label to the adapter as selectedType.
 */
package com.misalin.staahmax;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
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

public class RoomAvailabilityFragment extends android.support.v4.app.Fragment {
	AppClass appState;
	WebServiceHelper helper;
	/**
	 * monthLabels and monthDates are parallel. Index i holds the label and the grid date strings
	 * of the i-th month from the property date, and monthIndex picks the entry whose last date
	 * becomes a request's end date.
	 */
	ArrayList<String> monthLabels;
	List<ArrayList<String>> monthDates;
	RoomPagerAdapter adapter;
	/**
	 * selectedType holds the label of the highlighted button and is copied into the adapter when
	 * it changes. selectedRoomId and selectedRoomType mirror the selection kept in appState.
	 */
	String selectedType = "", selectedRoomId = "", selectedRoomType = "";
	LinearLayout roomBtnsLayout;
	GridView roomGrid;
	int cellCounter = 0, rowCounter = 0;
	Date propertyDate;
	Button availButton, ratesButton, restrictionsButton, minStayButton,
			maxStayButton, stopSellButton, dripFeedButton;
	int heldGridId = 0, heldCellPosition = 0, gridHeight = 0, screenHeight = 0,
			gridWidth = 0, monthIndex = 0;
	/**
	 * One row per room type from the roomtype reply, with columns in this order: name, roomId,
	 * maxGuest, priority, packageId.
	 */
	String[][] roomTypes;
	/**
	 * When overrideStartDate is not empty, it replaces the PropertyDate preference as the
	 * startdate of availability requests.
	 */
	String monthLabel = "", overrideStartDate = "";
	Boolean startCellHeld = false;
	DateFormat dateFormat;
	/**
	 * Scratch calendars written by getMonthDates and read by getGridCellCount and
	 * daysInPreviousMonth, so those two give meaningful results only after getMonthDates has set
	 * them.
	 */
	GregorianCalendar currentMonth, previousMonth;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = LayoutInflater.from(getActivity()).inflate(
				R.layout.pagermng, null);

		roomBtnsLayout = (LinearLayout) rootView
				.findViewById(R.id.layoutMngRoomBtns);
		roomGrid = (GridView) rootView.findViewById(R.id.gridManageRoom);
		availButton = (Button) rootView.findViewById(R.id.btnManageAvail);
		ratesButton = (Button) rootView.findViewById(R.id.btnManageRates);
		dripFeedButton = (Button) rootView.findViewById(R.id.btnManageDripFeed);
		minStayButton = (Button) rootView.findViewById(R.id.btnManageMinStay);
		maxStayButton = (Button) rootView.findViewById(R.id.btnManageMaxStay);
		stopSellButton = (Button) rootView.findViewById(R.id.btnManageStopSell);
		restrictionsButton = (Button) rootView
				.findViewById(R.id.btnManageRestrictions);

		try {
			helper = new WebServiceHelper();

			DisplayMetrics displaymetrics = new DisplayMetrics();
			getActivity()
					.getWindowManager().getDefaultDisplay()
					.getMetrics(displaymetrics);
			screenHeight = displaymetrics.heightPixels;
			// Grid sizes are percentages of the display: a 1920-pixel-high screen gives a
			// gridHeight of 1344.
			gridHeight = (70 * screenHeight) / 100;
			gridWidth = (displaymetrics.widthPixels * 90) / 100;

			monthLabels = new ArrayList<String>();
			monthDates = new ArrayList<ArrayList<String>>();
			// dateFormat and helper must exist before setupMonths runs, because getMonthDates
			// formats every cell with dateFormat and the month labels come from
			// helper.getMonthName.
			dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

			// PropertyDate is split as yyyy-MM-dd, so index 0 is the year and index 1 the 1-based
			// month; a month part of 07 gives month 7.
			String[] propDate = helper.getPreference(getActivity(), "PropertyDate",
					"").split("[-]");
			int month = Integer.parseInt(propDate[1]), year = Integer
					.parseInt(propDate[0]);

			setupMonths(month, year);

			propertyDate = dateFormat.parse(helper.getPreference(
					getActivity(), "PropertyDate", ""));
			// Until a button is tapped, the selected type is the availability button's label.
			selectedType = availButton.getText().toString();
			appState = ((AppClass) getActivity().getApplicationContext());
			loadRoomTypes();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// All seven buttons route to highlightButton, each passing itself as the selected button.
		availButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				highlightButton(availButton);
			}
		});

		ratesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				highlightButton(ratesButton);
			}
		});

		dripFeedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				highlightButton(dripFeedButton);
			}
		});

		minStayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				highlightButton(minStayButton);
			}
		});

		maxStayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				highlightButton(maxStayButton);
			}
		});

		stopSellButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				highlightButton(stopSellButton);
			}
		});

		restrictionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				highlightButton(restrictionsButton);
			}
		});

		return rootView;
	}

	/**
	 * Shows a progress dialog, then a worker thread posts the restyling to the UI thread. Every
	 * button is reset, and the tapped one gets white text and an active background. If its label
	 * differs from selectedType, the adapter receives the new type, hasPendingPage is set and the
	 * adapter is notified; tapping the already selected button only restyles.
	 */
	private void highlightButton(final Button selected) {
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.show();
		progressDialog.setContentView(R.layout.customprogress);
		ProgressBar pb = ((ProgressBar) progressDialog.findViewById(R.id.progressBar1));
		pb.getIndeterminateDrawable().setColorFilter(
				Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								resetButtonStyle(availButton);
								resetButtonStyle(ratesButton);
								resetButtonStyle(dripFeedButton);
								resetButtonStyle(minStayButton);
								resetButtonStyle(maxStayButton);
								resetButtonStyle(stopSellButton);
								resetButtonStyle(restrictionsButton);
								selected
										.setTextColor(Color.parseColor("#FFFFFF"));
								// The active background is chosen by label: the availability
								// string gets its own drawable, the restrictions string another,
								// and every other button shares the generic active drawable.
								selected
										.setBackgroundDrawable(selected
												.getText()
												.equals(getActivity()
														.getResources()
														.getString(
																R.string.btnAvailability)) ? getResources()
												.getDrawable(
														R.drawable.btn_mng_avail_active)
												: selected
														.getText()
														.equals(getActivity()
																.getResources()
																.getString(
																		R.string.btnRestrict)) ? getResources()
														.getDrawable(
																R.drawable.btn_mng_rest_active)
														: getResources()
																.getDrawable(
																		R.drawable.btn_active));
								if (!selectedType.equals(selected.getText()
										.toString())) {
									selectedType = selected.getText()
											.toString();
									adapter.selectedType = selectedType;
									adapter.hasPendingPage = true;
									adapter.notifyDataSetChanged();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The worker thread dismisses the dialog in finally once the UI work has been
					// posted, so the dialog also closes when posting throws.
					progressDialog.dismiss();
				}
			}
		}).start();
	}

	/**
	 * Returns a button to the inactive look, with theme-colour text and the inactive background.
	 */
	private void resetButtonStyle(Button button) {
		button.setTextColor(getResources().getColor(R.color.themeColor));
		button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_deactive));
	}

	/**
	 * Hides the room buttons and shows a progress dialog while a worker thread posts the roomtype
	 * request. The reply fills roomTypes and decides the selected room. The UI thread then shows
	 * the buttons and starts loadAvailability for that room. Errors are shown in a dialog, and the
	 * progress dialog is always dismissed in finally.
	 */
	private void loadRoomTypes() {
		roomBtnsLayout.setVisibility(View.INVISIBLE);
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.show();
		progressDialog.setContentView(R.layout.customprogress);
		ProgressBar pb = ((ProgressBar) progressDialog.findViewById(R.id.progressBar1));
		pb.getIndeterminateDrawable().setColorFilter(
				Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);

		new Thread(new Runnable() {
			// This load's own request and reply, so that a load running at the same time cannot
			// overwrite them before they are read.
			JSONObject requestJson;
			String responseText;

			@Override
			public void run() {
				try {
					requestJson = new JSONObject();
					requestJson.put("propertyId", helper.getPreference(
							getActivity(), "SinglePropID", ""));
					requestJson.put("token", helper.getPreference(getActivity(),
							"TokenNo", ""));
					// groupId is sent only when IsGroupProperty is exactly "true", and userId only
					// when a user id is stored.
					if (helper.getPreference(getActivity(), "IsGroupProperty", "")
							.equals("true"))
						requestJson.put("groupId", helper.getPreference(
								getActivity(), "GroupPropID", ""));
					if (!helper.getPreference(getActivity(), "UserID", "").equals(
							""))
						requestJson.put("userId", helper.getPreference(
								getActivity(), "UserID", ""));
					requestJson.put("deviceType", "ANDROID");
					requestJson.put("action", "roomtype");

					responseText = helper.postRequest(requestJson.toString());

					// An empty reply is treated as a server failure, and the only result is the
					// error dialog.
					if (responseText.equals("")) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									helper.showDialog(getActivity(),
											getResources().getString(
													R.string.serverError),
											"Oops...");
								} catch (Exception e) {
									Log.e("MisalinMaxError", e.getMessage());
									e.printStackTrace();
								}
							}
						});
					} else {
						requestJson = new JSONObject(responseText);

						// Any status other than the string "false" counts as success.
						if (!requestJson.getString("status").equals("false")) {
							boolean selectedTypeAvailable = false;
							JSONArray roomsJson = requestJson
									.getJSONArray("data");
							// requestJson is reused for each room object, so after the loop it
							// holds the last room rather than the whole reply.
							roomTypes = new String[roomsJson.length()][5];

							for (int i = 0; i < roomsJson.length(); i++) {
								requestJson = roomsJson.getJSONObject(i);

								roomTypes[i][0] = requestJson.getString(
										"roomTypeName");
								roomTypes[i][1] = requestJson
										.getString("roomId");
								roomTypes[i][2] = requestJson
										.getString("maxGuest");
								roomTypes[i][3] = requestJson
										.getString("priority");
								roomTypes[i][4] = requestJson
										.getString("packageId");
								
								// The previous selection is kept when its roomId is still in the
								// list, and its name is refreshed from the reply.
								if(appState.selectedRoomId.equals(roomTypes[i][1])) {
									selectedTypeAvailable = true;
									
									selectedRoomId = roomTypes[i][1];
									selectedRoomType = roomTypes[i][0];
									
									appState.selectedRoomId = selectedRoomId;
									appState.selectedRoomType = selectedRoomType;
								}
							}
							
							// If the previously selected room is no longer listed, the selection
							// is cleared so the UI step below falls back to the first room.
							if(!selectedTypeAvailable) {
								appState.selectedRoomId = "";
								appState.selectedRoomType = "";
							}
							
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// With an empty data array, roomTypes[0] throws here; the
										// exception is printed and the room buttons stay hidden.
										if(appState.selectedRoomId.equals("")) {
											selectedRoomId = roomTypes[0][1];
											selectedRoomType = roomTypes[0][0];
											
											appState.selectedRoomId = selectedRoomId;
											appState.selectedRoomType = selectedRoomType;
										}
										roomBtnsLayout.setVisibility(View.VISIBLE);
										// Because the step above has already filled the selection,
										// this first branch is taken only when the first room's
										// roomId is itself empty.
										if(appState.selectedRoomId.equals(""))
											loadAvailability(roomTypes[0][0], roomTypes[0][1]);
										else
											loadAvailability(appState.selectedRoomType, appState.selectedRoomId);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// The server message goes to handleSessionError first, and
										// the message dialog appears only when that call returns
										// false.
										if (!helper.handleSessionError(requestJson.getString("message"), getActivity())) {
											helper.showDialog(getActivity(),
													requestJson.getString("message"),
													"Oops...");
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
					progressDialog.dismiss();
				}
			}
		}).start();
	}
	
	/**
	 * Posts a stayviewavailablity request for roomId on a worker thread, covering page 1 with up
	 * to 100 entries. On success the UI thread builds a new adapter or refreshes the existing one,
	 * depending on monthIndex. On failure it shows the server message and, for an authorization
	 * failure, clears the grid.
	 */
	public void loadAvailability(final String roomType, final String roomId) {
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.show();
		progressDialog.setContentView(R.layout.customprogress);
		ProgressBar pb = ((ProgressBar) progressDialog.findViewById(R.id.progressBar1));
		pb.getIndeterminateDrawable().setColorFilter(
				Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);

		new Thread(new Runnable() {
			// This load's own request and reply, so that a load running at the same time cannot
			// overwrite them before they are read.
			JSONObject requestJson;
			String responseText;

			@Override
			public void run() {
				try {
					requestJson = new JSONObject();
					requestJson.put("PageNo", 1);
					requestJson.put("page_size", 100);
					// The range runs from the start date to the last cell of the month at
					// monthIndex. That cell can fall in the next month, because each month's cell
					// list is padded to end on a Saturday.
					requestJson.put("startdate", (overrideStartDate.equals("")) ? helper.getPreference(getActivity(), "PropertyDate", "") : overrideStartDate);
					requestJson.put("endDate", monthDates.get(
							monthIndex).get(
							monthDates.get(monthIndex).size() - 1));
					requestJson.put("propertyId", helper.getPreference(
							getActivity(), "SinglePropID", ""));
					requestJson.put("token", helper.getPreference(getActivity(),
							"TokenNo", ""));
					if (helper.getPreference(getActivity(), "IsGroupProperty", "")
							.equals("true"))
						requestJson.put("groupId", helper.getPreference(
								getActivity(), "GroupPropID", ""));
					if (!helper.getPreference(getActivity(), "UserID", "").equals(
							""))
						requestJson.put("userId", helper.getPreference(
								getActivity(), "UserID", ""));

					requestJson.put("roomId", roomId);
					requestJson.put("deviceType", "ANDROID");
					requestJson.put("action", "stayviewavailablity");

					responseText = helper.postRequest(requestJson.toString());

					if (responseText.equals("")) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									helper.showDialog(getActivity(),
											getResources().getString(
													R.string.serverError),
											"Oops...");
								} catch (Exception e) {
									Log.e("MisalinMaxError", e.getMessage());
									e.printStackTrace();
								}
							}
						});
					} else {
						requestJson = new JSONObject(responseText);

						if (!requestJson.getString("status").equals("false")) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// At monthIndex 0 a fresh adapter is built from the whole
										// reply. Any other index only replaces the adapter's
										// roomsJson with data.rooms, so an adapter from a month-0
										// load must already exist.
										if (monthIndex == 0) {
											adapter = new RoomPagerAdapter(
													RoomAvailabilityFragment.this,
													roomTypes, requestJson,
													propertyDate,
													selectedType, monthDates,
													monthLabels);
											roomGrid.setAdapter(adapter);
										}
										else {
											adapter.roomsJson = requestJson.getJSONObject("data").getJSONArray("rooms");
											adapter.notifyDataSetChanged();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (!helper.handleSessionError(requestJson.getString("message"), getActivity())) {
											helper.showDialog(getActivity(),
													requestJson.getString("message"),
													"Oops...");
											
											// A message containing "not authorized to access" also
											// removes the grid's adapter and hides the room
											// buttons.
											if(requestJson.getString("message").contains("not authorized to access")) {
												roomGrid.setAdapter(null);
												roomBtnsLayout.setVisibility(View.INVISIBLE);
											}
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
					progressDialog.dismiss();
				}
			}
		}).start();
	}

	/**
	 * Counts the cells for currentMonth: leading days back to Sunday, the month's own days, then
	 * trailing days up to Saturday. A 31-day month starting on a Wednesday (DAY_OF_WEEK 4) ends on
	 * a Friday (6), giving 3 + 31 + 1 = 35 cells.
	 */
	private int getGridCellCount() {
		int daysInMonth = 0, startDay, endDay;
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(currentMonth.getTime());
			daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			c.set(Calendar.DAY_OF_MONTH, 1);
			startDay = c.get(Calendar.DAY_OF_WEEK) - 1;

			c.set(Calendar.DAY_OF_MONTH, daysInMonth);
			endDay = 7 - c.get(Calendar.DAY_OF_WEEK);

			daysInMonth = startDay + daysInMonth + endDay;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return daysInMonth;
	}

	/**
	 * Moves previousMonth to the month before currentMonth and returns that month's length.
	 * January wraps to December of the previous year. getMonthDates leaves both calendars on day
	 * 1, so changing the month cannot roll over; after March, the result is 28 or 29.
	 */
	private int daysInPreviousMonth() {
		if (currentMonth.get(GregorianCalendar.MONTH) == currentMonth
				.getActualMinimum(GregorianCalendar.MONTH)) {
			previousMonth.set((currentMonth.get(GregorianCalendar.YEAR) - 1),
					currentMonth.getActualMaximum(GregorianCalendar.MONTH), 1);
		} else {
			previousMonth.set(GregorianCalendar.MONTH,
					currentMonth.get(GregorianCalendar.MONTH) - 1);
		}
		return previousMonth.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
	}

	/**
	 * month is 1-based here. monthLabel gets the full month name and year of the first month. The
	 * loop then adds twelve parallel entries, one per month from the given one; month 11 covers
	 * November through October of the following year.
	 */
	private void setupMonths(int month, int year) {
		DateFormatSymbols symbols = new DateFormatSymbols();
		this.monthLabel = symbols.getMonths()[month - 1] + " "
				+ year;

		Calendar month_calendar = Calendar.getInstance();
		// Day 1 first, so that on e.g. the 31st a shorter month does not roll over. Calendar.MONTH
		// is 0-based, which is why month - 1 is used here and in the symbols lookup above.
		month_calendar.set(Calendar.DAY_OF_MONTH, 1);
		month_calendar.set(Calendar.MONTH, month - 1);
		month_calendar.set(Calendar.YEAR, year);

		for (int i = 0; i <= 11; i++) {
			// Labels take the form "name - year", with the name looked up by the 0-based Calendar
			// month.
			monthLabels.add(helper.getMonthName(month_calendar
					.get(Calendar.MONTH))
					+ " " + "-" + " " + month_calendar.get(Calendar.YEAR));
			monthDates.add(getMonthDates(month_calendar.get(Calendar.MONTH),
					month_calendar.get(Calendar.YEAR)));
			month_calendar.add(Calendar.MONTH, 1);
		}
	}
	
	/**
	 * month is 0-based, matching Calendar.MONTH. This method overwrites the currentMonth and
	 * previousMonth fields as a side effect.
	 */
	public ArrayList<String> getMonthDates(int month, int year) {
		ArrayList<String> localCells = new ArrayList<String>();
		currentMonth = (GregorianCalendar) GregorianCalendar.getInstance();
		currentMonth.set(year, month, 1);

		previousMonth = (GregorianCalendar) GregorianCalendar.getInstance();
		previousMonth.set(year, month, 1);
		currentMonth.set(GregorianCalendar.DAY_OF_MONTH, 1);
		// Locale.setDefault changes the default locale for the whole process, not only for this
		// method.
		Locale.setDefault(Locale.US);
		// The value runs from 0 for Sunday to 6 for Saturday, which is the number of leading cells
		// taken from the previous month.
		int currentWeekDay = currentMonth.get(GregorianCalendar.DAY_OF_WEEK) - 1;
		int daysInPrevMonth = daysInPreviousMonth();

		// The grid starts with the trailing days of the previous month
		int day = daysInPrevMonth - currentWeekDay;

		GregorianCalendar currentCalender = (GregorianCalendar) previousMonth
				.clone();
		// Worked case: a month starting on a Wednesday after a 30-day month gives day 27, so the
		// cells begin on the 28th. For a month starting on a Sunday, day equals the previous
		// month's length, and the lenient calendar rolls day + 1 over to the 1st, leaving no
		// leading cells.
		currentCalender.set(Calendar.DAY_OF_MONTH, (day + 1));

		localCells.clear();
		// getGridCellCount reads the currentMonth set above, so the list always holds whole weeks
		// of consecutive dates.
		int cellCount = getGridCellCount();
		for (int i = 0; i < cellCount; i++) {
			localCells.add(dateFormat.format(currentCalender.getTime()));
			currentCalender.add(Calendar.DATE, 1);
		}
		return localCells;
	}
	
	@Override
	public void onResume() {
		// When the isUpdated preference is "true", it is cleared before reloading, so one update
		// causes one availability reload for the selected room.
		if(helper.getPreference(getActivity(), "isUpdated", "").equals("true")) {
			helper.setPreference(getActivity(), "isUpdated", "");
			loadAvailability(selectedRoomType, selectedRoomId);
		}
		super.onResume();
	}
}
