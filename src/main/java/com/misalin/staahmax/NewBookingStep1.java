/*
 * Collects the first step of a booking for one room and hands it to NewBookingStep2. onCreate
 * reads the room and the stay dates from the launching intent and finds the room's guest limit and
 * package in the roomArr rows. loadRates then posts the availability request on a worker thread,
 * which sums the nights' rates and takes the smallest free count into fields that the UI thread
 * uses once ratesLoaded is true. Next runs validateInputs, copies the entries and the loaded
 * values into extras, and starts step 2 with request code 1. onPause and onResume follow the
 * shared HomeClick preference, so a return from the background leads to the PIN screen.
 */
package com.misalin.staahmax;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * First step of a new booking, opened by Book on the Manage Rooms calendar: the room and the
 * dates, how many rooms and guests, the guest's name and comments. The nightly rates, the free
 * rooms and the currency come from the room values request; NewBookingStep2 then takes the
 * guest's contact details and sends the booking.
 */
public class NewBookingStep1 extends AppCompatActivity{

	WebServiceHelper helper;
	Intent bookingIntent;
	ImageView btnBack;
	TextView btnNext, roomLabel, datesLabel, rateLabel, currencyLabel;
	EditText roomsField, adultsField, childrenField, firstNameField, lastNameField, commentsField;

	/**
	 * packageId keeps "0" when roomArr has no row for roomId; nightlyRates holds each night's rate
	 * joined with "~" in night order.
	 */
	String roomId, roomName, packageId = "0", checkIn, checkOut, currency = "", currencyId = "", nightlyRates = "", serverResponse;
	/**
	 * freeRooms is the smallest availability over the stay's nights. maxGuest is the guest limit
	 * per room and stays 0 when the room isn't listed, so validation then refuses every entry,
	 * since at least one adult is required.
	 */
	int freeRooms = 0, maxGuest = 0;
	// the rate of one room for the whole stay
	double stayRate = 0;
	/**
	 * Written by the loading thread and read on the UI thread. ratesLoaded is set after the other
	 * stay values, so a true value means stayRate, freeRooms, currency and the card flags are
	 * already filled.
	 */
	Boolean ratesLoaded = false, collectCardDetails = false, paymentViaCard = false;
	JSONObject requestJson;
	/**
	 * Created with the field initialisers, before onCreate; the listener is set and the watcher
	 * registered at the end of onCreate, and each path here that calls finish unregisters it
	 * first.
	 */
	HomeKeyWatcher sessionTimer = new HomeKeyWatcher(NewBookingStep1.this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_booking_step1);

