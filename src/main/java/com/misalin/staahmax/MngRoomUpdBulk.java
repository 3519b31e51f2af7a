/*
 * Lets a user set availability, drip feed, rates, seasonal rack, stay limits and stop-sell, CTA
 * and CTD values for one room type across a date range, then posts them in a single request.
 * onCreate reads the room list, room id and dates from the launching Intent, then calls
 * resetFields and loadRoomData, which fetches the room's totalRooms, minimumRate and permission
 * flags on a background thread and configures the controls on the UI thread. The update button
 * checks the inputs against those two limits before submitUpdate builds one entry per day and
 * posts it. Both network methods reuse the requestJson and responseText fields, and choosing
 * another room type runs resetFields again before loadRoomData so earlier permission flags do not
 * carry over.
 */
package com.misalin.staahmax;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.misalin.staahmax.CustomControl.NumberStappelBlk;
import com.misalin.staahmax.CustomControl.SegmentControl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity holding the form state, the selected room and the permission flags that decide which
 * controls are shown or editable.
 */
public class MngRoomUpdBulk extends AppCompatActivity {

		LinearLayout fromLayout, toLayout, blockUpdLayout, roomTypeLayout, blockRowLayout;
		TextView roomTypeLabel, fromLabel, toLabel, resetLabel;
		/**
		 * fromIsoDate and toIsoDate are yyyy-MM-dd strings sent to the server and split to seed
		 * the date pickers, while fromDisplay and toDisplay are the dd MMM yyyy label texts;
		 * loadDates rebuilds all four from fromDate and toDate.
		 */
		String fromIsoDate, toIsoDate, roomId, responseText, fromDisplay, toDisplay;
		ImageView backButton;
		Button updateButton;
		NumberStappelBlk availabilityCtrl, dripFeedCtrl, stopSellLimitCtrl, ratesCtrl, seasonalRackCtrl, minStayCtrl, maxStayCtrl;
		SegmentControl stopSellSegment, ctaSegment, ctdSegment;
		/**
		 * minPickerDate and maxPickerDate bound the from picker (property date to one year later);
		 * minToPickerDate and maxToPickerDate bound the to picker and are recomputed by loadDates
		 * whenever either date changes.
		 */
		Date fromDate, toDate, minPickerDate, maxPickerDate, minToPickerDate, maxToPickerDate;
		/**
		 * totalRooms and minimumRate are filled by loadRoomData and are the limits the update
		 * button checks against; they stay 0 until a load succeeds.
		 */
		int pickerYear, pickerMonth, pickerDay, totalRooms, minimumRate;
		DateFormat isoFormat;
		/**
		 * One String[] per room type from the "roomArr" extra: index 0 is the name, 1 the room id,
		 * and index 4 is compared with "0" to decide whether the room is linked.
		 */
		String[][] roomArray;

		WebServiceHelper appUtils;

		/**
		 * Names taken from roomArray in the same order, so a position here is also the row index
		 * into roomArray.
		 */
		List<String> roomNames;

		/**
		 * Reused for the outgoing request and then overwritten with the parsed response; UI-thread
		 * runnables read it afterwards to get status and message.
		 */
		JSONObject requestJson;
		JSONArray dealsKeys;
		/**
		 * The three PMS flags are only ever set to false by loadRoomData and only reset to true by
		 * resetFields.
		 */
		public Boolean allowPmsInv = true;
		public Boolean allowPmsRate = true;
		public Boolean allowPmsRestriction = true;

		/**
		 * Index of the current room in roomNames and roomArray; the room picker highlights this
		 * row and ignores a tap on it.
		 */
		int selectedRoomIndex = 0;
		/**
		 * Permission flags that loadRoomData can only switch off, so resetFields must run before
		 * each load to switch them back on.
		 */
		Boolean allowViewInv = true, allowEditInv = true, allowViewRate = true, isLinkedRoom = false, allowEditRate = true, isDynamic = true, allowBEDiscount = true,
				allowDripFeed = true;

    HomeKeyWatcher homeKeyWatcher = new HomeKeyWatcher(this);

		/**
		 * Derives the display and ISO strings from fromDate and toDate and moves the to-picker
		 * bounds to follow the from date; callers must assign the Date fields first, then call
		 * this, then read the strings.
		 */
		private void loadDates(){
				try {
						SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
						fromDisplay = displayFormat.format(fromDate);
						toDisplay = displayFormat.format(toDate);

						SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd",  Locale.US);
						fromIsoDate	= isoDateFormat.format(fromDate);
						toIsoDate	= isoDateFormat.format(toDate);

						// The "to" date may be picked from the "from" date up to one month later
						minToPickerDate = isoFormat.parse(fromIsoDate);
						maxToPickerDate = isoFormat.parse(fromIsoDate);
						// Date.setMonth normalises an out-of-range month, so a from date in
						// December gives a maximum in January of the following year.
						maxToPickerDate.setMonth(maxToPickerDate.getMonth() + 1);

				}  catch (final Exception e){ e.printStackTrace(); }
		}

