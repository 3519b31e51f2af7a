/*
 * Runs a two-step PIN change on a four-digit keypad. In the first step a new PIN is entered, and
 * the activity relaunches itself with that PIN as the "NewPin" extra. In the second step the PIN
 * is entered again; on a match it is posted to a web service on a background thread. A mismatch
 * stores a "PinError" preference and relaunches the first step, which shows the error once and
 * clears the preference. enteredPin and pinIndex hold the keypad state shared by the digit, delete
 * and clear handlers, and homeKeyWatcher is registered in onCreate and unregistered before each
 * finish.
 */
package com.misalin.staahmax;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class ChangePin extends AppCompatActivity{
	Button pinDot1, pinDot2, pinDot3, pinDot4, digit0Button, digit1Button, digit2Button, digit3Button, digit4Button, digit5Button, digit6Button, digit7Button, digit8Button, digit9Button, pinButton;
	ImageButton deleteButton;
	TextView titleLabel, backLabel;
	LinearLayout pinContainer;
	/**
	 * Number of digits entered so far. Between presses it stays in 0..3, because the fourth digit
	 * resets it to 0.
	 */
	int pinIndex = 0;
	/**
	 * newPin is replaced by getStringExtra, which returns null when there is no "NewPin" extra;
	 * that null marks the first step. oldPin is the stored "PinNo" preference.
	 */
	String oldPin="", newPin="", confirmPin="", enteredPin = "";
	WebServiceHelper utils;
	HomeKeyWatcher homeKeyWatcher = new HomeKeyWatcher(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pin);
		
		titleLabel = (TextView) findViewById(R.id.lblChangePin);
		backLabel = (TextView) findViewById(R.id.lblChngPinBack);
		pinDot1 = (Button) findViewById(R.id.radioChangePin1);
		pinDot2 = (Button) findViewById(R.id.radioChangePin2);
		pinDot3 = (Button) findViewById(R.id.radioChangePin3);
		pinDot4 = (Button) findViewById(R.id.radioChangePin4);
		digit0Button = (Button) findViewById(R.id.btnChangePin0);
		digit1Button = (Button) findViewById(R.id.btnChangePin1);
		digit2Button = (Button) findViewById(R.id.btnChangePin2);
		digit3Button = (Button) findViewById(R.id.btnChangePin3);
		digit4Button = (Button) findViewById(R.id.btnChangePin4);
		digit5Button = (Button) findViewById(R.id.btnChangePin5);
		digit6Button = (Button) findViewById(R.id.btnChangePin6);
		digit7Button = (Button) findViewById(R.id.btnChangePin7);
		digit8Button = (Button) findViewById(R.id.btnChangePin8);
		digit9Button = (Button) findViewById(R.id.btnChangePin9);
		pinButton = (Button) findViewById(R.id.btnChangePin);
		deleteButton = (ImageButton) findViewById(R.id.btnChangePinDelete);
		
		pinContainer = (LinearLayout) findViewById(R.id.llChangePin);
		utils = new WebServiceHelper();
		
		
		// Measuring with UNSPECIFIED specs gives the container a measured height before layout.
		// The side of digit1Button is that height divided by a display scale taken from the screen
		// height.
		pinContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		digit1Button.getLayoutParams().height = (int) (pinContainer.getMeasuredHeight() / utils.getDisplayScale(metrics.heightPixels)); 
		digit1Button.getLayoutParams().width = digit1Button.getLayoutParams().height;
		
		digit0Button.setTextSize(TypedValue.COMPLEX_UNIT_SP, utils.getFontSize(metrics.heightPixels));
		// matchHeight reads digit1Button's size, so these calls must come after the two lines that
		// set it.
		matchHeight(digit2Button);
		matchHeight(digit3Button);
		matchHeight(digit4Button);
		matchHeight(digit5Button);
		matchHeight(digit6Button);
		matchHeight(digit7Button);
		matchHeight(digit8Button);
		matchHeight(digit9Button);
		matchHeight(pinButton);
		matchHeight(digit0Button);
		
		Intent intent = getIntent();
		
		oldPin = utils.getPreference(getApplicationContext(), "PinNo", "");
		if(intent != null)
		{
			newPin = intent.getStringExtra("NewPin");
			confirmPin = intent.getStringExtra("ConfirmPin");
		}
		
		// The step is chosen by whether a "NewPin" extra arrived: no extra means a PIN is being
		// created, and otherwise the entry confirms newPin.
		if(oldPin != null && newPin == null)
		{
			titleLabel.setText("Create a 4 digit PIN");
		}
		else
		{
			titleLabel.setText("Confirm PIN");
		}
		backLabel.setVisibility(View.VISIBLE);
		
		// The previous instance sets "PinError" when the confirmation did not match. It is reset
		// here so that the dialog appears only once.
		if(!utils.getPreference(getApplicationContext(), "PinError", "").equals("")) {
			utils.showDialog(ChangePin.this, getResources().getString(R.string.pinNotMatch), "Oops...");
			utils.setPreference(getApplicationContext(), "PinError", "");
		}
		
		// Closes the screen with a slide-right transition. When the title equals the confPin
		// string, the activity also starts a new ChangePin with no extras, which returns the user
		// to the first step. The fade animation is started on the label just before finish.
		backLabel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Animation fadeInAnimation = new AlphaAnimation(0f, 1.0f);
				fadeInAnimation.setInterpolator(new DecelerateInterpolator());
				fadeInAnimation.setDuration(3000);
				arg0.startAnimation(fadeInAnimation);
				homeKeyWatcher.unregister();
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				if(titleLabel.getText().equals(getResources().getString(R.string.confPin)))
				{
					Intent intent = new Intent(getApplicationContext(),
							ChangePin.class);
					startActivity(intent);
				}
			}
		});
		
		// Each digit button passes its digit as a one-character string to appendDigit.
		digit0Button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				appendDigit("0");
			}
		});
		digit1Button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				appendDigit("1");
			}
		});
		digit2Button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				appendDigit("2");
			}
		});
		digit3Button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				appendDigit("3");
			}
		});
		digit4Button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				appendDigit("4");
			}
		});
		digit5Button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				appendDigit("5");
			}
		});
		digit6Button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				appendDigit("6");
			}
		});
		digit7Button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				appendDigit("7");
			}
		});
		digit8Button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				appendDigit("8");
			}
		});
		digit9Button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				appendDigit("9");
			}
		});
		deleteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				deleteDigit();
			}
		});
		// A long press empties the whole pad. It returns true only when clearPin completes, so the
		// event counts as consumed only on success.
		deleteButton.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				boolean eventConsumed = false;
				try {
					clearPin();
					eventConsumed = true;
				} catch (Exception e) {
					Log.e("RoomDeskError",e.getMessage());
					e.printStackTrace();
				}
				return eventConsumed;
			}
		});
		
		// initialize the HomeKeyWatcher
		homeKeyWatcher.setListener(new OnHomePressedListener(){
			
		});
		
		homeKeyWatcher.register();
	}
	