		/* To maintain Portrait view mode in Mobile Phones */
		if(!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		/* To maintain Portrait view mode in Mobile Phones */

		btnBack = (ImageView) findViewById(R.id.btnBookBack1);
		btnNext = (TextView) findViewById(R.id.lblBookNext1);
		roomLabel = (TextView) findViewById(R.id.lblBook1Room);
		datesLabel = (TextView) findViewById(R.id.lblBook1Dates);
		rateLabel = (TextView) findViewById(R.id.lblBook1Rate);
		currencyLabel = (TextView) findViewById(R.id.lblBook1Curr);
		roomsField = (EditText) findViewById(R.id.edtBook1Rooms);
		adultsField = (EditText) findViewById(R.id.edtBook1Adults);
		childrenField = (EditText) findViewById(R.id.edtBook1Children);
		firstNameField = (EditText) findViewById(R.id.edtBook1Fname);
		lastNameField = (EditText) findViewById(R.id.edtBook1Lname);
		commentsField = (EditText) findViewById(R.id.edtBook1Comments);

		helper = new WebServiceHelper();
		bookingIntent = getIntent();

		// Any failure here, such as a missing extra, a roomArr that isn't an Object[] of String[]
		// rows, or an unparsable date, is logged and skips loadRates; ratesLoaded then stays
		// false, so Next reports the server error.
		try{
			roomId = bookingIntent.getStringExtra("RoomId");
			roomName = bookingIntent.getStringExtra("RoomName");
			checkIn = bookingIntent.getStringExtra("RoomFromDate");
			checkOut = bookingIntent.getStringExtra("RoomToDate");

			// roomArr rows are {name, roomId, maxGuest, priority, packageId}
			Object[] rooms = (Object[]) bookingIntent.getExtras().getSerializable("roomArr");
			// Linear search on index 1: the first matching row wins and any later row with the
			// same id is ignored.
			for (int i = 0; i < rooms.length; i++) {
				String[] room = (String[]) rooms[i];
				if(room[1].equals(roomId)){
					maxGuest = Integer.parseInt(room[2]);
					packageId = room[4];
					break;
				}
			}

			// The stay dates arrive as yyyy-MM-dd and are shown as dd MMM yyyy; Locale.US keeps
			// both the parsing and the month abbreviations independent of the device language.
			SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
			roomLabel.setText(roomName);
			datesLabel.setText(dateFormat.format(dateParser.parse(checkIn)) + " - " + dateFormat.format(dateParser.parse(checkOut)));

			loadRates();

		}catch (Exception exception) {
			Log.e("PropertyAppError", "" + exception.getMessage());
			exception.printStackTrace();
		}

		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				onBackPressed();
			}
		});

		// the total follows the number of rooms
		roomsField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Before the rates arrive the label is left alone. An empty or non-numeric entry
				// counts as 0 rooms and shows 0.00.
				if(ratesLoaded)
					rateLabel.setText(String.format(Locale.US, "%.2f", stayRate * readNumber(roomsField)));
			}
		});

		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// verify inputs
				if(!validateInputs()){

					return;
				}

				try {
					// One room's stay rate times the rooms entered, two decimals in US style:
					// stayRate 320.0 and 2 rooms give "640.00". The same string goes out as both
					// total and rateactual.
					int rooms = readNumber(roomsField);
					String total = String.format(Locale.US, "%.2f", stayRate * rooms);

					// the countries offered in step 2, rows of {id, code, name}
					String[] countries = getResources().getStringArray(R.array.countries);
					// split takes a regular expression, so the pipe sits in a character class to
					// be matched literally; a bare "|" would split between every character.
					String[][] countryData = new String[countries.length][];
					for (int i = 0; i < countries.length; i++) {
						countryData[i] = countries[i].split("[|]");
					}

					Intent iStep2 = new Intent(NewBookingStep1.this, NewBookingStep2.class);
					iStep2.putExtra("collectCC", collectCardDetails.booleanValue());
					iStep2.putExtra("paymentviacc", paymentViaCard.booleanValue());
					Bundle bundle = new Bundle();
					bundle.putSerializable("countryData", countryData);
					iStep2.putExtras(bundle);

					// every room is booked for the same guest and the same number of guests
					for (int i = 1; i <= rooms; i++) {
						// Keys run from 1 to the room count: 2 rooms give firstName1, LastName1,
						// noOfAdult1, noOfChildren1 and the same four with 2. The counts are read
						// again for each room but come out the same each time.
						iStep2.putExtra("firstName" + i, firstNameField.getText().toString());
						iStep2.putExtra("LastName" + i, lastNameField.getText().toString());
						iStep2.putExtra("noOfAdult" + i, String.valueOf(readNumber(adultsField)));
						iStep2.putExtra("noOfChildren" + i, String.valueOf(readNumber(childrenField)));
					}
					iStep2.putExtra("noOfrooms", String.valueOf(rooms));
					iStep2.putExtra("total", total);
					iStep2.putExtra("currency", currency);
					iStep2.putExtra("currencyId", currencyId);
					iStep2.putExtra("checkIn", checkIn);
					iStep2.putExtra("checkOut", checkOut);
					iStep2.putExtra("roomId", roomId);
					iStep2.putExtra("packageId", packageId);
					iStep2.putExtra("packagename", roomName);
					iStep2.putExtra("bookingComments", commentsField.getText().toString());
					iStep2.putExtra("rateactual", total);
					iStep2.putExtra("baseRate", nightlyRates);
					iStep2.putExtra("rateoverride", "N");
					// no source in the app for these: no payment link expiry, extra guest
					// charges, taxes, cleaning fee, policy or add-ons
					iStep2.putExtra("expiryTime", "");
					iStep2.putExtra("extraAdultCharges", "0");
					iStep2.putExtra("extraChildCharges", "0");
					iStep2.putExtra("extotaladultcharges", "");
					iStep2.putExtra("extotalchildcharges", "");
					iStep2.putExtra("extraAdult", "0");
					iStep2.putExtra("extraChild", "0");
					iStep2.putExtra("stayTotalTax", "0");
					iStep2.putExtra("cleanfee", "0");
					iStep2.putExtra("policyId", "");
					iStep2.putExtra("policyType", "");
					iStep2.putExtra("addondata", "");

					// Request code 1 is what onActivityResult checks before closing this screen.
					startActivityForResult(iStep2, 1);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

				}catch (Exception exception) {
					Log.e("PropertyAppError", "" + exception.getMessage());
					exception.printStackTrace();
				}
			}
		});

		// The empty implementation keeps both default no-op methods; as OnHomePressedListener
		// states, setting any listener is what switches the watching on.
		sessionTimer.setListener(new OnHomePressedListener() {

		});
		sessionTimer.register();
	}

	// load the nightly rates, the free rooms and the currency of the stay
	private void loadRates(){

		// The dialog is shown on the UI thread before the worker starts and can't be cancelled, so
		// the form is blocked until the request ends; the worker's finally block dismisses it.
		final ProgressDialog progressDialog = new ProgressDialog(NewBookingStep1.this);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.show();
		progressDialog.setContentView(R.layout.customprogress);
		ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
		progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					// requestJson is a field; it is later replaced by the parsed reply, and the
					// failure Runnable reads its message from that reply.
					requestJson = new JSONObject();
					requestJson.put("propertyId", helper.getPreference(getApplicationContext(), "SinglePropID", ""));
					requestJson.put("token", helper.getPreference(getApplicationContext(), "TokenNo", ""));

					// if group hotel
					if(helper.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true"))
					{
						requestJson.put("groupId", helper.getPreference(getApplicationContext(), "GroupPropID", ""));
					}

					// if user registered
					if(!(helper.getPreference(getApplicationContext(), "UserID", "").equals(""))){

						requestJson.put("userId", helper.getPreference(getApplicationContext(), "UserID", ""));
					}

					requestJson.put("checkIn", checkIn);
					requestJson.put("checkOut", checkOut);
					requestJson.put("roomId", roomId);
					requestJson.put("deviceType", "ANDROID");
					requestJson.put("action", "stayviewmangeavailablity");

					// postRequest gives "" for a failed connection, a non-200 status or any
					// exception; that case is told apart from a real reply here.
					serverResponse = helper.postRequest(requestJson.toString());

					if (serverResponse.equals("")) {

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								helper.showDialog(NewBookingStep1.this, getResources().getString(R.string.serverError), "Oops...");
							}
						});

					} else {

						requestJson = new JSONObject(serverResponse);

						// Only the exact status "false" counts as a failure; any other value is
						// taken as success. A reply without status makes getString throw, which
						// ends in the catch below.
						if (!(requestJson.getString("status").equals("false"))) {

							JSONObject data = requestJson.getJSONObject("data");
							// Days are looked up under data.dealsdata."_"+roomId, keyed by the
							// yyyy-MM-dd date. Each day's value is itself a JSON string that is
							// parsed again inside the loop.
							JSONObject days = data.getJSONObject("dealsdata").getJSONObject("_" + roomId);
							SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
							Date departure = dateParser.parse(checkOut);
							Calendar night = Calendar.getInstance();
							night.setTime(dateParser.parse(checkIn));

							// every night from the arrival up to the departure day
							double rate = 0;
							// Starting at Integer.MAX_VALUE lets the first night set the minimum.
							// If check-out isn't after check-in the loop never runs, and the
							// MAX_VALUE check after it turns that into 0 free rooms.
							int free = Integer.MAX_VALUE;
							String rates = "";
							// Counts nights, not days: the departure day is excluded. Three nights
							// with avail 3, 1, 2 and rates 100, 120, 100 give free 1, rate 320 and
							// rates "100~120~100". A missing day key makes getString throw, so the
							// whole load fails.
							while (night.getTime().before(departure)) {

								JSONObject day = new JSONObject(days.getString(dateParser.format(night.getTime())));
								String avail = day.getString("avail");
								// The text "null" for a day's availability counts as 0, which
								// makes the whole stay unbookable.
								if(avail.equals("null")){
									avail = "0";
								}
								free = Math.min(free, Integer.parseInt(avail));
								rate += Double.parseDouble(day.getString("rate"));
								rates += (rates.equals("") ? "" : "~") + day.getString("rate");
								night.add(Calendar.DAY_OF_MONTH, 1);
							}

							stayRate = rate;
							nightlyRates = rates;
							freeRooms = free == Integer.MAX_VALUE ? 0 : free;
							currency = data.getString("currency");
							currencyId = data.getString("currencyId");
							// optString gives "" for an absent flag, so only an explicit "Y" turns
							// card collection or card payment on.
							collectCardDetails = data.optString("collectCC").equals("Y");
							paymentViaCard = data.optString("paymentviacc").equals("Y");
							ratesLoaded = true;

							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									currencyLabel.setText(currency);
									// Uses any room count typed while loading, so the price shows
									// right away.
									rateLabel.setText(String.format(Locale.US, "%.2f", stayRate * readNumber(roomsField)));
								}
							});

						} else {

							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									try {
										// A session error ends the session and opens Login instead
										// of showing the message; any other failure message is
										// shown as it came.
										if(!helper.handleSessionError(requestJson.getString("message"), getApplicationContext()))
											helper.showDialog(NewBookingStep1.this, requestJson.getString("message"), "Oops...");
									} catch (Exception exception) {
										Log.e("PropertyAppError", "" + exception.getMessage());
										exception.printStackTrace();
									}
								}
							});
						}
					}

				} catch (Exception exception) {
					// Parse errors, a missing key, or an unparsable date or number all end here.
					// The server-error dialog shows and ratesLoaded stays false, so Next refuses
					// to go on.
					Log.e("PropertyAppError", "" + exception.getMessage());
					exception.printStackTrace();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							helper.showDialog(NewBookingStep1.this, getResources().getString(R.string.serverError), "Oops...");
						}
					});

				}finally {
					// Runs on every path, including after a failure, so the blocking dialog never
					// stays up.
					progressDialog.dismiss();
				}
			}
		}).start();
	}

	// the whole number in the field, 0 when it holds none
	private int readNumber(EditText field){
		// Surrounding spaces are dropped. Empty text, letters, a sign alone or a value beyond int
		// range all give 0, which the range checks then refuse.
		try {
			return Integer.parseInt(field.getText().toString().trim());
		}catch (NumberFormatException ex){
			return 0;
		}
	}

	// validate the inputs
	private Boolean validateInputs(){

		// The trimmed names are written back, so the fields and the extras match. A name made only
		// of spaces becomes empty and fails its check below.
		firstNameField.setText(firstNameField.getText().toString().trim());
		lastNameField.setText(lastNameField.getText().toString().trim());

		// Checks run in this order and stop at the first failure, which shows one dialog and, for
		// a field error, focuses that field.
		if (!helper.isNetworkConnected(getApplicationContext())) {

			helper.showDialog(NewBookingStep1.this, getResources().getString(R.string.nwError), "Oops...");
			return false;
		}

		// without the rates there is nothing to book
		if (!ratesLoaded) {

			helper.showDialog(NewBookingStep1.this, getResources().getString(R.string.serverError), "Oops...");
			return false;
		}

		// freeRooms is 0 both for a night without availability and for a stay without nights.
		if (freeRooms < 1) {

			helper.showDialog(NewBookingStep1.this, getResources().getString(R.string.bk1NoRoom), "Oops...");
			return false;
		}

		// With 2 rooms free, 0 and 3 are refused while 1 and 2 pass; the message includes the free
		// count.
		if (readNumber(roomsField) < 1 || readNumber(roomsField) > freeRooms) {

			helper.showDialog(NewBookingStep1.this, getResources().getString(R.string.bk1RoomsFree, freeRooms), "Oops...");
			roomsField.requestFocus();
			return false;
		}

		if (readNumber(adultsField) < 1) {

			helper.showDialog(NewBookingStep1.this, getResources().getString(R.string.bk1Adults), "Oops...");
			adultsField.requestFocus();
			return false;
		}

		// The limit is per room and every room gets the same guests, so maxGuest 3 refuses 2
		// adults with 2 children.
		if (readNumber(adultsField) + readNumber(childrenField) > maxGuest) {

			helper.showDialog(NewBookingStep1.this, getResources().getString(R.string.bk1MaxGuest, maxGuest), "Oops...");
			adultsField.requestFocus();
			return false;
		}

		if (firstNameField.getText().toString().equals("")) {

			helper.showDialog(NewBookingStep1.this, getResources().getString(R.string.msgGuestFname), "Oops...");
			firstNameField.requestFocus();
			return false;
		}

		if (lastNameField.getText().toString().equals("")) {

			helper.showDialog(NewBookingStep1.this, getResources().getString(R.string.msgGuestLname), "Oops...");
			lastNameField.requestFocus();
			return false;
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// the booking is made: the calendar reloads its availability, and the caller gets RESULT_OK
		if(requestCode == 1 && resultCode == RESULT_OK){
			// Only RESULT_OK from step 2 under request code 1 closes this screen; a cancelled step
			// 2 leaves the form as it was. setResult passes the success on to this screen's own
			// caller.
			helper.setPreference(getApplicationContext(), "isUpdated", "true");
			setResult(RESULT_OK, new Intent());
			sessionTimer.unregister();
			finish();
		}
	}

	@Override
	public void onBackPressed() {

		// Unregistered before finish so the watcher doesn't outlive the screen.
		sessionTimer.unregister();
		NewBookingStep1.this.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// About a second later this checks whether the whole app has gone to the background; if
		// so, HomeClick is stored for onResume.
		helper.recordHomeClick(getApplicationContext(), helper);
	}

	@Override
	protected void onResume() {
		// after the Home key the screen closes (back from the PIN screen) or asks for the PIN
		if(helper.getPreference(getApplicationContext(), "HomeClick","")
				.equals("true")){
			// isLoginBack "true" closes this screen. Otherwise LoginFourDigit starts on top and
			// this screen stays beneath it; HomeClick isn't cleared here.
			if(helper.getPreference(getApplicationContext(), "isLoginBack","").equals("true")){
				sessionTimer.unregister();
				NewBookingStep1.this.finish();
			}else{
				startActivity(new Intent(getApplicationContext(), LoginFourDigit.class));
			}
		}
		// super.onResume runs after the check, so the PIN screen is started before this screen
		// finishes resuming.
		super.onResume();
	}
}