		/**
		 * Closes the soft keyboard for the focused view; when nothing has focus getCurrentFocus
		 * returns null and the resulting exception is caught and only printed.
		 */
		private void hideKeyboard() {
				try {
						final InputMethodManager imm = (InputMethodManager) getSystemService(MngRoomUpdBulk.this.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(MngRoomUpdBulk.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}  catch (final Exception e){ e.printStackTrace(); }
		}

		/**
		 * Returns every permission flag and limit to its default and re-enables and clears all
		 * controls. It must precede loadRoomData, because the loader only turns flags off, so
		 * without this a restriction from a previously chosen room would stay in force.
		 */
		private void resetFields(){
				allowViewInv 			= true;
				allowEditInv 			= true;
				allowViewRate 			= true;
				allowEditRate 			= true;
				allowDripFeed			= true;
				allowBEDiscount 		= true;
				isDynamic 				= true;
				allowPmsInv				= true;
				allowPmsRate			= true;
				allowPmsRestriction		= true;
				// Zeroing the limits means the controls configured below receive 0 for totalRooms
				// and minimumRate until the server reply replaces them.
				totalRooms				= 0;
				minimumRate				= 0;

				// Controls hidden or made invisible by an earlier load are shown again here;
				// minStay, maxStay and the segments are never hidden, so they only need
				// re-enabling.
				availabilityCtrl.setVisibility(View.VISIBLE);
				dripFeedCtrl.setVisibility(View.VISIBLE);
				ratesCtrl.setVisibility(View.VISIBLE);
				seasonalRackCtrl.setVisibility(View.VISIBLE);

				availabilityCtrl.enableControls();
				dripFeedCtrl.enableControls();
				ratesCtrl.enableControls();
				seasonalRackCtrl.enableControls();
				minStayCtrl.enableControls();
				maxStayCtrl.enableControls();
				stopSellSegment.enableControls();
				stopSellLimitCtrl.enableControls();
				ctaSegment.enableControls();
				ctdSegment.enableControls();

				availabilityCtrl.setValues("", 0, totalRooms, "Availability", 9, roomTypeLabel.getText().toString());
				dripFeedCtrl.setValues("", 0, totalRooms, "Drip Feed", 9, roomTypeLabel.getText().toString());
				ratesCtrl.setValues("", minimumRate, 999999999, "Rates", 9, roomTypeLabel.getText().toString());
				seasonalRackCtrl.setValues("", minimumRate, 999999999, "Seasonal Rack", 9, roomTypeLabel.getText().toString());
				minStayCtrl.setValues("", 0, 998, "Min Stay", 3, roomTypeLabel.getText().toString());
				maxStayCtrl.setValues("", 0, 998, "Max Stay", 3, roomTypeLabel.getText().toString());
				stopSellLimitCtrl.setValues("", 0, 999999999, "Stop Sell Limit", 9, roomTypeLabel.getText().toString());

				availabilityCtrl.updateBackground();
				dripFeedCtrl.updateBackground();
				ratesCtrl.updateBackground();
				seasonalRackCtrl.updateBackground();
				minStayCtrl.updateBackground();
				maxStayCtrl.updateBackground();
				stopSellLimitCtrl.updateBackground();

				stopSellSegment.setTitle("Stop Sell");
				ctaSegment.setTitle("CTA");
				ctdSegment.setTitle("CTD");
				// Selecting null with empty data clears the segment, so getData returns "" and the
				// field is left out of the update.
				stopSellSegment.select(null, "");
				ctaSegment.select(null, "");
				ctdSegment.select(null, "");
		}

		/**
		 * Fetches the room's limits and permissions on a worker thread while a modal,
		 * non-cancellable progress dialog blocks input, then applies them to the controls on the
		 * UI thread. If the call fails or a JSON key is missing, the exception is printed, the
		 * controls are not reconfigured, and the dialog is still dismissed by the finally block.
		 */
		private void loadRoomData(){
				final ProgressDialog progressDialog =  new ProgressDialog(MngRoomUpdBulk.this);
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				progressDialog.show();
				progressDialog.setContentView(R.layout.customprogress);
				ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
				// Tints the spinner of the custom progress layout; setContentView has to come
				// after show, so this lookup only works once the dialog is showing.
				progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);

				Thread thread =  new Thread(new Runnable() {
						@Override
						public void run() {
								try {
										requestJson = new JSONObject();
										requestJson.put("propertyId", appUtils.getPreference(getApplicationContext(), "SinglePropID", ""));
										requestJson.put("token", appUtils.getPreference(getApplicationContext(), "TokenNo", ""));
										// groupId is included only when the stored IsGroupProperty
										// preference is exactly "true", and userId only when a
										// non-empty UserID is stored.
										if(appUtils.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true")){
												requestJson.put("groupId", appUtils.getPreference(getApplicationContext(), "GroupPropID", ""));
										}
										if(!appUtils.getPreference(getApplicationContext(), "UserID", "").equals("")){
												requestJson.put("userId", appUtils.getPreference(getApplicationContext(), "UserID", ""));
										}
										requestJson.put("checkIn", fromIsoDate);
										// checkIn and checkOut are both the from date, so the
										// limits and permissions come from that single day,
										// whatever range is chosen.
										requestJson.put("checkOut", fromIsoDate);
										requestJson.put("roomId", roomId);
										requestJson.put("deviceType", "ANDROID");
										requestJson.put("action", "stayviewmangeavailablity");

										responseText = appUtils.postRequest(requestJson.toString());

										// An empty response string is handled as a server error;
										// any other text is parsed as JSON and a non-JSON reply
										// throws into the outer catch.
										if(responseText.equals("")){
												runOnUiThread(new Runnable() {
														@Override
														public void run() {
																try{
																		appUtils.showDialog(MngRoomUpdBulk.this, getResources().getString(R.string.serverError), "Oops...");
																}catch (final Exception e){
																		Log.e("MisalinMaxError", e.getMessage());
																		e.printStackTrace();
																}
														}
												});
										}
										else{

												requestJson = new JSONObject(responseText);
												// Any status other than the string "false" counts as
												// success.
												if(!requestJson.getString("status").equals("false")){

														dealsKeys = new JSONArray();

														// The room's entry under dealsdata is keyed by the
														// room id with a leading underscore; names() gives
														// the keys of its children.
														dealsKeys = requestJson
																.getJSONObject("data")
																.getJSONObject("dealsdata")
																.getJSONObject("_" + roomId)
																.names();

														for(int j=0; j<dealsKeys.length(); j++){

																// Each child value is itself a JSON string and is
																// parsed again; when several children carry
																// totalRooms or minimumRate, the last one read wins.
																JSONObject roomCriteriaJson = new JSONObject(requestJson
																		.getJSONObject("data")
																		.getJSONObject("dealsdata")
																		.getJSONObject("_" + roomId)
																		.getString(dealsKeys.get(j).toString()));

																if(roomCriteriaJson.has("totalRooms")){
																		totalRooms = roomCriteriaJson.getInt("totalRooms");
																}

																if(roomCriteriaJson.has("minimumRate")){
																		minimumRate = roomCriteriaJson.getInt("minimumRate");
																}
														}

														// getString throws if any of these keys is absent,
														// which abandons the whole load, so the UI runnable
														// below is never posted.
														if(requestJson.getJSONObject("data").getJSONObject("dealsdata").getString("AllowEditInv").equals("N")){
																allowEditInv = false;
														}

														if(requestJson.getJSONObject("data").getJSONObject("dealsdata").getString("AllowEditRate").equals("N")){
																allowEditRate = false;
														}

														if(requestJson.getJSONObject("data").getJSONObject("dealsdata").getString("AllowViewInv").equals("N")){
																allowViewInv = false;
														}

														if(requestJson.getJSONObject("data").getJSONObject("dealsdata").getString("AllowViewRate").equals("N")){
																allowViewRate = false;
														}

														if(requestJson.getJSONObject("data").getJSONObject("dealsdata").getJSONObject("propertyPermission").getString("dripFeed").equals("N")){
																allowDripFeed = false;
														}

														if(requestJson.getJSONObject("data").getJSONObject("dealsdata").getJSONObject("propertyPermission").getString("isDynamic").equals("N")){
																isDynamic = false;
														}

														if(requestJson.getJSONObject("data").getJSONObject("dealsdata").getJSONObject("propertyPermission").getString("BEDiscount").equals("N")){
																allowBEDiscount = false;
														}

														// PMS restrictions apply only when a pmsPermission
														// object exists and its pmsInterface is "Y"; each
														// flag then turns off only for an explicit "N".
														if(requestJson.getJSONObject("data").getJSONObject("dealsdata").has("pmsPermission")){

																JSONObject pmsPermissionJson = requestJson
																		.getJSONObject("data")
																		.getJSONObject("dealsdata")
																		.getJSONObject("pmsPermission");

																if(pmsPermissionJson.getString("pmsInterface").equals("Y")){

																		if(pmsPermissionJson.has("AllowInv") && pmsPermissionJson.getString("AllowInv").equals("N")){
																				allowPmsInv = false;
																		}

																		if(pmsPermissionJson.has("AllowRate") && pmsPermissionJson.getString("AllowRate").equals("N")){
																				allowPmsRate = false;
																		}

																		if(pmsPermissionJson.has("allow_restriction") && pmsPermissionJson.getString("allow_restriction").equals("N")){
																				allowPmsRestriction = false;
																		}

																}
														}

														runOnUiThread(new Runnable() {
																@Override
																public void run() {
																		try {

																				// The input rows and update button are revealed only
																				// after a successful load.
																				blockRowLayout.setVisibility(View.VISIBLE);
																				updateButton.setVisibility(View.VISIBLE);

																				// For rooms that are not linked the server's
																				// AllowViewInv is overridden to true, so only a
																				// linked room can have its inventory controls
																				// hidden; rate visibility is forced on for every
																				// room.
																				if(!isLinkedRoom){
																						allowViewInv	= true;
																				}
																				allowViewRate	= true;

																				if(!allowViewInv){
																						availabilityCtrl.setVisibility(View.GONE);
																						dripFeedCtrl.setVisibility(View.GONE);
																				}
																				else{
																						// The number passed here is 5, where resetFields
																						// passed 9, and totalRooms now holds the loaded
																						// value.
																						availabilityCtrl.setValues("", 0, totalRooms, "Availability", 5, roomTypeLabel.getText().toString());
																						dripFeedCtrl.setValues("", 0, totalRooms, "Drip Feed", 5, roomTypeLabel.getText().toString());

																						if(!allowEditInv){
																								availabilityCtrl.disableControls();
																								dripFeedCtrl.disableControls();
																						}
																				}

																				if(!allowViewRate){
																						ratesCtrl.setVisibility(View.GONE);
																						seasonalRackCtrl.setVisibility(View.GONE);
																				}

																				ratesCtrl.setValues("", minimumRate, 999999998, "Rates", 9, roomTypeLabel.getText().toString());
																				seasonalRackCtrl.setValues("", minimumRate, 999999998, "Seasonal Rack", 9, roomTypeLabel.getText().toString());
																				minStayCtrl.setValues("", 0, 998, "Min Stay", 3, roomTypeLabel.getText().toString());
																				maxStayCtrl.setValues("", 0, 998, "Max Stay", 3, roomTypeLabel.getText().toString());
																				// After a load the stop sell limit is bounded by
																				// totalRooms, where resetFields used a fixed large
																				// value.
																				stopSellLimitCtrl.setValues("", 0, totalRooms, "Stop Sell Limit", 5, roomTypeLabel.getText().toString());

																				// Without edit-rate permission every rate and
																				// restriction control is locked, not only the rates.
																				if(!allowEditRate){
																						ratesCtrl.disableControls();
																						seasonalRackCtrl.disableControls();
																						minStayCtrl.disableControls();
																						maxStayCtrl.disableControls();
																						stopSellSegment.disableControls();
																						stopSellLimitCtrl.disableControls();
																						ctaSegment.disableControls();
																						ctdSegment.disableControls();
																				}

																				if(!allowBEDiscount){
																						// INVISIBLE, unlike the GONE used above, keeps the
																						// control's space in the layout so the rows do not
																						// shift.
																						seasonalRackCtrl.setVisibility(View.INVISIBLE);
																				}

																				if(!allowDripFeed){
																						dripFeedCtrl.setVisibility(View.INVISIBLE);
																				}

																				// PMS checks run after the edit-permission checks,
																				// so a control is locked when either source forbids
																				// it; nothing here re-enables a control, which is
																				// left to resetFields.
																				if(!allowPmsInv){
																						availabilityCtrl.disableControls();
																				}

																				if(!allowPmsRate){
																						ratesCtrl.disableControls();
																				}

																				if(!allowPmsRestriction){
																						minStayCtrl.disableControls();
																						maxStayCtrl.disableControls();
																						stopSellSegment.disableControls();
																						ctaSegment.disableControls();
																						ctdSegment.disableControls();
																				}

																		}catch (final Exception e){ e.printStackTrace(); }
																}
														});
												}
												else{
														runOnUiThread(new Runnable() {
																@Override
																public void run() {
																		try {
																				// The message dialog is shown only when
																				// handleSessionError returns false for that message.
																				if(!appUtils.handleSessionError(requestJson.getString("message"), getApplicationContext())) {
																						appUtils.showDialog(MngRoomUpdBulk.this, requestJson.getString("message"), "Oops...");
																				}
																		}catch (final Exception e){ e.printStackTrace(); }
																}
														});
												}
										}
								} catch(final Exception e) {
										e.printStackTrace();
								}
								finally {
										// Runs on the worker thread whether the request succeeded,
										// failed or threw, so the blocking dialog always closes.
										progressDialog.dismiss();
								}
						}
				});
				thread.start();
		}

		/**
		 * Builds one per-day object from the current control values for every day in the chosen
		 * range and posts them in one request; on success it flags the update and closes the
		 * activity, otherwise it reports the server message or a server error.
		 */
		public void submitUpdate(){
				final ProgressDialog progressDialog =  new ProgressDialog(MngRoomUpdBulk.this);
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				progressDialog.show();
				progressDialog.setContentView(R.layout.customprogress);
				ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
				progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);

				Thread thread =  new Thread(new Runnable() {
						@Override
						public void run() {
								try {

										requestJson = new JSONObject();
										JSONObject dateCriteriaJson = new JSONObject();
										JSONObject roomCriteriaJson = new JSONObject();

										// This counts whole days from the millisecond gap, rounded,
										// so a daylight-saving shift of an hour does not drop the
										// last day. For example, 1 to 5 March gives 4, and the loop
										// sends 5 dates because it runs from 0 to 4 inclusive.
										long noOfDays = Math.round((toDate.getTime() - fromDate.getTime()) / (1000.0 * 60 * 60 * 24));
										// Starts from midnight of the from date, parsed from its
										// ISO string, so each generated key is a clean calendar
										// day.
										Date dateCriteriaDate = isoFormat.parse(fromIsoDate);

										for (int n = 0; n <= noOfDays; n++) {

												// Every day receives the same values; a control left
												// empty is omitted from the object instead of being
												// sent as an empty string.
												JSONObject dateWiseJson = new JSONObject();

												if(!availabilityCtrl.getText().equals("")){
														dateWiseJson.put("avail", availabilityCtrl.getText());
												}

												if(!dripFeedCtrl.getText().equals("")){
														dateWiseJson.put("dripfeed", dripFeedCtrl.getText());
												}

												if(!ratesCtrl.getText().equals("")){
														dateWiseJson.put("rate", ratesCtrl.getText());
												}

												if(!seasonalRackCtrl.getText().equals("")){
														dateWiseJson.put("BEDiscount", seasonalRackCtrl.getText());
												}

												if(!minStayCtrl.getText().equals("")){
														dateWiseJson.put("minStay", minStayCtrl.getText());
												}

												if(!maxStayCtrl.getText().equals("")){
														dateWiseJson.put("maxStay", maxStayCtrl.getText());
												}

												if(!stopSellLimitCtrl.getText().equals("")){
														dateWiseJson.put("stopsellLimit", stopSellLimitCtrl.getText());
												}

												if(!stopSellSegment.getData().equals("")){
														dateWiseJson.put("stopSell", stopSellSegment.getData());
												}

												if(!ctaSegment.getData().equals("")){
														dateWiseJson.put("closeForArrival", ctaSegment.getData());
												}

												if(!ctdSegment.getData().equals("")){
														dateWiseJson.put("closeForDeparture", ctdSegment.getData());
												}

												// The map is keyed by yyyy-MM-dd; for a range from
												// the 1st to the 3rd of a month noOfDays is 2 and
												// the loop writes three keys, for the 1st, 2nd and
												// 3rd.
												dateCriteriaJson.put(new SimpleDateFormat("yyyy-MM-dd",  Locale.US).format(dateCriteriaDate), dateWiseJson);

												// Calendar.add rolls across month and year ends, so
												// the last day of a month is followed by the first
												// of the next.
												Calendar dateCalendar = Calendar.getInstance();
												dateCalendar.setTime(dateCriteriaDate);
												dateCalendar.add(Calendar.DAY_OF_MONTH, 1);
												dateCriteriaDate = dateCalendar.getTime();
										}

										requestJson.put("propertyId", appUtils.getPreference(getApplicationContext(), "SinglePropID", ""));
										requestJson.put("token", appUtils.getPreference(getApplicationContext(), "TokenNo", ""));
										if(appUtils.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true")){
												requestJson.put("groupId", appUtils.getPreference(getApplicationContext(), "GroupPropID", ""));
										}
										if(!appUtils.getPreference(getApplicationContext(), "UserID", "").equals("")){
												requestJson.put("userId", appUtils.getPreference(getApplicationContext(), "UserID", ""));
										}

										// The payload nests as data, then roomId, then date, then
										// fields, and roomId is also sent at the top level.
										roomCriteriaJson.put(roomId, dateCriteriaJson);

										requestJson.put("data", roomCriteriaJson);
										requestJson.put("roomId", roomId);
										requestJson.put("deviceType", "ANDROID");
										requestJson.put("action", "updateavailablity");

										responseText = appUtils.postRequest(requestJson.toString());
										// A non-empty reply is parsed and then read on the UI
										// thread through the shared requestJson field.
										if(!responseText.equals("")){
												requestJson = new JSONObject(responseText);
												runOnUiThread(new Runnable() {
														@Override
														public void run() {
																try {
																		if(!requestJson.getString("status").equals("false")){
																				// The isUpdated preference is left behind for the
																				// next screen to see. homeKeyWatcher is
																				// unregistered before finish so the home-key watcher
																				// doesn't outlive this activity.
																				appUtils.setPreference(getApplicationContext(), "isUpdated", "true");
																				Toast.makeText(getApplicationContext(), requestJson.getString("message"), Toast.LENGTH_LONG).show();
																				homeKeyWatcher.unregister();
																				finish();
																		}
																		else{
																				if(!appUtils.handleSessionError(requestJson.getString("message"), getApplicationContext())) {
																						appUtils.showDialog(MngRoomUpdBulk.this, requestJson.getString("message"), "Oops...");
																				}
																		}
																}catch (final Exception e){ e.printStackTrace(); }
														}
												});
										}
										else{
												runOnUiThread(new Runnable() {
														@Override
														public void run() {
																try{
																		appUtils.showDialog(MngRoomUpdBulk.this, getResources().getString(R.string.serverError), "Oops...");
																}catch (final Exception e){
																		Log.e("MisalinMaxError", e.getMessage());
																		e.printStackTrace();
																}
														}
												});
										}
								} catch(final Exception e) {
										e.printStackTrace();
								}
								finally {
										progressDialog.dismiss();
								}
						}
				});
				thread.start();
		}

