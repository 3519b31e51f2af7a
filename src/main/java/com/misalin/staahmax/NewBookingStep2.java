/*
 * Runs the second booking step: it collects the lead guest's name, phone, email, address and
 * optional country, offers a payment-option dialog, then posts the whole booking as JSON from a
 * background thread. onCreate reads flags, the country table, room-1 names, total and currency
 * from the launching intent and wires the listeners. The Next button validates the form and opens
 * the dialog, whose Book button stores depositAmount, expiryTime and paymentChoice in fields that
 * submitBooking then reads along with the intent extras. An accepted response sets RESULT_OK and
 * finishes; failures are shown in dialogs. sessionTimer is registered at the end of onCreate and
 * unregistered before each finish call in this class.
 */
package com.misalin.staahmax;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The only setResult call is RESULT_OK after the server accepts a booking; the other exits finish
 * without setting a result here.
 */
public class NewBookingStep2 extends AppCompatActivity{
	
	AppClass app;
	WebServiceHelper helper;
	LinearLayout mainContainer, bookLayout;
	Intent bookingIntent;
	ImageView btnBack;
	TextView btnNext, rateLabel, currencyLabel, countryLabel;
	EditText firstNameField, lastNameField, phoneField, emailField, addressField, suburbField, cityField, postalCodeField;
	
	/**
	 * selectedCountryIndex is -1 while no country is chosen; the dialog sizes are filled in
	 * onCreate from the display metrics.
	 */
	int screenWidth=0, selectedCountryIndex = -1, dialogHeight=0, dialogWidth=0;
	/**
	 * Both flags come from intent extras and choose which payment options and labels the payment
	 * dialog shows.
	 */
	Boolean collectCardDetails = false, paymentViaCard = false;
	/**
	 * depositAmount, expiryTime and paymentChoice are written on the UI thread by the dialog's
	 * Book button and read by the worker thread in submitBooking.
	 */
	String serverResponse, depositAmount, expiryTime, paymentChoice;
	/**
	 * Holds the outgoing request, then is replaced by the parsed server response, which the
	 * UI-thread runnables posted by submitBooking read.
	 */
	JSONObject requestJson;
	/**
	 * Parallel to countryData: countryNames[i] is countryData[i][2], so a list row index selects
	 * both.
	 */
	String[] countryNames;
	String[][] countryData;
	/**
	 * Created with the activity, registered at the end of onCreate, and unregistered on each path
	 * in this class that calls finish.
	 */
	HomeKeyWatcher sessionTimer = new HomeKeyWatcher(NewBookingStep2.this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_booking_step2);
		
		/* To maintain Portrait view mode in Mobile Phones */
        if(!getResources().getBoolean(R.bool.isTablet))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        /* To maintain Portrait view mode in Mobile Phones */
		
		mainContainer = (LinearLayout) findViewById(R.id.layoutBook2Main);
		btnBack = (ImageView) findViewById(R.id.btnBookBack2);
		btnNext = (TextView) findViewById(R.id.lblBookNext2);
		bookLayout = (LinearLayout) findViewById(R.id.layoutBook2);
		rateLabel = (TextView) findViewById(R.id.lblBook2Rate);
        currencyLabel = (TextView)findViewById(R.id.lblBook2Curr);
        firstNameField = (EditText) findViewById(R.id.edtBook2Fname);
        lastNameField = (EditText) findViewById(R.id.edtBook2Lname);
        phoneField = (EditText) findViewById(R.id.edtBook2Number);
        emailField = (EditText) findViewById(R.id.edtBook2Email);
        addressField = (EditText) findViewById(R.id.edtBook2Address);
        suburbField = (EditText) findViewById(R.id.edtBook2Suburb);
        cityField = (EditText) findViewById(R.id.edtBook2City);
        postalCodeField = (EditText) findViewById(R.id.edtBook2PinCode);
        countryLabel = (TextView)findViewById(R.id.lblBook2Country);
		