/**
 * Copies digit1Button's height into both the width and the height, so every keypad button becomes
 * a square of the same size.
 */
private void matchHeight(Button button)
{
	button.getLayoutParams().width = digit1Button.getLayoutParams().height;
	button.getLayoutParams().height = digit1Button.getLayoutParams().height;
}
	
	/**
	 * Appends the digit, lights the dot at the current pinIndex and advances the index. When the
	 * fourth digit arrives, one of three outcomes follows. Example, first step: "1234" with oldPin
	 * "5678" relaunches with NewPin=1234. Example, second step: "1235" against newPin "1234" sets
	 * PinError and relaunches the first step.
	 */
	private void appendDigit(String digit){
		enteredPin = enteredPin + digit;
		
		switch (pinIndex) {
		case 0:
			pinDot1.setBackgroundResource(R.drawable.pin_active);
			break;
			
		case 1:
			pinDot2.setBackgroundResource(R.drawable.pin_active);
			break;
			
		case 2:
			pinDot3.setBackgroundResource(R.drawable.pin_active);
			break;
			
		case 3:
			pinDot4.setBackgroundResource(R.drawable.pin_active);
			break;

		default:
			break;
		}
		pinIndex += 1;
		if(pinIndex == 4){
			pinIndex = 0;
			// First step: a PIN equal to the stored one is rejected and the pad is cleared, so the
			// user stays on this step.
			if(oldPin != null && newPin == null)
			{
				if(enteredPin.equals(oldPin))
				{
					utils.showDialog(ChangePin.this, "New PIN must be diffferent than old PIN", "Oops...");
					clearPin();
					return;
				}
				Intent intent = new Intent(getApplicationContext(),
						ChangePin.class);
				intent.putExtra("OldPin", oldPin);
				intent.putExtra("NewPin", enteredPin);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				homeKeyWatcher.unregister();
				finish();
			}
			else if(!enteredPin.equals(newPin))
			{
				utils.setPreference(getApplicationContext(), "PinError", "Error");
				Intent intent = new Intent(getApplicationContext(),
						ChangePin.class);
				intent.putExtra("OldPin", oldPin);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				homeKeyWatcher.unregister();
				finish();
			}
			else 
			{
				// The PIN matches. It is submitted only when a network connection is reported;
				// otherwise the pad is cleared for the next entry.
				if(!utils.isNetworkConnected(getApplicationContext())) {
					utils.showDialog(ChangePin.this, getResources().getString(R.string.nwError), "Oops...");
					clearPin();
				} else {
					submitPin();
				}
				
							
			}
		}
		else{
			// The delete button appears once at least one digit is entered, and only while fewer
			// than four digits are entered.
			deleteButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns the pad to its empty state: index 0, no digits, all dots inactive and the delete
	 * button hidden.
	 */
	private void clearPin(){
		pinIndex = 0;
		enteredPin = "";
		pinDot1.setBackgroundResource(R.drawable.pin_deactive);
		pinDot2.setBackgroundResource(R.drawable.pin_deactive);
		pinDot3.setBackgroundResource(R.drawable.pin_deactive);
		pinDot4.setBackgroundResource(R.drawable.pin_deactive);
		deleteButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Drops the last character and dims the dot at position pinIndex, which is the most recently
	 * lit one. Only cases 1 to 3 occur because pinIndex never stays at 4. Example: pinIndex 2 and
	 * "12" become "1", dot2 is dimmed, pinIndex becomes 1, and delete stays visible.
	 */
	private void deleteDigit(){
		enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
		
		switch (pinIndex) {
		case 1:
			pinDot1.setBackgroundResource(R.drawable.pin_deactive);
			break;
			
		case 2:
			pinDot2.setBackgroundResource(R.drawable.pin_deactive);
			break;
			
		case 3:
			pinDot3.setBackgroundResource(R.drawable.pin_deactive);
			break;

		default:
			break;
		}
		pinIndex -=1;
		if(pinIndex == 0)
			deleteButton.setVisibility(View.INVISIBLE);
		else
			deleteButton.setVisibility(View.VISIBLE);
	}
	
	private void submitPin()
	{
		// The PIN is saved locally before the request is sent, and saved again in the success
		// branch below. Each failure below puts the old PIN back, and where the screen stays open it
		// also clears the pad for the next entry.
		utils.setPreference(getApplicationContext(), "PinNo", enteredPin);
		// The dialog cannot be cancelled, so the screen stays blocked until the finally block
		// below dismisses it, whatever the outcome. setContentView is called after show so that
		// the custom layout replaces the default content.
		final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        progress.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
        progress.show();
        progress.setContentView(R.layout.customprogress);
        ((ProgressBar) progress.findViewById(R.id.progressBar1)).getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);
		// The request runs on its own thread. Every preference change, dialog and finish after the
		// reply is posted back with runOnUiThread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try
				{
					JSONObject req = new JSONObject();
					req.put("token", utils.getPreference(getApplicationContext(), "TokenNo", ""));
					req.put("pin", enteredPin);
					req.put("propertyId", utils.getPreference(getApplicationContext(), "SinglePropID", ""));
					// groupId is added only when IsGroupProperty is "true", and userId only when a
					// non-empty UserID is stored.
					if(utils.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true"))
					{
						req.put("groupId", utils.getPreference(getApplicationContext(), "GroupPropID", ""));
					}
					if(!utils.getPreference(getApplicationContext(), "UserID", "").equals("")) 
					req.put("userId", utils.getPreference(getApplicationContext(), "UserID", ""));
					req.put("operation", "UPDATE");
					// getPackageInfo can throw NameNotFoundException, and the outer catch handles
					// it like any other request failure.
					req.put("version", getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
					req.put("deviceType", "ANDROID");
					req.put("action", "pin");
					final String response = utils.postRequest(req.toString());
					// An empty reply is treated as a server error: the old PIN is put back and the
					// pad is cleared.
					if(response.equals("")) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try
								{
									utils.setPreference(getApplicationContext(), "PinNo", oldPin);
									clearPin();
									utils.showDialog(ChangePin.this, getResources().getString(R.string.serverError), "Oops...");
								}
								catch(Exception ex)
								{
									Log.e("RoomDeskError", ex.getMessage());
									ex.printStackTrace();
								}
							}
						});
					}
					else {
						
						final JSONObject serverResponse = new JSONObject(response);
						
						// Any status other than the string "false" counts as success. A reply that
						// is not JSON, or that has no "status", throws and goes to the outer
						// catch.
						if(!serverResponse.getString("status").equals("false")) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									try
									{
										Toast.makeText(getApplicationContext(), serverResponse.getString("message"), Toast.LENGTH_LONG).show();
										utils.setPreference(getApplicationContext(), "PinNo", enteredPin);
										Intent returnIntent = new Intent();
										// Both server outcomes set RESULT_CANCELED and close the
										// screen after showing the server's message.
										setResult(RESULT_CANCELED, returnIntent);
										homeKeyWatcher.unregister();
										finish();
									}
									catch(Exception ex)
									{
										Log.e("RoomDeskError", ex.getMessage());
										ex.printStackTrace();
									}
								}
							});
						}
						else {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									try
									{
										utils.setPreference(getApplicationContext(), "PinNo", oldPin);
										Toast.makeText(getApplicationContext(), serverResponse.getString("message"), Toast.LENGTH_LONG).show();
										Intent returnIntent = new Intent();
										setResult(RESULT_CANCELED, returnIntent);
										homeKeyWatcher.unregister();
										finish();
									}
									catch(Exception ex)
									{
										Log.e("RoomDeskError", ex.getMessage());
										ex.printStackTrace();
									}
								}
							});
						}
					}
				}
				catch(Exception ex)
				{
					// Covers request building, network and parse failures. It restores the stored
					// PIN on the UI thread and keeps the screen open with an empty pad.
					Log.e("RoomDeskError", ex.getMessage());
					ex.printStackTrace();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							utils.setPreference(getApplicationContext(), "PinNo", oldPin);
							clearPin();
							utils.showDialog(ChangePin.this, getResources().getString(R.string.serverError), "Oops...");
						}
					});
				}
				finally
				{
					progress.dismiss();
				}
			}
		}).start();
	}
	
	/**
	 * Mirrors the back label's handler without the fade, and sends the user back to the first step
	 * when the title equals confPin.
	 */
	@Override
	public void onBackPressed(){
		try{
			homeKeyWatcher.unregister();
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			if(titleLabel.getText().equals(getResources().getString(R.string.confPin)))
			{
				Intent intent = new Intent(getApplicationContext(),
						ChangePin.class);
				startActivity(intent);
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * When the "HomeClick" preference is "true", the screen closes itself if "isLoginBack" is also
	 * "true", and otherwise opens LoginFourDigit on top. super.onResume runs after this check in
	 * both cases.
	 */
	@Override
	protected void onResume() {
		if (utils.getPreference(getApplicationContext(), "HomeClick", "")
				.equals("true")) {
			if (utils.getPreference(getApplicationContext(), "isLoginBack", "")
					.equals("true")) {
				homeKeyWatcher.unregister();
				finish();

			} else {
				Intent intent = new Intent(getApplicationContext(),
						LoginFourDigit.class);
				startActivity(intent);
			}

		}

		super.onResume();
	}
}