		/**
		 * Sets up the screen: reads the room list, room id, room name, linked flag and date range
		 * from the Intent, loads the room's data, and wires the date pickers, room picker, reset,
		 * back and update actions.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.mng_room_upd_bulk);

				boolean isTablet = getResources().getBoolean(R.bool.isTablet);
				// Phones stay in portrait
				if (!isTablet) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}

				blockUpdLayout = (LinearLayout) findViewById(R.id.layoutBlkUpd);
				fromLayout = (LinearLayout) findViewById(R.id.layoutMngUpBFrom);
				toLayout = (LinearLayout) findViewById(R.id.layoutMngUpBTo);
				roomTypeLayout = (LinearLayout) findViewById(R.id.layoutMngUpBRoomType);
				blockRowLayout = (LinearLayout) findViewById(R.id.layoutBlkRow);
				roomTypeLabel = (TextView) findViewById(R.id.lblMngUpBType);
				fromLabel = (TextView) findViewById(R.id.lblMngUpBFrom);
				toLabel = (TextView) findViewById(R.id.lblMngUpBTo);
				backButton = (ImageView) findViewById(R.id.btnMngUpBBack);
				resetLabel = (TextView) findViewById(R.id.lblBulkUpdReset);
				availabilityCtrl = (NumberStappelBlk) findViewById(R.id.ctrlBlkAvail);
				dripFeedCtrl = (NumberStappelBlk) findViewById(R.id.ctrlBlkDrip);
				ratesCtrl = (NumberStappelBlk) findViewById(R.id.ctrlBlkRates);
				seasonalRackCtrl = (NumberStappelBlk) findViewById(R.id.ctrlBlkRack);
				minStayCtrl = (NumberStappelBlk) findViewById(R.id.ctrlBlkMinStay);
				maxStayCtrl = (NumberStappelBlk) findViewById(R.id.ctrlBlkMaxStay);
				stopSellLimitCtrl = (NumberStappelBlk) findViewById(R.id.ctrlBlkSsl);
				stopSellSegment = (SegmentControl) findViewById(R.id.ctrlBlkChkSs);
				ctaSegment = (SegmentControl) findViewById(R.id.ctrlBlkChkCta);
				ctdSegment = (SegmentControl) findViewById(R.id.ctrlBlkChkCtd);

				updateButton = (Button) findViewById(R.id.btnMngUpBlk);

				// An exception in this block, such as missing extras, an unparsable date or an
				// empty PropertyDate preference, skips resetFields and loadRoomData; the listeners
				// below are still attached.
				try {

						isoFormat = new SimpleDateFormat("yyyy-MM-dd",  Locale.US);

						appUtils = new WebServiceHelper();
						Intent i = getIntent();
						//get the attached bundle from intent
						if(i!= null){
								roomNames = new ArrayList<String>();

								// getExtras is dereferenced before the null check on roomArr, so a
								// launch without extras throws into the catch below.
								Object[] roomArr = (Object[]) getIntent().getExtras().getSerializable("roomArr");

								roomId = i.getStringExtra("RoomId");
								roomTypeLabel.setText(i.getStringExtra("RoomName"));
								isLinkedRoom = i.getBooleanExtra("isLinkedRoom", false);

								if(null != roomArr){

										roomArray = new String[roomArr.length][];
										for(int j = 0; j < roomArr.length; j++){
												String[] indexArray = (String[]) roomArr[j];
												roomArray[j] = indexArray;
												roomNames.add(roomArray[j][0]);

												// Preselects the row whose name matches the passed
												// room name; with no match the index stays 0, and
												// with duplicate names the last match is kept.
												if(roomTypeLabel.getText().toString().equals(roomArray[j][0])){
														selectedRoomIndex = j;
												}
										}
								}

								fromDate = isoFormat.parse(i.getStringExtra("RoomFromDate"));
								minPickerDate = isoFormat.parse(appUtils.getPreference(getApplicationContext(), "PropertyDate", ""));

								/* Set max picker date
								 */
								maxPickerDate = isoFormat.parse(appUtils.getPreference(getApplicationContext(), "PropertyDate", ""));