		try{
			app=(AppClass)getApplicationContext();
			mainContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// For a 1080 x 1920 display: dialogHeight = 1920*70/100 = 1344 and dialogWidth =
			// 1080*90/100 = 972.
			dialogHeight=metrics.heightPixels*70/100;
			screenWidth=metrics.widthPixels;
			dialogWidth=screenWidth*90/100;
			// The same 1080 width becomes 1080 - 108 = 972 here; integer division truncates before
			// the subtraction.
			screenWidth=screenWidth-(screenWidth*10/100);
	        
	        bookingIntent = getIntent();
	        helper=new WebServiceHelper();
	        
	        if(bookingIntent!=null){
	        
				// Both flags default to false when the extra is absent.
				collectCardDetails= bookingIntent.getBooleanExtra("collectCC", false);
				paymentViaCard = bookingIntent.getBooleanExtra("paymentviacc", false);
				// The extra is read as an array of objects; each element is cast to a String[] row
				// below.
				Object[] dataCountry = (Object[])getIntent().getExtras().getSerializable("countryData");
				
				if(dataCountry!=null){
					
					// The second dimension of 3 is only the initial allocation; each row is then
					// replaced by the passed array, whatever its length.
					countryData = new String[dataCountry.length][3];
					countryNames = new String[dataCountry.length];
					
					for (int i = 0; i < dataCountry.length; i++) {
						countryData[i] = (String[])dataCountry[i];
						// Index 2 of a row is the name shown in the picker; getCountryCode returns
						// index 0 of the row whose name matches.
						countryNames [i] =countryData[i][2];
					}
				}
				
				// fill the fields with the booking data
				
				firstNameField.setText(bookingIntent.getStringExtra("firstName1"));
				// Room 1's names prefill the lead-guest fields; submitBooking still sends
				// firstName1 and LastName1 from the intent, separately from these edited fields.
				lastNameField.setText(bookingIntent.getStringExtra("LastName1"));
				// The total shown here later prefills the dialog's rate and deposit, and is sent
				// as depositamount when the payment option is not chosen.
				rateLabel.setText(bookingIntent.getStringExtra("total"));
				currencyLabel.setText(bookingIntent.getStringExtra("currency"));
				
			}else{
				Toast.makeText(getApplicationContext(), "Some Error occur while processing booking.\nPlease try after some time.", Toast.LENGTH_LONG).show();
				sessionTimer.unregister();
				NewBookingStep2.this.finish();
			}
		
		}catch (Exception exception) {
			// Any failure during setup is only logged; the click listeners below are still
			// attached.
			Log.e("PropertyAppError", exception.getMessage());
			exception.printStackTrace();
		}
		
		
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Routes through onBackPressed so the timer is unregistered and the slide
				// transition is applied.
				onBackPressed();	
			}
		});
		
		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// verify inputs  
				if(!validateInputs()){

					// validateInputs has already shown the matching message and focused the bad
					// field.
					return;
				}

				// remove the focus from the current view 
				firstNameField.clearFocus();
				lastNameField.clearFocus();
				phoneField.clearFocus();
				emailField.clearFocus();

				// Cleared on each Next press so a previous dialog's values are not reused.
				depositAmount = "";
				expiryTime = "";
				paymentChoice ="";

				try {

					android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(NewBookingStep2.this);
					LayoutInflater inflater = getLayoutInflater();
					View dlgView = inflater.inflate(R.layout.new_booking_step3, null);
					alertDialog.setView(dlgView);

					final android.support.v7.app.AlertDialog dlg = alertDialog.create(); 
					// The transparent window background lets the inflated layout provide the
					// dialog's visible shape.
					dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dlg.show();

					final LinearLayout emailOptionLayout, detailsLayout, depositAmtlayout;
					ImageView close;
					final TextView rate, currency;
					final EditText depositAmt, expiryDay;
					final CheckBox pay, noPay, noPayEmail;
					Button button;

					emailOptionLayout = (LinearLayout) dlgView.findViewById(R.id.layoutSrch2);
					detailsLayout = (LinearLayout) dlgView.findViewById(R.id.layoutBook3);
					depositAmtlayout = (LinearLayout) dlgView.findViewById(R.id.layoutBook3DepAmt);
					close = (ImageView) dlgView.findViewById(R.id.imgBook3Close);
					rate = (TextView) dlgView.findViewById(R.id.lblBook3Rate);
					currency = (TextView) dlgView.findViewById(R.id.lblBook3Curr);
					depositAmt = (EditText) dlgView.findViewById(R.id.edtBook3Amt);
					expiryDay = (EditText) dlgView.findViewById(R.id.edtBook3ExpLink);
					pay = (CheckBox) dlgView.findViewById(R.id.chkBook3Pay);
					noPay = (CheckBox) dlgView.findViewById(R.id.chkBook3NoPay);
					noPayEmail = (CheckBox) dlgView.findViewById(R.id.chkBook3NoPayEmail);
					button = (Button) dlgView.findViewById(R.id.btnBook3);


					rate.setText(rateLabel.getText().toString());
					currency.setText(currencyLabel.getText().toString());
					// The deposit starts at the full total, so an untouched deposit equals the
					// total and passes the size check below.
					depositAmt.requestFocus();
					depositAmt.setText(rate.getText().toString());
					// The expiry comes from the intent and is reformatted by the expiry watcher as
					// soon as it is set.
					expiryDay.setText(bookingIntent.getStringExtra("expiryTime"));

					if(collectCardDetails){

						// With both flags true this reads "Payment Via Email"; with only
						// collectCardDetails true, "Card Collection Via Email".
						pay.setText((paymentViaCard? "Payment" : "Card Collection")+" Via Email");
						emailOptionLayout.setVisibility(View.VISIBLE);
					}

					if(!collectCardDetails){
						// Without card collection the no-payment box starts checked, so
						// paymentChoice becomes "N" unless the user changes it.
						noPay.setChecked(true);
					}

					// Both flags true gives "No Payment"; collectCardDetails false gives "Email"
					// whatever paymentViaCard is; otherwise "No Card Collection".
					noPay.setText(
							(paymentViaCard & collectCardDetails )? "No Payment" : 
								(!collectCardDetails)? "Email" : "No Card Collection");

					// Both flags true gives "No Payment - No Email"; collectCardDetails false
					// gives " No Email" with a leading space.
					noPayEmail.setText(((paymentViaCard && collectCardDetails)? "No Payment -" :
						(!collectCardDetails)? "" : "No Card Collection -")
						+" No Email");

					if(!paymentViaCard){
						// Hiding this row also turns off the deposit-versus-total check in the
						// Book handler, which tests its visibility.
						depositAmtlayout.setVisibility(View.GONE);
					}

					// close dialog
					close.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dlg.dismiss();
						}
					});

					// choose payment option
					pay.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							
							// Selections 1, 2 and 3 match the three boxes; selectPaymentOption
							// unchecks all three and rechecks one, so they act like radio buttons.
							selectPaymentOption(pay, noPay, noPayEmail, detailsLayout, 1);
						}
					});

					// choose no payment option
					noPay.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							selectPaymentOption(pay, noPay, noPayEmail, detailsLayout, 2);
						}
					});

					// choose no payment and email options
					noPayEmail.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							selectPaymentOption(pay, noPay, noPayEmail, detailsLayout, 3);
						}
					});

					// Strip leading zeros from the entered number
					depositAmt.addTextChangedListener(new TextWatcher() {
						// setText inside afterTextChanged fires afterTextChanged again; this flag
						// makes the nested call return at once.
						boolean isEditing;

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {

						}

						@Override
						public void afterTextChanged(Editable s) {
							
							if (isEditing) return;
							isEditing = true;

							// The lookahead needs a digit after the zeros, so "000" becomes "0"
							// and "0.75" is left alone, since its zero is followed by a dot.
							if(! depositAmt.getText().toString().equals(""))
							{
								// Dropping the leading zeros turns "007" into "7" and keeps a
								// decimal amount such as "250.50" as typed. The cursor then moves
								// to the end because setText resets the selection.
								depositAmt.setText(depositAmt.getText().toString().replaceFirst("^0+(?=\\d)", ""));
								depositAmt.setSelection(depositAmt.getText().length());
							}

							isEditing = false;
						}
					});


					// Strip leading zeros from the entered number
					expiryDay.addTextChangedListener(new TextWatcher() {
						// Same re-entry guard as the deposit watcher, for the setText call below.
						boolean isEditing;

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {

						}

						@Override
						public void afterTextChanged(Editable s) {
							
							if (isEditing) return;
							isEditing = true;

							if(!expiryDay.getText().toString().equals("")){
								// Parsing to a long and printing it back drops leading zeros:
								// "030" becomes "30" and "0" stays "0".
								expiryDay.setText(String.valueOf(Long.parseLong(expiryDay.getText().toString())));
								expiryDay.setSelection(expiryDay.getText().length());
							}

							isEditing = false;
						}
					});

					// start booking
					button.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							// Network is checked again here because the dialog can stay open after
							// validateInputs checked it.
							if(!helper.isNetworkConnected(getApplicationContext())){

								helper.showDialog(NewBookingStep2.this, getResources().getString(R.string.nwError), "Oops...");
								return;
							}

							// These values are stored before the deposit check; paymentChoice is
							// "Y" when pay is checked, "N" when noPay is, and "D" otherwise,
							// including when no box is checked.
							depositAmount =depositAmt.getText().toString();
							if(expiryDay.getText().toString().equals("")){
								expiryDay.setText("");
							}

							// set expiry time
							expiryTime = expiryDay.getText().toString();

							// set payment choice
							paymentChoice=
									pay.isChecked()? "Y" : noPay.isChecked()? "N" : "D";

							// verify if deposit amount is larger than the total amount
							if(depositAmtlayout.getVisibility() != View.GONE && !depositAmt.getText().toString().equals(""))
							{
								// Only when the deposit row is visible and non-empty: a deposit of
								// 600 against a total of 500 shows the error and keeps the dialog
								// open.
								if(Double.parseDouble(depositAmt.getText().toString())>
								Double.parseDouble(rate.getText().toString())){

									helper.showDialog(NewBookingStep2.this, getResources().getString(R.string.depAmtLarge), "Oops...");
									return;

								}
							}

							// The dialog is dismissed before submitBooking shows its own progress
							// dialog.
							dlg.dismiss();

							// Send booking request to server
							submitBooking();
						}
					});

				}catch (Exception exception) {
					Log.e("PropertyAppError", exception.getMessage());
					exception.printStackTrace();
				}

			}
		});
		
		
		bookLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the form background calls the helper's keyboard method for the whole
				// activity.
				helper.hideKeyboard(NewBookingStep2.this);
	    		
			}
		});
		
		countryLabel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
					AlertDialog.Builder dialog = new AlertDialog.Builder(NewBookingStep2.this);
					LayoutInflater inflater = getLayoutInflater();
					View dlgView = inflater.inflate(R.layout.item_selection, null);
					dialog.setView(dlgView);

					final AlertDialog customDialog = dialog.create(); 
					// Density turns the dp sizes below into pixels.
					float scale = getApplicationContext().getResources().getDisplayMetrics().density;

					TextView title;
					ImageView close;
					View searchLayout;
					SearchView search;
					TableLayout tableLayout;
					LinearLayout singleLayout;
					Button clearButton;

					title = (TextView) dlgView.findViewById(R.id.roomListTitle);
					close = (ImageView) dlgView.findViewById(R.id.roomListClose);
					searchLayout = dlgView.findViewById(R.id.viewRoomListSearch);
					search = (SearchView) dlgView.findViewById(R.id.srchRoomList);
					tableLayout = (TableLayout) dlgView.findViewById(R.id.tblRoomListItems);
					singleLayout = (LinearLayout) dlgView.findViewById(R.id.layoutRoomListBottom);
					clearButton = (Button) dlgView.findViewById(R.id.btnRoomListItemsBottom);

					// The shared item-selection layout is reused: its search views are hidden and
					// its bottom button serves as Clear.
					singleLayout.setVisibility(View.VISIBLE);
					searchLayout.setVisibility(View.GONE);
					search.setVisibility(View.GONE);
					title.setText("Select Country");

					close.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							customDialog.dismiss();
						}
					});

					// clear country selection
					clearButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							countryLabel.setText("");
							// With the label empty, submitBooking sends an empty countryId instead
							// of calling getCountryCode.
							selectedCountryIndex = -1;
							customDialog.dismiss();
						}
					});

					OnClickListener countryClickListener = new OnClickListener() {

						@Override
						public void onClick(View v) {

							customDialog.dismiss();
							// add the selected country to the leading label
							selectedCountryIndex = Integer.parseInt(v.getContentDescription().toString());
							countryLabel.setText(countryNames[selectedCountryIndex]);
						}
					};

					// One row per country name, built in code: a weighted container, the name
					// text, then a border line.
					for (int i = 0; i < countryNames.length; i++) {

						TableRow tr = new TableRow(getApplicationContext());
						tr.setOnClickListener(countryClickListener);

						tr.setContentDescription(String.valueOf(i));
						tableLayout.addView(tr);

						LinearLayout rl = new LinearLayout(getApplicationContext());
						TableRow.LayoutParams trP = new TableRow.LayoutParams(0,LayoutParams.WRAP_CONTENT,1);
						rl.setPadding(0, 0, 0, 0);
						rl.setOrientation(LinearLayout.VERTICAL);

						// The current selection is highlighted, so reopening the picker shows the
						// previous choice.
						if(selectedCountryIndex==i){
							rl.setBackgroundColor(Color.parseColor("#705575AD"));
						}

						rl.setLayoutParams(trP);
						tr.addView(rl);

						TextView rowText = new TextView(getApplicationContext());
						rowText.setText(countryNames[i]);
						TableRow.LayoutParams txtParam = new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT);
						rowText.setLayoutParams(txtParam);
						// At a density of 2.0: 10*2+0.5 = 20.5 gives 20 px top and bottom and
						// 30*2+0.5 = 60.5 gives 60 px left; the border at 491 is 4 px.
						int txtTopBottom = (int) (10 * scale + 0.5f);
						int txtLeft = (int) (30 * scale + 0.5f);
						rowText.setPadding(txtLeft, txtTopBottom, 0, txtTopBottom);
						rowText.setTextColor(Color.BLACK);
						rl.addView(rowText);

						View border = new View(getApplicationContext());
						TableRow.LayoutParams trBorder = new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
								(int) (2 * scale + 0.5f));
						border.setBackgroundColor(getResources().getColor(R.color.viewBg));
						border.setLayoutParams(trBorder);
						rl.addView(border);

					}

					customDialog.show();

					// The decor view is measured unconstrained; if the list is taller than
					// bookLayout's measured height, the window is set to dialogWidth by
					// dialogHeight and centered vertically.
					customDialog.getWindow().getDecorView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					if (customDialog.getWindow().getDecorView().getMeasuredHeight() > bookLayout
							.getMeasuredHeight()) {
						customDialog.getWindow().setLayout(dialogWidth, dialogHeight);
						customDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);

					}
					
				}catch (Exception exception) {
					Log.e("PropertyAppError", exception.getMessage());
					exception.printStackTrace();
				}

			}
		});
		
		
		// The listener is an anonymous subclass with no overridden members.
		sessionTimer.setListener(new OnHomePressedListener() {

		});
		// Registered after the listener is set; each exit path calls unregister before finishing.
		sessionTimer.register();
	}

	
	
	@Override
	public void onBackPressed() {
		
		// Unregistering before finish matches the other exit paths; the slide animation reverses
		// the forward transition.
		sessionTimer.unregister();
		NewBookingStep2.this.finish();
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);  
	}
	
	/**
	 * A back key press with no repeat, on an SDK above 5, is routed to onBackPressed and consumed;
	 * other keys and repeats go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On BackPressed
        if ((Integer.parseInt(Build.VERSION.SDK) > 5)
                && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            onBackPressed();
            return true;
        }
		return super.onKeyDown(keyCode, event); 
		
	}
	
	@Override 
	protected void onPause() { 
		super.onPause();
		
		// Passes the helper to recordHomeClick on every pause, including a pause caused by a
		// dialog or another activity.
		helper.recordHomeClick(getApplicationContext(), helper);
	}
	
	@Override 
	protected void onResume() { 
		// When the "HomeClick" preference is "true", the screen either closes (if "isLoginBack" is
		// also "true") or opens LoginFourDigit on top of itself.
		if(helper.getPreference(getApplicationContext(), "HomeClick","")
				.equals("true")){
			if(helper.getPreference(getApplicationContext(), "isLoginBack","").equals("true")){
				sessionTimer.unregister();
				NewBookingStep2.this.finish();
			}else{
				startActivity(new Intent(getApplicationContext(), LoginFourDigit.class));
			}
		}
		// super.onResume runs after the check, so the finish or startActivity is issued before the
		// base resume.
		super.onResume();
	}
	
	// toggle the soft keyboard for the given view
  	private void hideKeyboard(View edtView){
  		try {
  			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
  			// Calls toggleSoftInputFromWindow with SHOW_FORCED on the view's window token, so the
  			// keyboard's result depends on its current state.
  			imm.toggleSoftInputFromWindow(
  					edtView.getApplicationWindowToken(),
  					InputMethodManager.SHOW_FORCED, 0);
  			
  		}catch(Exception ex){
  			Log.e("PropertyAppError", ex.getMessage());
  			ex.printStackTrace();
  		}
  		
  	}
  	
  	// selects the payment option
  	private void selectPaymentOption(CheckBox pay, CheckBox noPay, CheckBox noPayEmail, LinearLayout detailsLayout, int selection){
  		
  		// All three boxes are cleared first so exactly one ends up checked for a valid selection.
  		pay.setChecked(false);
		noPay.setChecked(false);
		noPayEmail.setChecked(false);

		switch (selection) {
		case 1:
			pay.setChecked(true);

			detailsLayout.setVisibility(View.VISIBLE);
			// The panel starts offset down by its measured height and slides up to its place over
			// 500 ms.
			TranslateAnimation animation = new TranslateAnimation(
					0.0f, // fromXDelta
					0.0f, // toXDelta
					detailsLayout.getMeasuredHeight(),
					0);
			animation.setDuration(500);
			// fillAfter keeps the panel at the animation's end position.
			animation.setFillAfter(true);
			detailsLayout.startAnimation(animation);

			break;

		case 2:
			noPay.setChecked(true);
			// Options 2 and 3 both hide the details panel; they differ only in which box stays
			// checked.
			hideWithAnimation(detailsLayout);
			break;

		case 3:
			noPayEmail.setChecked(true);
			hideWithAnimation(detailsLayout);
			break;
		}
  	}
  	
  	private void hideWithAnimation(View v){
  		// hide the view with animation
		TranslateAnimation animation = new TranslateAnimation(
				0.0f, 0.0f,
				0.0f,
				v.getHeight());

		// The view slides down by its current height over 500 ms.
		animation.setDuration(500);  // animation duration
		animation.setFillAfter(true);
		v.startAnimation(animation);  // start animation
		// Visibility becomes GONE in the same call that starts the slide.
		v.setVisibility(View.GONE);
  	}
  	
  	// validate the inputs
  	private Boolean validateInputs(){
  		
  		// Only these four fields are trimmed and written back; address, suburb, city and postal
  		// code are sent as typed.
  		firstNameField.setText(firstNameField.getText().toString().trim());
		lastNameField.setText(lastNameField.getText().toString().trim());
		emailField.setText(emailField.getText().toString().trim());
		phoneField.setText(phoneField.getText().toString().trim());

		// Checks run in a fixed order and stop at the first failure, so only one message appears
		// per press.
		if (!helper.isNetworkConnected(getApplicationContext())) {

			helper.showDialog(NewBookingStep2.this,
					getResources().getString(R.string.nwError),
					"Oops...");
			return false;
		}


		if (firstNameField.getText().toString()
				.equals("")) {

			helper.showDialog(NewBookingStep2.this,
					getResources().getString(
							R.string.msgGuestFname),
					"Oops...");
			firstNameField.requestFocus();
			hideKeyboard(firstNameField);
			return false;

		}

		if (lastNameField.getText().toString()
				.equals("")) {

			helper.showDialog(NewBookingStep2.this,
					getResources().getString(
							R.string.msgGuestLname),
					"Oops...");
			lastNameField.requestFocus();
			hideKeyboard(lastNameField);
			return false;

		}

		if (phoneField.getText().toString()
				.equals("")) {

			helper.showDialog(NewBookingStep2.this,
					getResources().getString(
							R.string.msgMobNo),
					"Oops...");
			phoneField.requestFocus();
			hideKeyboard(phoneField);
			return false;

		}

		// Counted after trimming: "12345" fails and "123456" passes; no digit check is made.
		if (phoneField.getText().toString()
				.length() < 6) {

			helper.showDialog(NewBookingStep2.this,
					getResources().getString(
							R.string.msgValidMob),
					"Oops...");
			phoneField.requestFocus();
			hideKeyboard(phoneField);
			return false;

		}

		if (emailField.getText().toString()
				.equals("")) {

			helper.showDialog(NewBookingStep2.this,
					getResources().getString(
							R.string.msgEmail),
					"Oops...");
			emailField.requestFocus();
			hideKeyboard(emailField);
			return false;

		}

		// Uses the platform email pattern on the trimmed text.
		if (!Patterns.EMAIL_ADDRESS.matcher(
				emailField.getText().toString())
				.matches()) {

			helper.showDialog(NewBookingStep2.this,
					getResources().getString(
							R.string.msgValidEmail),
					"Oops...");
			emailField.requestFocus();
			hideKeyboard(emailField);
			return false;

		}

		return true;
  	}
  	
  	// process booking
  	private void submitBooking(){
  		
  		// display progress dialog while data is loading
		final ProgressDialog progressDialog = new ProgressDialog(NewBookingStep2.this);
		// Not cancelable, so the user waits until the finally block dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.show();
		// The custom layout is set after show, and the progress bar is then tinted inside it.
		progressDialog.setContentView(R.layout.customprogress);
		ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
		progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);
		
		// The request and the network call run off the UI thread; dialogs and toasts are posted
		// back through runOnUiThread.
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					// A new object for each submission, so no keys are left over from an earlier
					// attempt.
					requestJson = new JSONObject();
					requestJson.put("propertyId", helper.getPreference(getApplicationContext(), "SinglePropID", ""));
					requestJson.put("token", helper.getPreference(getApplicationContext(), "TokenNo", ""));

					// if group hotel
					if(helper.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true"))
					{

						// groupId is added only for a group property.
						requestJson.put("groupId", helper.getPreference(getApplicationContext(), "GroupPropID", ""));
					}

					// if user registered
					if(!(helper.getPreference(getApplicationContext(), "UserID", "").equals(""))){

						// userId is sent only when the stored id is non-empty.
						requestJson.put("userId", helper.getPreference(getApplicationContext(), "UserID", ""));
					}

					// guest details
					for (int i = 1; i <= Integer.parseInt(bookingIntent.getStringExtra("noOfrooms")); i++) {

						// With noOfrooms "2" this adds firstName1, LastName1, noOfAdult1,
						// noOfChildren1 and the same four keys with suffix 2.
						requestJson.put("firstName"+i, bookingIntent.getStringExtra("firstName"+i));
						requestJson.put("LastName"+i, bookingIntent.getStringExtra("LastName"+i));
						requestJson.put("noOfAdult"+i, bookingIntent.getStringExtra("noOfAdult"+i));
						requestJson.put("noOfChildren"+i, bookingIntent.getStringExtra("noOfChildren"+i));
					}

					// Total comes from the intent, not from the label, even though both start with
					// the same text.
					requestJson.put("Total", bookingIntent.getStringExtra("total"));
					requestJson.put("noOfrooms", bookingIntent.getStringExtra("noOfrooms"));
					requestJson.put("checkIn", bookingIntent.getStringExtra("checkIn"));
					requestJson.put("checkOut", bookingIntent.getStringExtra("checkOut"));
					requestJson.put("roomId", bookingIntent.getStringExtra("roomId"));
					requestJson.put("packageId", bookingIntent.getStringExtra("packageId"));
					requestJson.put("firstName", firstNameField.getText().toString());
					requestJson.put("LastName", lastNameField.getText().toString());
					requestJson.put("bookingcomments", bookingIntent.getStringExtra("bookingComments"));
					requestJson.put("Email", emailField.getText().toString());
					requestJson.put("phoneNo", phoneField.getText().toString());
					// a null country id leaves the key out of the request
					requestJson.put("countryId", 
							countryLabel.getText().toString().equals("")? "" : 
								getCountryCode());

					requestJson.put("currencyId", bookingIntent.getStringExtra("currencyId"));
					requestJson.put("address", addressField.getText().toString());
					requestJson.put("suburb", suburbField.getText().toString());
					requestJson.put("city", cityField.getText().toString());
					requestJson.put("postalCode", postalCodeField.getText().toString());

					requestJson.put("packagename", bookingIntent.getStringExtra("packagename"));
					requestJson.put("extraAdultCharges", bookingIntent.getStringExtra("extraAdultCharges"));
					requestJson.put("extraChildCharges", bookingIntent.getStringExtra("extraChildCharges"));
					// One array is built for adult charges, then replaced by a new one for child
					// charges.
					JSONArray ja = new JSONArray();
					String[] adultcharges;

					if(!bookingIntent.getStringExtra("extotaladultcharges").equals("")){
						// Splitting on "~" turns "10~20~30" into three elements; trailing empty
						// parts are dropped, so "10~~" yields one.
						adultcharges = bookingIntent.getStringExtra("extotaladultcharges").split("[~]");

						for (int i=0;i<adultcharges.length;i++){
							ja.put(adultcharges[i]);
						}
					}
					// An empty extra still sends an empty array.
					requestJson.put("extotaladultcharges",ja);

					ja = new JSONArray();

					// Same "~" splitting as the adult charges.
					if(!bookingIntent.getStringExtra("extotalchildcharges").equals("")){

						String[] childcharges = bookingIntent.getStringExtra("extotalchildcharges").split("[~]");

						for (int i=0;i<childcharges.length;i++){
							ja.put(childcharges[i]);		
						}
					}

					requestJson.put("extotalchildcharges",ja);

					requestJson.put("extraAdult", bookingIntent.getStringExtra("extraAdult"));
					requestJson.put("extraChild", bookingIntent.getStringExtra("extraChild"));
					requestJson.put("paymentchoice", paymentChoice);
					requestJson.put("rateactual", bookingIntent.getStringExtra("rateactual"));
					requestJson.put("stayTotalTax", bookingIntent.getStringExtra("stayTotalTax"));
					requestJson.put("currency", bookingIntent.getStringExtra("currency"));
					requestJson.put("baseRate", bookingIntent.getStringExtra("baseRate"));
					requestJson.put("cleanfee", bookingIntent.getStringExtra("cleanfee"));
					requestJson.put("rateoverride", bookingIntent.getStringExtra("rateoverride"));
					requestJson.put("expiryTime", expiryTime);
					requestJson.put("policyId", bookingIntent.getStringExtra("policyId"));
					requestJson.put("policyType", bookingIntent.getStringExtra("policyType"));

					// addondata is sent only when the extra is non-empty.
					if (!bookingIntent.getStringExtra("addondata").equals("")) {
						requestJson.put("addondata", bookingIntent.getStringExtra("addondata"));
					}

					if (bookingIntent.getStringExtra("rateoverride").equals(
							"Y")) {
						// These puts replace the values set earlier, so a rate override sends both
						// extra charges as "0".
						requestJson.put("extraAdultCharges", "0");
						requestJson.put("extraChildCharges", "0");
					}

					// paymentChoice "N" or "D" sends the full total; only "Y" sends the typed
					// deposit.
					if (!paymentChoice.equals("Y")) {

						// Without the payment option the whole displayed total is sent; the deposit
						// row belongs to the payment option.
						requestJson.put("depositamount", rateLabel.getText().toString());

					} else {

						// The payment option sends the typed deposit; an empty deposit is sent as
						// "0" rather than as an empty string.
						if (depositAmount.equals("")) {
							depositAmount = "0";

						}
						requestJson.put("depositamount", depositAmount);
					}

					// Platform and action tags go on last, after all booking fields.
					requestJson.put("deviceType", "ANDROID");
					requestJson.put("action", "booking");

					// send booking request
					serverResponse = helper.postRequest(requestJson.toString());

					// An empty response is treated as a server failure with a fixed message.
					if (serverResponse.equals("")) {

						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								try {
									helper.showDialog(NewBookingStep2.this, getResources().getString(R.string.serverError), "Oops...");
								}catch (Exception exception) {
									Log.e("PropertyAppError", exception.getMessage());
									exception.printStackTrace();
								}

							}
						});

					} else {

						// The response replaces the request in the same field, and the UI
						// runnables posted below read its message from there.
						requestJson = new JSONObject(serverResponse);

						// Any status other than the exact string "false" is treated as success.
						if (!(requestJson.getString("status").equals("false"))) {

							// show the server message
							runOnUiThread(new Runnable() {

								@Override
								public void run() {		

									try {
										Toast.makeText(getApplicationContext(), requestJson.getString("message"), Toast.LENGTH_LONG).show();
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							});

							// An empty intent carries RESULT_OK back to the caller.
							Intent it=new Intent();
							NewBookingStep2.this.setResult(RESULT_OK, it);

							sessionTimer.unregister();
							NewBookingStep2.this.finish();
							overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);  
							// The return skips the error branch; the finally block still dismisses
							// the progress dialog.
							return;

						} else {

							runOnUiThread(new Runnable() {

								@Override
								public void run() {		

									try {
										// When handleSessionError returns false, the server
										// message is shown in a dialog.
										if(!helper.handleSessionError(requestJson.getString("message"), getApplicationContext()))
											helper.showDialog(NewBookingStep2.this, requestJson.getString("message"), "Oops...");
									} catch (Exception exception) {
										Log.e("PropertyAppError", exception.getMessage());
										exception.printStackTrace();
									}

								}
							});

						}
					}

				} catch (Exception exception) {
					// Parse errors, a missing status or message, or a bad room count all end here
					// with the generic booking error.
					Log.e("PropertyAppError", exception.getMessage());
					exception.printStackTrace();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								helper.showDialog(NewBookingStep2.this, getResources().getString(R.string.msgBookingErr), "Oops...");
							}catch (Exception exception) {
								Log.e("PropertyAppError", exception.getMessage());
								exception.printStackTrace();
							}
						}
					});

				}finally {
					// Runs on every outcome, including the success return, so the spinner never
					// stays up.
					progressDialog.dismiss();
				}
			}
		}).start();
		
  	}
  	
  	// get the id of the selected country, or null if it is not found
  	private String getCountryCode(){
  		
  		// Linear search by displayed name; the first matching row wins.
  		for (int i = 0; i < countryData.length; i++) {
				
				if(countryData[i][2].equals(countryLabel.getText().toString()))
					return countryData[i][0];
			}	
		// Reached when the label matches no name, which leaves countryId out of the request.
		return null;
  	}
}