								// The from picker allows dates from the stored property date up to
								// one year after it.
								maxPickerDate.setYear(maxPickerDate.getYear() + 1);

								toDate = isoFormat.parse(i.getStringExtra("RoomToDate"));

								// loadDates must run after fromDate and toDate are set, because it
								// derives the label strings and the to-picker bounds from them.
								loadDates();

								fromLabel.setText(fromDisplay);
								toLabel.setText(toDisplay);
						}
						resetFields();
						loadRoomData();


				} catch (final Exception e) {
						e.printStackTrace();
				}


				backButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
								homeKeyWatcher.unregister();
								finish();
						}
				});


				// Clears only what the user entered; unlike resetFields it keeps the loaded
				// limits, permissions and disabled states.
				resetLabel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
								// Fades the tapped reset label in over 3000 ms as visual feedback.
								Animation fadeIn = new AlphaAnimation(0, 1);
								fadeIn.setInterpolator(new DecelerateInterpolator());
								fadeIn.setDuration(3000);


								v.startAnimation(fadeIn);

								availabilityCtrl.clearInput();
								dripFeedCtrl.clearInput();
								ratesCtrl.clearInput();
								seasonalRackCtrl.clearInput();
								minStayCtrl.clearInput();
								maxStayCtrl.clearInput();
								stopSellSegment.select(null, "");
								stopSellLimitCtrl.clearInput();
								ctaSegment.select(null, "");
								ctdSegment.select(null, "");
						}
				});

				blockUpdLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
								hideKeyboard();
						}
				});

				// Shows a dialog listing every room type, with the current one highlighted;
				// picking a different one reloads the form for that room.
				roomTypeLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

								final AlertDialog.Builder builder = new AlertDialog.Builder(MngRoomUpdBulk.this);
								final View dialogView = MngRoomUpdBulk.this.getLayoutInflater().inflate(R.layout.item_selection, null);

								builder.setView(dialogView);

								final AlertDialog dialog = builder.create();
								dialog.show();

								final float scale = getResources().getDisplayMetrics().density;

								TextView roomListTitle = (TextView) dialogView.findViewById(R.id.roomListTitle);
								ImageView roomListClose = (ImageView) dialogView.findViewById(R.id.roomListClose);
								View viewRoomListSearch = (View) dialogView.findViewById(R.id.viewRoomListSearch);
								SearchView srchRoomList = (SearchView) dialogView.findViewById(R.id.srchRoomList);
								final TableLayout tblRoomListItems = (TableLayout) dialogView.findViewById(R.id.tblRoomListItems);

								// The search field of the shared item_selection layout is hidden
								// because this list is not filtered.
								viewRoomListSearch.setVisibility(View.GONE);
								srchRoomList.setVisibility(View.GONE);

								roomListTitle.setText("Room Types");

								roomListClose.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View arg0) {
												dialog.dismiss();
										}
								});

								// Each row's content description holds its index as a string,
								// which is how this one shared listener knows which room was
								// tapped.
								final View.OnClickListener onItemClickListener = new View.OnClickListener() {
										@Override
										public void onClick(View view) {
												dialog.dismiss();
												// Tapping the room already selected only closes the
												// dialog, so no reload happens and entered values
												// are kept.
												if(selectedRoomIndex == Integer.parseInt(view.getContentDescription().toString())){
														return;
												}

												isLinkedRoom = false;
												selectedRoomIndex = Integer.parseInt(view.getContentDescription().toString());

												String selectedRoomName = roomNames.get(selectedRoomIndex);

												roomTypeLabel.setText(selectedRoomName);

												// roomNames and roomArray share the same order, so
												// the id and linked flag are read at
												// selectedRoomIndex once a name match confirms it
												// exists.
												for(String[] room : roomArray){
														if (selectedRoomName.equals(room[0])){

																roomId = roomArray[selectedRoomIndex][1];

																// Column 4 holding anything other than "0" marks the
																// room as linked, which loadRoomData uses to let the
																// server hide inventory controls.
																if(!roomArray[selectedRoomIndex][4].equals("0")){
																		isLinkedRoom = true;
																}

																// Resetting first clears the previous room's flags
																// and inputs before the new room's data arrives.
																resetFields();
																loadRoomData();
																break;
														}
												}
										}
								};


								for (int d = 0; d < roomNames.size(); d++){

										final TableRow newRow = new TableRow(getApplicationContext());
										newRow.setOnClickListener(onItemClickListener);
										newRow.setContentDescription(String.valueOf(d));
										tblRoomListItems.addView(newRow);

										LinearLayout newLayout = new LinearLayout(getApplicationContext());
										TableRow.LayoutParams param = new TableRow.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);
										newLayout.setPadding(0, 0, 0, 0);
										newLayout.setOrientation(LinearLayout.VERTICAL);
										// The selected row is tinted with a translucent version of
										// the spinner colour.
										if(selectedRoomIndex == d) newLayout.setBackgroundColor(Color.parseColor("#705575AD"));
										newLayout.setLayoutParams(param);
										newRow.addView(newLayout);

										TextView roomName = new TextView(getApplicationContext());
										roomName.setText(roomNames.get(d));
										roomName.setLayoutParams(new TableRow.LayoutParams(
												ViewGroup.LayoutParams.MATCH_PARENT,
												ViewGroup.LayoutParams.WRAP_CONTENT
										));
										// Converts dp to pixels and rounds to nearest: at density
										// 2.0, 30 dp becomes 30 * 2 + 0.5 = 60.5, truncated to 60
										// px.
										roomName.setPadding((int) (30 * scale + 0.5f), (int) (10 * scale + 0.5f), 0, (int) (10 * scale + 0.5f));
										roomName.setTextColor(Color.BLACK);
										newLayout.addView(roomName);

										View viewRowBorder = new View(getApplicationContext());
										// A 2 dp divider line below each room name.
										TableRow.LayoutParams rowBorderParam = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1 * (int) (2 * scale + 0.5f) );
										viewRowBorder.setBackgroundColor(getResources().getColor(R.color.viewBg));
										viewRowBorder.setLayoutParams(rowBorderParam);
										newLayout.addView(viewRowBorder);
								}
						}
				});


				// Opens a date picker seeded from the current from date and limited to the
				// property date range; a chosen from date at or after the to date moves the to
				// date onto it.
				fromLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
								String[] dateSplit = fromIsoDate.split("[-]");

								pickerYear = Integer.parseInt(dateSplit[0]);
								// pickerMonth is 1-based, as it comes from the ISO string. That is
								// why the dialog and init below subtract 1 for the 0-based month.
								pickerMonth = Integer.parseInt(dateSplit[1]);
								pickerDay = Integer.parseInt(dateSplit[2]);


								hideKeyboard();

								final DatePickerDialog datePicker =  new DatePickerDialog(MngRoomUpdBulk.this,
										new DatePickerDialog.OnDateSetListener() {

												@Override
												public void onDateSet(DatePicker view, int year,
														int month, int day) {
														try {
																// The picked date is rebuilt as year-month-day
																// without zero padding, e.g. month index 2 and day 5
																// give ...-3-5, which the yyyy-MM-dd parser still
																// accepts.
																fromDate = isoFormat.parse(year + "-" + (month + 1) + "-" + day);

																// toDate is pulled forward before loadDates runs, so
																// the ISO and display strings it derives already
																// reflect the new to date.
																if(fromDate.getTime() >= toDate.getTime()){
																		toDate = isoFormat.parse(year + "-" + (month + 1) + "-" + day);
																}

																loadDates();
																fromLabel.setText(fromDisplay);

																// After the first check made the dates equal, this
																// holds exactly when toDate was moved, and refreshes
																// the to label with the text loadDates just
																// produced.
																if(fromDate.getTime() >= toDate.getTime()){
																		toDate = isoFormat.parse(year + "-" + (month + 1) + "-" + day);
																		toLabel.setText(toDisplay);
																}

																return;
														} catch (final Exception e) {
																e.printStackTrace();
														}
												}
										}, pickerYear, pickerMonth - 1, pickerDay);
								// Bounds are set before init, so the picker opens on the current
								// from date within the allowed range.
								datePicker.getDatePicker().setMinDate(minPickerDate.getTime());
								datePicker.getDatePicker().setMaxDate(maxPickerDate.getTime());
								datePicker.getDatePicker().init(pickerYear, pickerMonth - 1, pickerDay, null);

								datePicker.show();
						}
				});

				// Opens a date picker for the to date, limited to the range loadDates derived from
				// the from date, from that day up to one month later.
				toLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
								String[] dateSplit = toIsoDate.split("[-]");

								pickerYear = Integer.parseInt(dateSplit[0]);
								pickerMonth = Integer.parseInt(dateSplit[1]);
								pickerDay = Integer.parseInt(dateSplit[2]);


								hideKeyboard();

								final DatePickerDialog datePicker =  new DatePickerDialog(MngRoomUpdBulk.this,
										new DatePickerDialog.OnDateSetListener() {

												@Override
												public void onDateSet(DatePicker view, int year,
														int month, int day) {
														try {
																toDate = isoFormat.parse(year + "-" + (month + 1) + "-" + day);

																loadDates();
																toLabel.setText(toDisplay);

																return;
														} catch (final Exception e) {
																e.printStackTrace();
														}
												}
										}, pickerYear, pickerMonth - 1, pickerDay);
								// Uses the to-picker bounds, so a to date before the from date
								// cannot be picked here.
								datePicker.getDatePicker().setMinDate(minToPickerDate.getTime());
								datePicker.getDatePicker().setMaxDate(maxToPickerDate.getTime());
								datePicker.getDatePicker().init(pickerYear, pickerMonth - 1, pickerDay, null);
								datePicker.show();
						}
				});


				// Requires at least one control to hold a value, checks numeric entries against
				// totalRooms and minimumRate, and only then calls submitUpdate.
				updateButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
								try {

										// Once one field is found non-empty, the later checks
										// short-circuit on isChanged.
										Boolean isChanged = false;

										if(!availabilityCtrl.getText().equals("")){
												isChanged = true;
										}

										if(!isChanged && !dripFeedCtrl.getText().equals("")){
												isChanged = true;
										}

										if(!isChanged && !ratesCtrl.getText().equals("")){
												isChanged = true;
										}

										if(!isChanged && !seasonalRackCtrl.getText().equals("")){
												isChanged = true;
										}

										if(!isChanged && !minStayCtrl.getText().equals("")){
												isChanged = true;
										}

										if(!isChanged && !maxStayCtrl.getText().equals("")){
												isChanged = true;
										}

										if(!isChanged && !stopSellSegment.getData().equals("")){
												isChanged = true;
										}

										if(!isChanged && !stopSellLimitCtrl.getText().equals("")){
												isChanged = true;
										}

										if(!isChanged && !ctaSegment.getData().equals("")){
												isChanged = true;
										}

										if(!isChanged && !ctdSegment.getData().equals("")){
												isChanged = true;
										}

										if(!isChanged){
												appUtils.showDialog(MngRoomUpdBulk.this, getResources().getString(R.string.chngUpdate), "Oops...");
												return;
										}

										// With totalRooms 10, an availability of 12 is rejected
										// with a message naming the room and focuses the control;
										// if the load failed, totalRooms is 0 and any positive
										// count is refused.
										if(!availabilityCtrl.getText().equals("") && Long.parseLong(availabilityCtrl.getText()) > totalRooms){
												appUtils.showDialog(MngRoomUpdBulk.this, "More than " + String.valueOf(totalRooms) + " rooms are not allowed for " + roomTypeLabel.getText().toString(), "Oops...");
												availabilityCtrl.requestFocus();
												return;
										}

										if(!dripFeedCtrl.getText().equals("") && Long.parseLong(dripFeedCtrl.getText()) > totalRooms){
												appUtils.showDialog(MngRoomUpdBulk.this, "More than " + String.valueOf(totalRooms) + " rooms are not allowed for " + roomTypeLabel.getText().toString(), "Oops...");
												dripFeedCtrl.requestFocus();
												return;
										}

										// With minimumRate 500, a rate of 400 is rejected; the
										// same floor applies to the seasonal rack.
										if(!ratesCtrl.getText().equals("") && Long.parseLong(ratesCtrl.getText()) < minimumRate){
												appUtils.showDialog(MngRoomUpdBulk.this, "Minimum allowed Rate is " + String.valueOf(minimumRate), "Oops...");
												ratesCtrl.requestFocus();
												return;
										}

										if(!seasonalRackCtrl.getText().equals("") && Long.parseLong(seasonalRackCtrl.getText()) < minimumRate){
												appUtils.showDialog(MngRoomUpdBulk.this, "Minimum allowed Rate is " + String.valueOf(minimumRate), "Oops...");
												seasonalRackCtrl.requestFocus();
												return;
										}

										if(!stopSellLimitCtrl.getText().equals("") && Long.parseLong(stopSellLimitCtrl.getText()) > totalRooms){
												appUtils.showDialog(MngRoomUpdBulk.this, "More than " + String.valueOf(totalRooms) + " rooms are not allowed for " + roomTypeLabel.getText().toString(), "Oops...");
												stopSellLimitCtrl.requestFocus();
												return;
										}

										submitUpdate();


								} catch(final Exception e){
										// Non-numeric text makes Long.parseLong throw, which ends
										// up here and shows the generic server error dialog.
										appUtils.showDialog(MngRoomUpdBulk.this, getResources().getString(R.string.serverError), "Oops...");
								}
						}});

        // Both callbacks are empty, so registering the watcher has no effect on this screen beyond
        // its registration.
        homeKeyWatcher.setListener(new OnHomePressedListener() {
            @Override
            public void onHomePressed() {

            }

            @Override
            public void onHomeLongPressed() {

            }
        });

        homeKeyWatcher.register();

		}

		@Override
		public void onBackPressed() {
				try {
						homeKeyWatcher.unregister();
						finish();
				} catch (Exception e) { e.printStackTrace(); }
		}

		@Override
		protected void onPause() {
				super.onPause();
				// recordHomeClick is handed the helper and the application context each time the
				// activity goes to the background.
				appUtils.recordHomeClick(getApplicationContext(), appUtils);
		}

		@Override
		protected void onResume() {
				// When the HomeClick preference is "true", the screen either finishes, if
				// isLoginBack is also "true", or starts LoginFourDigit; super.onResume runs in
				// every case.
				if(appUtils.getPreference(getApplicationContext(), "HomeClick", "").equals("true")){
						if(appUtils.getPreference(getApplicationContext(), "isLoginBack", "").equals("true")){
                homeKeyWatcher.unregister();
								finish();
						}else{
								startActivity(new Intent(getApplicationContext(), LoginFourDigit.class));
						}
				}

				super.onResume();
		}
}
