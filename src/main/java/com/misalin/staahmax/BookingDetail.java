package com.misalin.staahmax;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingDetail extends android.support.v7.app.AppCompatActivity {

    /**
     * Numbers the cards inside one room type. The load loop sets it back to 0 for each room type
     * key and addRoomCard increments it before use, so the first card of a type gets 1 and the
     * titles read "package - 1", "package - 2" and so on.
     */
    int roomSeq = 0;
    /**
     * Id counters for generated views. resetState puts them back to 1, 1000 and 5000 before each
     * load. Every card takes one id from viewIdSeq for its icon row and three consecutive ids from
     * buttonIdSeq for its buttons, and rowIdSeq is incremented once per night row.
     */
    int viewIdSeq = 1;
    int rowIdSeq = 1000;
    int buttonIdSeq = 5000;

    /**
     * Both sizes are measured in onCreate and onNewIntent. maxPopupHeight is 70 percent of the
     * measured detail layout height, and the rate and add-on popups are clamped to it when their
     * content is taller.
     */
    int screenWidth = 0;
    int maxPopupHeight = 0;

    /**
     * Counts every card built in the current load, across all room types. cancelClickListener
     * checks it for exactly 1, in which case a room cancel becomes a whole booking cancel.
     */
    int roomCount = 0;
    /**
     * Width handed to each card's BookingDetailAdapter; addRoomCard recomputes it from the table's
     * last measured width.
     */
    int listWidth = 0;

    String bookingId;
    String propertyId;

    LinearLayout propertyNameLayout;
    LinearLayout bookingDetailLayout;
    LinearLayout bookingDetailMasterLayout;
    LinearLayout misalinRefLayout;
    LinearLayout channelRefLayout;

    LinearLayout grossAmountLayout;
    LinearLayout grossTaxLayout;
    LinearLayout commissionLayout;
    LinearLayout inclusiveLayout;
    LinearLayout exclusiveLayout;

    /**
     * Scratch references reused while building cards and popups. Each build step overwrites them,
     * so they point at whatever was built last and are not tied to any one card.
     */
    LinearLayout currentRoomCard;
    TableRow currentRow;

    Button cancelButton;
    ImageView backButton;

    ImageView refreshButton;
    TextView topText;
    TextView emailText;
    TextView statusText;
    TextView mobileNoText;
    TextView bookingNoText;
    TextView propertyNameText;
    TextView misalinRefText;
    TextView channelRefText;
    TextView additionalInfoText;
    TextView commissionText;
    TextView inclusiveTaxText;
    TextView exclusiveTaxText;
    TextView grossAmountText;
    TextView grossTaxText;
    TextView clearanceFee1Label;
    TextView clearanceFee2Text;
    TextView taxTitle1Text;
    TextView grandTotal1Text;
    TextView taxTitle2Text;
    TextView grandTotal2Text;
    TextView taxTitle3Text;
    TextView grandTotal3Text;

    /**
     * The property's business date from the PropertyDate preference. addRoomCard and
     * isDayCancellable compare it with check-in, check-out and night dates by their millisecond
     * values, which only lines up because all of them are parsed with the same yyyy-MM-dd format
     * and so fall at midnight.
     */
    Date propertyDate;
    /**
     * dateFormat parses the yyyy-MM-dd dates used by the server and the preferences; amountFormat
     * always prints two decimals, so 12.5 becomes "12.50".
     */
    DateFormat dateFormat;
    DecimalFormat amountFormat;

    /**
     * Holds the request being built and then the parsed response. Every request thread replaces
     * it, and the UI runnables read the field when they run, not a copy taken at posting time.
     */
    JSONObject responseJson;
    WebServiceHelper prefHelper;

    /**
     * Booking-wide values filled by each load. resetState sets them to empty strings first, so
     * code reading them before a load finishes sees "" rather than null.
     */
    String currencySymbol;
    String bookingStatus;
    String channelName;
    String groupBookingId;
    String responseText;

    /**
     * readOnly only controls the booking-level cancel button. canEdit starts true on each load and
     * turns false when the user permission says editing is not allowed; it then disables cancel
     * buttons and stops night cancels.
     */
    Boolean readOnly;
    Boolean canEdit;

    TableLayout bookingDetailTable;
    JSONArray roomTypeKeys;

    /**
     * Constructed with this activity; onCreate sets a listener and registers it.
     */
    HomeKeyWatcher homeKeyWatcher = new HomeKeyWatcher(this);

    /**
     * Opens a popup with one row pair per night for a single guest slot: the date, then base rate,
     * adult rate and child rate. The clicked icon row carries the room JSON in its content
     * description, with CurPos set to the guest index, and the card title in its tag. A
     * full-screen background popup is shown first and the content popup over it, and dismissing
     * the content popup also dismisses the background.
     */
    private View.OnClickListener rateDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            // Any JSON or parsing failure ends up in the catch at the bottom, which only logs;
            // whatever had already been shown stays on screen.
            try {
                final Resources r = getApplicationContext().getResources();
                final float scaleValue = r.getDisplayMetrics().density;
                JSONObject rateJson = new JSONObject(view.getContentDescription().toString());
                int roomIndex;
                JSONArray adultRateArray;
                JSONArray childRateArray;
                // Margins in dp around each date row and value row. They are converted with
                // density plus 0.5 before truncation, so 10 dp at density 2.0 gives 20.5, stored
                // as 20 px.
                int upPos = 5;
                int lowerPos = 10;

                LayoutInflater l = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                View v = l.inflate(R.layout.popup_background,null);
                // FILL_PARENT on both sides makes this popup cover the whole window behind the
                // content popup.
                final PopupWindow backgroundPopup = new PopupWindow(v, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
                backgroundPopup.setOutsideTouchable(true);

                //Now display.
                backgroundPopup.showAtLocation(view.getRootView(), Gravity.CENTER, 0, 0);


                // Dismissing the background alone, for example by an outside touch, calls dismiss
                // on it again from its own listener; PopupWindow ignores a dismiss on a window
                // that is no longer showing.
                backgroundPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        backgroundPopup.dismiss();
                    }
                });

                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                View customView = inflater.inflate(R.layout.bk_dtl_popup,null);

                TextView titleText = (TextView) customView.findViewById(R.id.lblBkDtPopup);
                final TableLayout rateDetailTable = (TableLayout) customView.findViewById(R.id.tblBkDtPopup);
                // Cleared before filling so the inflated table starts empty even if the layout
                // file puts rows in it.
                rateDetailTable.removeAllViews();
                titleText.setText(view.getTag().toString());

                // CurPos is the guest index written by addRoomCard. It picks the matching object
                // in both rate arrays, and names() gives that object's date keys. Adult and child
                // values are paired by position i in their own key lists, so a child object with
                // fewer keys makes childKeys.getString(i) throw and the catch logs it.
                roomIndex = rateJson.getInt("CurPos");
                adultRateArray = rateJson.getJSONArray("adultratearray");
                JSONObject adultRates = adultRateArray.getJSONObject(roomIndex);
                JSONArray adultKeys = adultRates.names();
                childRateArray = rateJson.getJSONArray("childratearray");
                JSONObject childRates = childRateArray.getJSONObject(roomIndex);
                JSONArray childKeys = childRates.names();

                // One table row holds a single vertical layout, and every night adds its views to
                // that layout, so the table itself has just one row.
                currentRow = new TableRow(getApplicationContext());
                rateDetailTable.addView(currentRow);

                LinearLayout rateRoom = new LinearLayout(getApplicationContext());
                rateRoom.setOrientation(LinearLayout.VERTICAL);
                TableRow.LayoutParams tra = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                rateRoom.setLayoutParams(tra);
                currentRow.addView(rateRoom);

                // Each night adds three views to rateRoom: a row with the formatted date, a row
                // with base, adult and child rates at weights 0.4, 0.3 and 0.3, and a 1 dp
                // divider.
                for (int i = 0; i < adultKeys.length(); i++) {

                    LinearLayout rateDetailRow = new LinearLayout(getApplicationContext());
                    TableRow.LayoutParams dateLayout = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    dateLayout.setMargins(0, (int) (lowerPos * scaleValue + 0.5f), 0, (int) (upPos * scaleValue + 0.5f));
                    rateDetailRow.setLayoutParams(dateLayout);
                    rateDetailRow.setOrientation(LinearLayout.HORIZONTAL);
                    rateRoom.addView(rateDetailRow);

                    TextView date = new TextView(getApplicationContext());
                    date.setText(formatDisplayDate(adultKeys.getString(i)));
                    date.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
                    date.setTextColor(Color.BLACK);
                    rateDetailRow.addView(date);

                    LinearLayout rateDetailRowValue = new LinearLayout(getApplicationContext());
                    TableRow.LayoutParams dateValueLayout = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    dateValueLayout.setMargins(0, (int) (upPos * scaleValue + 0.5f), 0, (int) (lowerPos * scaleValue + 0.5f));
                    rateDetailRowValue.setLayoutParams(dateValueLayout);
                    rateDetailRowValue.setOrientation(LinearLayout.HORIZONTAL);
                    rateRoom.addView(rateDetailRowValue);

                    TextView baseRate = new TextView(getApplicationContext());
                    String baseRateText;
                    // baseRate is read by night position. When it has fewer entries than there are
                    // nights, the missing ones show the placeholder "00.00" without the currency
                    // symbol.
                    if (i < rateJson.getJSONArray("baseRate").length()) {
                        baseRateText = rateJson.getJSONArray("baseRate").getString(i);
                        baseRateText = currencySymbol + " " + baseRateText;
                    }
                    else {
                        baseRateText = "00.00";
                    }
                    baseRate.setText(baseRateText);
                    baseRate.setTextSize(12);
                    baseRate.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.4f));
                    baseRate.setTextColor(Color.GRAY);
                    rateDetailRowValue.addView(baseRate);

                    TextView adultRate = new TextView(getApplicationContext());
                    // The adult and child values are shown exactly as the server sends them, with
                    // no currency symbol or number formatting, unlike the base rate.
                    String adultRateText = adultRates.getString(adultKeys.getString(i));
                    adultRate.setText(adultRateText);
                    adultRate.setPadding(0, 0, (int) (lowerPos * scaleValue + 0.5f), 0);
                    adultRate.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    adultRate.setTextSize(12);
                    adultRate.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.3f));
                    adultRate.setTextColor(Color.GRAY);
                    rateDetailRowValue.addView(adultRate);

                    TextView childRate = new TextView(getApplicationContext());
                    String childRateText = childRates.getString(childKeys.getString(i));
                    childRate.setText(childRateText);
                    childRate.setPadding(0, 0, (int) (lowerPos * scaleValue + 0.5f), 0);
                    childRate.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    childRate.setTextSize(12);
                    childRate.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.3f));
                    childRate.setTextColor(Color.GRAY);

                    rateDetailRowValue.addView(childRate);

                    View dateDivider = new View(getApplicationContext());
                    // The divider is 1 dp high with 1 dp margins, so at density 3.0 it is (int)(3
                    // + 0.5) = 3 px tall.
                    TableRow.LayoutParams dateDividerParam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, (int) (1 * scaleValue + 0.5f));
                    dateDividerParam.setMargins(0, (int) (1 * scaleValue + 0.5f), 0, (int) (1 * scaleValue + 0.5f));
                    dateDivider.setLayoutParams(dateDividerParam);
                    dateDivider.setBackgroundColor(getResources().getColor(R.color.viewBg));
                    rateRoom.addView(dateDivider);
                }

                PopupWindow contentPopup;

                // Measuring with UNSPECIFIED gives the table's natural height before any popup
                // exists, which decides whether the popup must be clamped.
                rateDetailTable.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                // The natural height plus 200 px is compared with maxPopupHeight. With a limit of
                // 700, a 600 px table gives 800, so the popup is fixed at 700 px; a 400 px table
                // gives 600 and the popup wraps its content.
                if (rateDetailTable.getMeasuredHeight() + 200 > maxPopupHeight) {
                    contentPopup = new PopupWindow(customView, LinearLayout.LayoutParams.WRAP_CONTENT, maxPopupHeight);
                }
                else {
                    contentPopup = new PopupWindow(customView,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                }

                contentPopup.setOutsideTouchable(true);
                // A background drawable is set so outside touches can dismiss the popup together
                // with setOutsideTouchable; the background popup below has no drawable of its own.
                contentPopup.setBackgroundDrawable(new BitmapDrawable());
                contentPopup.showAtLocation(view.getRootView(), Gravity.CENTER, 0, 0);

                // Closing the content popup, by outside touch or otherwise, also closes the
                // background popup so no dim layer is left behind.
                contentPopup.setOnDismissListener(
                        new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                contentPopup.dismiss();
                                backgroundPopup.dismiss();
                            }
                        });

            }
            catch(Exception ex) {
                Log.e("MisalinMaxError", ex.getMessage());
                ex.printStackTrace();
            }
        }
    };

    /**
     * Serves both a plain check-in and a combined check-in and check-out. addRoomCard sets the
     * button's tag to the btnChkInOut string only on the check-out day when the guest is not yet
     * checked in; otherwise the tag is the chkIn string. The content description is the four-field
     * room key.
     */
    private View.OnClickListener checkInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // A 3 second fade from transparent to opaque used as click feedback; the same
            // animation appears on most buttons in this screen and has no effect on the logic.
            Animation alphaAnimation = new AlphaAnimation(0.0f,1.0f);
            alphaAnimation.setInterpolator(new DecelerateInterpolator());
            alphaAnimation.setDuration(3000);
            view.startAnimation(alphaAnimation);

            // The comparison uses the resource string, so the tag set in addRoomCard and this
            // check must come from the same resource.
            if (view.getTag().toString().equals(getResources().getString(R.string.btnChkInOut))) {
                showCheckConfirmDialog("You are about to CheckIn-CheckOut a guest","CHECK-IN-OUT", view.getContentDescription().toString(), "Check In - Out",view);
            }
            else {
                showCheckConfirmDialog("You are about to Check In a guest","CHECK-IN", view.getContentDescription().toString(), "Check In",view);
            }

        }
    };

    private View.OnClickListener checkOutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Animation alphaAnimation = new AlphaAnimation(0.0f,1.0f);
            alphaAnimation.setInterpolator(new DecelerateInterpolator());
            alphaAnimation.setDuration(3000);
            view.startAnimation(alphaAnimation);

            // The check-out button carries the same four-field room key as the check-in button of
            // its card.
            showCheckConfirmDialog("You are about to Check Out a guest","CHECK-OUT",view.getContentDescription().toString(), "Check Out",view);

        }
    };

    /**
     * Decides whether one night row of a card can be swiped away for a single-night cancel. The
     * rules run in order and the first failing one returns false: no edit permission, guest
     * already checked out, booking status D, channel neither "crs" nor containing "website", a
     * one-night room, a checked-in guest whose night is on or before the property date, and a
     * check-out date before the property date.
     */
    private Boolean isDayCancellable(int nightCount,Date beginDate,Boolean isCheckIn,Boolean isCheckOut,Date checkOutDate) {

        Boolean isDayCancel = true;

        try {
            if (!canEdit) {
                return false;
            }

            if (isCheckOut) {
                return false;
            }

            if (bookingStatus.equals("D")) {
                return false;
            }

            // The comparison is case-insensitive and uses contains for "website", so any channel
            // name that includes it passes here, while addRoomCard's button rule needs an exact
            // "website".
            if (!channelName.toLowerCase().equals("crs") && !channelName.toLowerCase().contains("website")) {
                return false;
            }

            // nightCount is the number of night keys in the room's rate object, so a one-night
            // room never offers a night cancel.
            if (nightCount == 1) {
                return false;
            }

            // Once the guest is checked in, a night on the property date or earlier is locked.
            // With the property date equal to the second night of a stay, nights one and two
            // return false and night three can still be cancelled.
            if (isCheckIn) {
                if (beginDate.getTime() <= propertyDate.getTime()) {
                    return false;
                }
            }

            if (checkOutDate.getTime() < propertyDate.getTime()) {
                return false;
            }

        }
        catch (Exception ex) {
            Log.e("MisalinMaxError", ex.getMessage());
            ex.printStackTrace();
        }

        return isDayCancel;
    }

    /**
     * Attaches an ItemTouchHelper to one card's rate list. Direction 4 is ItemTouchHelper.LEFT, so
     * rows can only be swiped left, and onMove returns false so rows cannot be dragged. Each row's
     * date view carries a tilde-separated key in its content description: field 4 is the night
     * count, field 5 the night date and field 6 the true or false cancel flag from
     * isDayCancellable.
     */
    private void setupSwipeDelete(final RecyclerView mRecerview,final BookingDetailAdapter mAdapter) {

        android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback simpleItemTouchCallback;
        // Swipe to the left only.
        simpleItemTouchCallback =
                new android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback(0, 4) {

                    // Dragging is never started because no drag directions are passed to the
                    // constructor; returning false here keeps the order fixed anyway.
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        return false;
                    }

                    // Returning 0 turns swiping off for that row, and any other path falls back to
                    // the left direction given to the constructor.
                    @Override
                    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                        try {
                            LinearLayout temp = (LinearLayout) viewHolder.itemView;
                            TextView dateView = (TextView) temp.findViewById(R.id.lblBkdDate);
                            // The final check-out row ends in "(Out)" and has an empty key, so
                            // this test blocks it before the split below would fail on it.
                            if (dateView.getText().toString().contains("Out")) {
                                return 0;
                            }
                            else if (dateView.getContentDescription().toString().split("[~]")[6].equals("false")) {
                                // Rows whose flag from isDayCancellable is "false" cannot be
                                // swiped. If the key has fewer than seven fields the index throws,
                                // the catch logs it and the row stays swipeable.
                                return 0;
                            }
                        }
                        catch (Exception ex) {
                            Log.e("MisalinMaxError",ex.getMessage());
                            ex.printStackTrace();
                        }

                        return super.getSwipeDirs(recyclerView, viewHolder);

                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                        // The position is read before the dialog opens, while the holder is still
                        // bound to the swiped row.
                        int position = viewHolder.getAdapterPosition();

                        // Swiped to the left.
                        if (swipeDir == 4) {
                            try {
                                LinearLayout temp = (LinearLayout) viewHolder.itemView;
                                TextView dateView = (TextView) temp.findViewById(R.id.lblBkdDate);
                                // The key's first four fields are the room key used by
                                // sendCancelRoomRequest, which is why the whole content
                                // description is passed on as roomKey.
                                String[] keyFields = dateView.getContentDescription().toString().split("[~]");
                                // A night count of "1" asks for a room cancel titled with field 5.
                                // Otherwise the dialog cancels one day: its title uses the
                                // formatted date, and the raw yyyy-MM-dd value goes on as dayDate
                                // for the request's daydate.
                                if (keyFields[4].equals("1")) {
                                    showCancelConfirmDialog("Cancel Room " + keyFields[5], "ROOM", dateView.getContentDescription().toString(), "",dateView);
                                }
                                else {
                                    showCancelConfirmDialog("Cancel Day " + formatDisplayDate(keyFields[5]), "DAY", dateView.getContentDescription().toString(), keyFields[5],dateView);
                                }

                                // Called right after the dialog opens, whatever the user later
                                // picks, so the swiped row is handed back to the adapter at once.
                                mAdapter.refreshItem(position);
                            }
                            catch (Exception ex) {
                                Log.e("MisalinMaxError", ex.getMessage());
                                ex.printStackTrace();
                            }
                        }

                    }


                    // While the row is being swiped, a red rectangle is painted behind it with a
                    // white "Delete" label, and the row itself is still drawn by the superclass
                    // afterwards.
                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                  int actionState, boolean isCurrentlyActive) {

                        // Item is being swiped.
                        if (actionState == 1) {
                            // actionState 1 is ItemTouchHelper.ACTION_STATE_SWIPE; drag and idle
                            // states skip the painting.
                            View itemView = viewHolder.itemView;
                            Drawable xMark;

                            xMark = new ColorDrawable();
                            int xMarkMargin = 0;
                            int xMarkHeight;
                            // xMarkHeight is the row's height, and half of it puts the label's
                            // baseline near the vertical middle of the row.
                            xMarkHeight = itemView.getBottom() - itemView.getTop();

                            ((ColorDrawable) xMark).setColor(Color.parseColor("#D3504E"));

                            // dX is negative during a left swipe, so the rectangle runs from right
                            // + dX to the right edge. With right 1080 and dX of -300 it covers x
                            // 780 to 1080 and grows as the swipe continues.
                            xMark.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());

                            xMark.draw(c);

                            // The label is centred 120 px in from the right edge (100 + 0 + 20);
                            // with the right edge at 1080 its centre sits at x 960.
                            int xMarkLeft = itemView.getRight() - 100 - xMarkMargin - 20;
                            int xMarkTop = itemView.getTop() + (xMarkHeight / 2);

                            Paint mVibrantPaint = new Paint();
                            mVibrantPaint.setColor(Color.WHITE);

                            // 15 sp is converted to pixels with the display metrics, so the label
                            // follows the user's font scale.
                            float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics());
                            mVibrantPaint.setTextSize(pixel);
                            mVibrantPaint.setTextAlign(Paint.Align.CENTER);

                            c.drawText("Delete", xMarkLeft, xMarkTop + 15, mVibrantPaint);
                        }
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }

                };


        // The callback is only active once the helper is attached to this card's RecyclerView;
        // every card gets its own helper.
        new android.support.v7.widget.helper.ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(mRecerview);

    }

    /**
     * Shown on each card. roomCount counts cards across the whole booking, so when only one card
     * exists its cancel asks to cancel the whole booking instead of a room.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Animation alphaAnimation = new AlphaAnimation(0.0f,1.0f);
            alphaAnimation.setInterpolator(new DecelerateInterpolator());
            alphaAnimation.setDuration(3000);
            view.startAnimation(alphaAnimation);

            // The BOOKING path ignores the room key, which is why empty strings are passed here.
            if (roomCount == 1) {
                showCancelConfirmDialog("Cancel Room ","BOOKING","","",view);
            }
            else {
                showCancelConfirmDialog("Cancel Room " + view.getTag().toString(), "ROOM", view.getContentDescription().toString(), "",view);
            }

        }
    };

    /**
     * Filters the password typed in the cancel dialog. A chunk is accepted only if every character
     * is an ASCII letter, digit, space or one of the listed punctuation marks; otherwise the whole
     * chunk is dropped.
     */
    private InputFilter alphanumericFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            int fieldLength;
            fieldLength = dest.length();

            String alphanumeric;

            // The length check looks at the text already present, so inserts are accepted while
            // the field holds up to 20 characters. A field of 20 can still take one more character
            // and reach 21, after which further input is rejected.
            if (fieldLength > 20) {
                return "";
            }

            // An empty source is a deletion, and it is let through so the user can always erase.
            if (source.equals("")) {
                return source;
            }

            alphanumeric = source.toString();

            // Brackets, braces, angle brackets, backslash and any non-ASCII character fall outside
            // this class, so pasting "ab{c" inserts nothing at all.
            if (alphanumeric.matches("[-0-9a-zA-Z `~!@#$%^&*()_+=|,./'\";:?]+")) {
                return source;
            }
            else {
                return "";
            }
        }
    };

    /**
     * Shows add-ons and taxes for one room package. The view is the header built by addRoomCard:
     * its content description holds the key 37 JSON text and its tags hold the package name and
     * package id. Each section is shown only when the entry for that package id is a non-empty
     * array, and the add-on rows are drawn before the tax rows.
     */
    private void showAddOnsPopup(View view) {

        try {
            final Resources r = getApplicationContext().getResources();
            final float scaleValue = r.getDisplayMetrics().density;
            Boolean isAddOnsShown = false;
            final int margin = 10;
            // 25 * 2 * 0.5 is 25 dp, so the padding is 75 px at density 3.0. It is only applied
            // above the tax section when add-ons are shown above it.
            final int taxUpPadding = (int)((25*2)*0.5*scaleValue);

            LayoutInflater l = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = l.inflate(R.layout.popup_background,null);
            // Same two-layer setup as the rate popup: a full-screen background popup first, then
            // the content popup on top of it.
            final PopupWindow backgroundPopup = new PopupWindow(v, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
            backgroundPopup.setOutsideTouchable(true);

            //Now display.
            backgroundPopup.showAtLocation(view.getRootView(), Gravity.CENTER, 0, 0);

            backgroundPopup.setOnDismissListener(
                    new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            backgroundPopup.dismiss();
                        }
                    });

            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.bk_dtl_addon_taxes_desc,null);

            ScrollView addOnsScrollView = (ScrollView) customView.findViewById(R.id.scViewBkDt);
            TextView titleText = (TextView) customView.findViewById(R.id.lblBkDtPopup);
            LinearLayout mLayoutAddOns = (LinearLayout) customView.findViewById(R.id.layoutBkDtAddOns);
            TableLayout mAddOnsTable = (TableLayout) customView.findViewById(R.id.tblBkDtAddons);
            LinearLayout mLayoutTax = (LinearLayout) customView.findViewById(R.id.layoutBkDtTax);
            View mViewTax = (View) customView.findViewById(R.id.viewBkDtTaxes);
            TableLayout mTaxTable = (TableLayout) customView.findViewById(R.id.tblBkDtTaxes);
            TextView mLblCurrency = (TextView)customView.findViewById(R.id.lblBkDtAddonCurr);
            mLblCurrency.setText(currencySymbol);
            mAddOnsTable.removeAllViews();
            mTaxTable.removeAllViews();
            // getTag(key) reads the keyed tags set with setTag(R.string.tagPkgName, ...) in
            // addRoomCard, not the plain tag.
            titleText.setText(view.getTag(R.string.tagPkgName).toString());

            JSONObject fieldMasterValue = new JSONObject(view.getContentDescription().toString());

            // The entry is read with getString and parsed again, so it works whether the server
            // sends the array itself or a string holding the array's JSON. A missing package id or
            // an empty array leaves the add-on section as the layout file defines it.
            if (fieldMasterValue.has("Addons") && fieldMasterValue.getJSONObject("Addons").has(view.getTag(R.string.tagPkgId).toString()) && new JSONArray(fieldMasterValue.getJSONObject("Addons").getString(view.getTag(R.string.tagPkgId).toString())).length() != 0) {

                isAddOnsShown = true;

                mLayoutAddOns.setVisibility(View.VISIBLE);

                // The same entry is parsed a second time here to walk its items.
                JSONArray addonTmpArray = new JSONArray(fieldMasterValue.getJSONObject("Addons").getString(view.getTag(R.string.tagPkgId).toString()));

                currentRow = new TableRow(getApplicationContext());
                mAddOnsTable.addView(currentRow);

                LinearLayout layoutAddOn = new LinearLayout(getApplicationContext());
                layoutAddOn.setOrientation(LinearLayout.VERTICAL);
                TableRow.LayoutParams tra = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                layoutAddOn.setLayoutParams(tra);
                currentRow.addView(layoutAddOn);

                // Each add-on adds a name row, a value row with unit price, persons, nights and
                // price at weights 0.3, 0.2, 0.2 and 0.3, and a divider. A missing key leaves that
                // cell blank rather than failing.
                for (int j = 0; j < addonTmpArray.length(); j++) {

                    JSONObject addOnEntry = addonTmpArray.getJSONObject(j);

                    LinearLayout mLayoutAddOnNameRow = new LinearLayout(getApplicationContext());
                    TableRow.LayoutParams addonLayout = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    addonLayout.setMargins(0, (int) (margin * scaleValue + 0.5f), 0, (int) (5 * scaleValue + 0.5f));
                    mLayoutAddOnNameRow.setLayoutParams(addonLayout);
                    mLayoutAddOnNameRow.setOrientation(LinearLayout.HORIZONTAL);
                    layoutAddOn.addView(mLayoutAddOnNameRow);

                    TextView mLblAddOnName = new TextView(getApplicationContext());
                    if (addOnEntry.has("Name")) {
                        mLblAddOnName.setText(addOnEntry.getString("Name"));
                    }
                    mLblAddOnName.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
                    mLblAddOnName.setTextColor(Color.BLACK);
                    mLayoutAddOnNameRow.addView(mLblAddOnName);

                    LinearLayout mLayoutAddOnsInner = new LinearLayout(getApplicationContext());
                    TableRow.LayoutParams addonValueLayout = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    addonValueLayout.setMargins(0, (int) (5 * scaleValue + 0.5f), 0, (int) (margin * scaleValue + 0.5f));
                    mLayoutAddOnsInner.setLayoutParams(addonValueLayout);
                    mLayoutAddOnsInner.setOrientation(LinearLayout.HORIZONTAL);
                    layoutAddOn.addView(mLayoutAddOnsInner);

                    TextView mLblAddOnUnitPrice = new TextView(getApplicationContext());
                    if (addOnEntry.has("Priceperunit")) {
                        mLblAddOnUnitPrice.setText(addOnEntry.getString("Priceperunit"));
                    }
                    mLblAddOnUnitPrice.setTextSize(12);
                    mLblAddOnUnitPrice.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.3f));
                    mLblAddOnUnitPrice.setTextColor(Color.GRAY);
                    mLayoutAddOnsInner.addView(mLblAddOnUnitPrice);

                    TextView mLblAddOnPersons = new TextView(getApplicationContext());
                    if (addOnEntry.has("Persons")) {
                        mLblAddOnPersons.setText(addOnEntry.getString("Persons"));
                    }
                    mLblAddOnPersons.setTextSize(12);
                    mLblAddOnPersons.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.2f));
                    mLblAddOnPersons.setTextColor(Color.GRAY);
                    mLblAddOnPersons.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    mLayoutAddOnsInner.addView(mLblAddOnPersons);

                    TextView mLblAddOnNights = new TextView(getApplicationContext());
                    if (addOnEntry.has("Nights")) {
                        mLblAddOnNights.setText(addOnEntry.getString("Nights"));
                    }
                    mLblAddOnNights.setTextSize(12);
                    mLblAddOnNights.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.2f));
                    mLblAddOnNights.setTextColor(Color.GRAY);
                    mLblAddOnNights.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    mLayoutAddOnsInner.addView(mLblAddOnNights);

                    TextView mLblAddOnPrice = new TextView(getApplicationContext());
                    if (addOnEntry.has("Price")) {
                        mLblAddOnPrice.setText(addOnEntry.getString("Price"));
                    }

                    mLblAddOnPrice.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    mLblAddOnPrice.setTextSize(12);
                    mLblAddOnPrice.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.3f));
                    mLblAddOnPrice.setTextColor(Color.GRAY);
                    mLblAddOnPrice.setGravity(Gravity.RIGHT);
                    mLayoutAddOnsInner.addView(mLblAddOnPrice);

                    View addonDivider = new View(getApplicationContext());
                    TableRow.LayoutParams addonDividerParam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, (int) (1 * scaleValue + 0.5f));
                    addonDividerParam.setMargins(0, (int) (1 * scaleValue + 0.5f), 0, (int) (1 * scaleValue + 0.5f));
                    addonDivider.setLayoutParams(addonDividerParam);
                    addonDivider.setBackgroundColor(getResources().getColor(R.color.viewBg));
                    layoutAddOn.addView(addonDivider);

                }
            }

            if (fieldMasterValue.has("TaxComponent") && fieldMasterValue.getJSONObject("TaxComponent").has(view.getTag(R.string.tagPkgId).toString()) && new JSONArray(fieldMasterValue.getJSONObject("TaxComponent").getString(view.getTag(R.string.tagPkgId).toString())).length() != 0) {

                mLayoutTax.setVisibility(View.VISIBLE);
                // isAddOnsShown is only true when the add-on branch above ran, so a tax-only popup
                // gets no extra top gap.
                if (isAddOnsShown) {
                    mLayoutTax.setPadding(0,taxUpPadding,0,0);
                }

                // Same string-or-array parsing as the add-on entry, keyed by the same package id.
                JSONArray taxTmpArray = new JSONArray(fieldMasterValue.getJSONObject("TaxComponent").getString(view.getTag(R.string.tagPkgId).toString()));

                currentRow = new TableRow(getApplicationContext());
                mTaxTable.addView(currentRow);

                LinearLayout mLayoutTaxs = new LinearLayout(getApplicationContext());
                mLayoutTaxs.setOrientation(LinearLayout.VERTICAL);
                TableRow.LayoutParams tra = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                mLayoutTaxs.setLayoutParams(tra);
                currentRow.addView(mLayoutTaxs);

                for (int j = 0; j < taxTmpArray.length(); j++) {

                    JSONObject taxEntry = taxTmpArray.getJSONObject(j);

                    LinearLayout mLayoutTaxRow = new LinearLayout(getApplicationContext());
                    TableRow.LayoutParams taxLayout = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    taxLayout.setMargins(0, (int) (5 * scaleValue + 0.5f), 0, (int) (10 * scaleValue + 0.5f));
                    mLayoutTaxRow.setLayoutParams(taxLayout);
                    mLayoutTaxRow.setOrientation(LinearLayout.HORIZONTAL);
                    mLayoutTaxs.addView(mLayoutTaxRow);

                    TextView mLblTaxName = new TextView(getApplicationContext());
                    if (taxEntry.has("name")) {
                        mLblTaxName.setText(taxEntry.getString("name"));
                    }
                    mLblTaxName.setTextSize(12);
                    mLblTaxName.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.7f));
                    mLblTaxName.setTextColor(Color.GRAY);
                    mLayoutTaxRow.addView(mLblTaxName);

                    TextView mLblTaxValue = new TextView(getApplicationContext());
                    if (taxEntry.has("value")) {
                        // Tax values are read as numbers and printed with two decimals, so 12.5
                        // shows as "12.50". A value that is not numeric makes getDouble throw, and
                        // the catch abandons the popup.
                        mLblTaxValue.setText(amountFormat.format(taxEntry.getDouble("value")));
                    }
                    mLblTaxValue.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    mLblTaxValue.setTextSize(12);
                    mLblTaxValue.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.3f));
                    mLblTaxValue.setTextColor(Color.GRAY);
                    mLayoutTaxRow.addView(mLblTaxValue);

                    View taxDivider = new View(getApplicationContext());
                    TableRow.LayoutParams taxDividerParam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, (int) (1 * scaleValue + 0.5f));
                    taxDividerParam.setMargins(0, (int) (1 * scaleValue + 0.5f), 0, (int) (1 * scaleValue + 0.5f));
                    taxDivider.setLayoutParams(taxDividerParam);
                    taxDivider.setBackgroundColor(getResources().getColor(R.color.viewBg));
                    mLayoutTaxs.addView(taxDivider);

                }

            }

            PopupWindow contentPopup;

            // The whole scroll view is measured here, title and both sections included, so unlike
            // the rate popup no extra allowance is added before comparing with maxPopupHeight.
            addOnsScrollView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            if (addOnsScrollView.getMeasuredHeight() > maxPopupHeight) {
                contentPopup = new PopupWindow(customView, LinearLayout.LayoutParams.WRAP_CONTENT, maxPopupHeight);
            }
            else {
                contentPopup = new PopupWindow(customView,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            contentPopup.setOutsideTouchable(true);
            contentPopup.setBackgroundDrawable(new BitmapDrawable());
            contentPopup.showAtLocation(view.getRootView(), Gravity.CENTER, 0, 0);

            contentPopup.setOnDismissListener(
                    new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            contentPopup.dismiss();
                            backgroundPopup.dismiss();
                        }
                    });

        }
        catch (Exception ex) {
            Log.e("MisalinMaxError",ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Maps the server's status code to a label and colour. A code not in the list leaves
     * statusText as clearViews left it, empty and in its previous colour.
     */
    private void applyStatus(String statusValue) {
        switch(statusValue) {
            case "C":
                statusText.setText("Confirmed");
                statusText.setTextColor(getResources().getColor(R.color.bookConfirm));
                break;
            case "P":
                statusText.setText("Pending");
                statusText.setTextColor(getResources().getColor(R.color.bookPending));
                break;
            case "D":
                statusText.setText("Cancelled");
                statusText.setTextColor(getResources().getColor(R.color.bookCancel));
                break;
            case "R":
                statusText.setText("Request");
                statusText.setTextColor(getResources().getColor(R.color.bookRequest));
                break;
            case "M":
                statusText.setText("Modified");
                statusText.setTextColor(getResources().getColor(R.color.bookModify));
                break;
            case "CA":
                statusText.setText("Trns. Declined");
                statusText.setTextColor(getResources().getColor(R.color.booktransDec));
                break;
        }
    }

    /**
     * Cancels one room, or one night of it when dayTxDate is not empty. The progress dialog blocks
     * the screen while a worker thread builds and posts the request. Success shows the server
     * message, sets the isBkUpdated preference and reloads the whole screen; a reply with status
     * "false" first goes to handleSessionError and only shows a dialog when that returns false.
     */
    private void sendCancelRoomRequest(final String password, final String roomKey, final String dayTxDate) {

        // Not cancelable, so the user cannot dismiss it; the finally block of the worker thread is
        // what closes it in every outcome.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        // Set after show because ProgressDialog builds its own layout when it is first shown,
        // which would replace a content view set earlier.
        progressDialog.setContentView(R.layout.customprogress);
        ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), android.graphics.PorterDuff.Mode.MULTIPLY);

        // The network call runs off the UI thread; every view change from here on goes through
        // runOnUiThread.
        new Thread(new Runnable() {
            public void run(){
                try {

                    // The shared field is replaced with a fresh request object, so any earlier
                    // response stored in it is gone from here on.
                    responseJson = new JSONObject();

                    responseJson.put("propertyId", propertyId);
                    responseJson.put("token",prefHelper.getPreference(getApplicationContext(), "TokenNo", ""));

                    // groupId is only sent for group properties, and userId only when a user id
                    // has been stored.
                    if (prefHelper.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true")) {
                        responseJson.put("groupId", prefHelper.getPreference(getApplicationContext(), "GroupPropID", ""));
                    }

                    if (!prefHelper.getPreference(getApplicationContext(),"UserID","").equals("")) {
                        responseJson.put("userId",prefHelper.getPreference(getApplicationContext(), "UserID", ""));
                    }


                    responseJson.put("bookingsId",bookingId);
                    responseJson.put("password",password);
                    // The room key needs at least four tilde fields. Fewer makes the index
                    // throw, the catch logs it, and no request is sent.
                    String keyFields[] = roomKey.split("[~]");
                    responseJson.put("roomId",keyFields[0]);
                    responseJson.put("booksubId",keyFields[1]);
                    responseJson.put("bookpackname",keyFields[2]);
                    responseJson.put("bookroomId",keyFields[3]);
                    // An empty date means a whole-room cancel, so daydate is left out of the
                    // request rather than sent empty.
                    if (!dayTxDate.equals("")) {
                        responseJson.put("daydate",dayTxDate);
                    }
                    responseJson.put("deviceType","ANDROID");
                    responseJson.put("action","cancelroom");

                    // postRequest blocks this thread until the reply arrives; an empty string is
                    // treated as a server error.
                    responseText = prefHelper.postRequest(responseJson.toString());

                    if (responseText.equals("")) {
                        runOnUiThread(new Runnable() {
                            public void run(){
                                try {
                                    prefHelper.showDialog(BookingDetail.this,getResources().getString(R.string.serverError),"Oops...");
                                }
                                catch (Exception ex) {
                                    Log.e("MisalinMaxError",ex.getMessage());
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                    else {

                        responseJson = new JSONObject(responseText);

                        // Any status other than "false" counts as success. A reply without a
                        // status key throws here and is only logged.
                        if (!responseJson.getString("status").equals("false")) {
                            runOnUiThread(new Runnable() {
                                public void run(){
                                    try {
                                        Toast.makeText(getApplicationContext(),responseJson.getString("message"),Toast.LENGTH_LONG).show();
                                        prefHelper.setPreference(getApplicationContext(),"isBkUpdated","true");
                                        // The reload runs on the UI thread because
                                        // loadBookingDetails clears views directly before starting
                                        // its own worker thread.
                                        loadBookingDetails();
                                    }
                                    catch (Exception ex) {
                                        Log.e("MisalinMaxError",ex.getMessage());
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                public void run(){
                                    try {
                                        // handleSessionError gets the first chance at the message;
                                        // the generic dialog only appears when it returns false.
                                        if (!prefHelper.handleSessionError(responseJson.getString("message"),getApplicationContext())) {
                                            prefHelper.showDialog(BookingDetail.this, responseJson.getString("message"), "Oops...");
                                        }
                                    }
                                    catch (Exception ex) {
                                        Log.e("MisalinMaxError",ex.getMessage());
                                        ex.printStackTrace();
                                    }

                                }
                            });
                        }
                    }
                }
                catch (Exception ex) {
                    Log.e("MisalinMaxError",ex.getMessage());
                    ex.printStackTrace();
                }
                finally {
                    progressDialog.dismiss();
                }
            }}
        ).start();
    }

    /**
     * Password confirmation shared by booking, room and day cancels. rtype picks the request:
     * BOOKING sends only the password, ROOM sends the room key, and DAY also sends dayDate. The
     * network is checked when the dialog opens and again on submit.
     */
    private void showCancelConfirmDialog(final String dialogTitle,final String rtype,final String roomKey,final String dayDate,View view) {

        try {

            //Checking Network Availability.
            if (!prefHelper.isNetworkConnected(getApplicationContext())) {
                // Without a network the dialog is never built; only the error dialog shows.
                prefHelper.showDialog(BookingDetail.this, getResources().getString(R.string.nwError), "Oops...");
            }
            else {

                final android.support.v7.app.AlertDialog.Builder confirmDetailDialog = new android.support.v7.app.AlertDialog.Builder(BookingDetail.this);
                LayoutInflater inflater = getLayoutInflater();
                View confirmView = inflater.inflate(R.layout.alert_delete_confirm, null);
                confirmDetailDialog.setView(confirmView);

                final android.support.v7.app.AlertDialog confirmDialog = confirmDetailDialog.create();
                confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                confirmDialog.show();
                // Outside taps do not close it, so a half-typed password is not lost by a stray
                // touch; only the two buttons close it.
                confirmDialog.setCanceledOnTouchOutside(false);

                TextView mLblTitle = (TextView) confirmView.findViewById(R.id.lblDel);
                final EditText password = (EditText) confirmView.findViewById(R.id.edtDel);
                // Applies the character and length filter to the password field.
                password.setFilters(new InputFilter[]{alphanumericFilter});
                Button cancelButton = (Button) confirmView.findViewById(R.id.btndelCancel);
                Button submitButton = (Button) confirmView.findViewById(R.id.btndelSubmit);
                mLblTitle.setText(dialogTitle);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                    }
                });

                submitButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {

                        // An empty password shows an error and keeps this dialog open so the user
                        // can type it.
                        if (password.getText().toString().equals("")) {
                            prefHelper.showDialog(BookingDetail.this, "Enter Password.", "Oops...");
                        }
                        else {

                            if (!prefHelper.isNetworkConnected(getApplicationContext())) {
                                prefHelper.showDialog(BookingDetail.this, getResources().getString(R.string.nwError), "Oops...");
                            }
                            else {

                                // An rtype other than these three starts no request, but the
                                // dialog below is still dismissed.
                                switch(rtype) {
                                    case "BOOKING":
                                        sendCancelBookingRequest(password.getText().toString());
                                        break;
                                    case "ROOM":
                                        sendCancelRoomRequest(password.getText().toString(),roomKey,"");
                                        break;
                                    case "DAY":
                                        sendCancelRoomRequest(password.getText().toString(),roomKey,dayDate);
                                }

                                confirmDialog.dismiss();
                            }

                        }

                    }
                });
            }


        }
        catch (Exception ex) {
            Log.e("MisalinMaxError",ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Builds one room card for guest slot auxSeq of a room entry. The card holds a title with
     * nights, the guest name with occupancy icons, a list of nightly totals plus a check-out row,
     * an optional add-ons or taxes header, and the check-in, check-out and cancel buttons. It runs
     * on the UI thread inside loadBookingDetails. An exception part way through stops the rest of
     * the card, but the views already added stay on screen.
     */
    private void addRoomCard(JSONObject currentRoom,int auxSeq) {

        Boolean isCheckIn = false;
        Boolean isCheckOut = false;
        final Resources r = getApplicationContext().getResources();
        final float scaleValue = r.getDisplayMetrics().density;
        // 20 * 0.5 dp, so 10 dp of side padding, which is 30 px at density 3.0.
        final int lowerMargin = (int)(20*0.5*scaleValue);

        try {
            //lbl CheckIn Out value checking.

            if (responseJson.getJSONObject("data").getJSONObject("fieldmastervalue").has("9")) {
                // The key 9 text is turned into "id:index" pairs. Every "::" becomes "~", one
                // character is cut from each end, and the rest is split on "~". For example
                // "#12:0::15:1#" becomes "12:0~15:1", and a room with id 15 and auxSeq 1 gets
                // isCheckIn true.
                String checkInList = responseJson.getJSONObject("data").getJSONObject("fieldmastervalue").getString("9");
                checkInList = checkInList.replace("::","~");
                if (!checkInList.equals("")) {
                    // An empty value skips the loop, so no slot is marked.
                    checkInList = checkInList.substring(1,checkInList.length() - 1);
                    String[] pairs = checkInList.split("[~]");
                    for (int y = 0; y < pairs.length; y++) {
                        String[] pair = pairs[y].split("[:]");
                        // A pair without a ":" part makes pair[1] throw. That aborts the
                        // whole card build through the outer catch.
                        if (currentRoom.getString("id").equals(pair[0]) && String.valueOf(auxSeq).equals(pair[1])) {
                            isCheckIn = true;
                        }
                    }
                }
            }

            // Same parsing as above for key 10, setting isCheckOut for the matching room id and
            // guest index.
            if (responseJson.getJSONObject("data").getJSONObject("fieldmastervalue").has("10")) {
                String checkOutList = responseJson.getJSONObject("data").getJSONObject("fieldmastervalue").getString("10");
                checkOutList = checkOutList.replace("::","~");
                if (!checkOutList.equals("")) {
                    checkOutList = checkOutList.substring(1,checkOutList.length() - 1);
                    String[] pairs = checkOutList.split("[~]");
                    for (int y = 0; y < pairs.length; y++) {
                        String[] pair = pairs[y].split("[:]");
                        if (currentRoom.getString("id").equals(pair[0]) && String.valueOf(auxSeq).equals(pair[1])) {
                            isCheckOut = true;
                        }
                    }
                }
            }

            // A room without checkIn or checkOut keeps null here, and the date comparisons that
            // decide the buttons then throw into the catch, leaving all three buttons hidden.
            Date checkInDate = null;
            Date checkOutDate = null;

            if (currentRoom.has("checkIn")) {
                checkInDate = dateFormat.parse(currentRoom.getString("checkIn"));
            }

            if (currentRoom.has("checkOut")) {
                checkOutDate = dateFormat.parse(currentRoom.getString("checkOut"));
            }

            // roomSeq numbers cards within the current room type for the title, while roomCount
            // counts every card of the booking for cancelClickListener.
            roomSeq++;
            roomCount++;

            //Main.
            currentRow = new TableRow(getApplicationContext());
            // Each card sits in its own row of the shared table, which clearViews empties before
            // each load.
            bookingDetailTable.addView(currentRow);

            //1.1  : Room Name And No of Nights.
            //Create List Card View.
            TableRow.LayoutParams trt = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
            // These margins are raw pixels, not dp, so they do not scale with density.
            trt.setMargins(0,10,0,10);
            currentRoomCard = new LinearLayout(getApplicationContext());
            currentRoomCard.setOrientation(LinearLayout.VERTICAL);
            currentRoomCard.setLayoutParams(trt);
            currentRow.addView(currentRoomCard);

            LinearLayout mLayoutRoomNight = new LinearLayout(getApplicationContext());
            // The padding is 10 dp at the sides, 15 dp on top and 5 dp at the bottom.
            mLayoutRoomNight.setPadding(lowerMargin,(int)(15*2*0.5*scaleValue),lowerMargin,(int)(10*scaleValue*0.5));
            mLayoutRoomNight.setOrientation(LinearLayout.HORIZONTAL);
            currentRoomCard.addView(mLayoutRoomNight);

            // create a TextView
            TextView mLblRNName = new TextView(getApplicationContext());
            // The same "package - seq" text becomes the rate popup title and the cancel button's
            // tag.
            mLblRNName.setText(currentRoom.getString("roompackageName") + " - " + roomSeq);

            TableRow.LayoutParams rn = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
            rn.weight = 0.7f;
            mLblRNName.setLayoutParams(rn);
            mLblRNName.setTextColor(Color.BLACK);
            mLayoutRoomNight.addView(mLblRNName);

            // create a TextView
            TextView mLblNight = new TextView(getApplicationContext());
            mLblNight.setText("Nights : " + currentRoom.getString("noofNights"));

            TableRow.LayoutParams tx = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
            tx.weight = 0.3f;
            mLblNight.setLayoutParams(tx);
            mLblNight.setTextColor(Color.BLACK);
            mLblNight.setGravity(Gravity.RIGHT);
            mLayoutRoomNight.addView(mLblNight);

            //Caption Layout.
            LinearLayout mLayoutCaption = new LinearLayout(getApplicationContext());
            mLayoutCaption.setBackgroundResource(R.drawable.mng_room_update_cell);
            // setElevation only exists from API 21, so older devices skip the shadow.
            if (Build.VERSION.SDK_INT >= 21) {
                mLayoutCaption.setElevation((int) (10 * scaleValue * 0.5f));
            }
            mLayoutCaption.setOrientation(LinearLayout.VERTICAL);
            currentRoomCard.addView(mLayoutCaption);

            //1.2  : Guest Name and Occupancy.
            // Table Row for rooms
            LinearLayout roomRow = new LinearLayout(getApplicationContext());
            TableRow.LayoutParams rtr = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            roomRow.setPadding((int)(20*0.5*scaleValue),(int)(10*scaleValue+0.5),(int)(20*0.5*scaleValue),0);
            roomRow.setLayoutParams(rtr);
            roomRow.setOrientation(LinearLayout.HORIZONTAL);
            mLayoutCaption.addView(roomRow);

            // create a TextView
            TextView guestNameText = new TextView(getApplicationContext());
            // Names, adults and children are parallel arrays indexed by guest slot. If any is
            // shorter than the number of rooms, getString or getInt throws and the card stops
            // here.
            String guestName = currentRoom.getJSONArray("firstNames").getString(auxSeq) + " " + currentRoom.getJSONArray("lastNames").getString(auxSeq);
            guestNameText.setText(guestName);

            guestNameText.setTextColor(Color.DKGRAY);

            guestNameText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.6f));
            roomRow.addView(guestNameText);

            LinearLayout mLayoutIcons = new LinearLayout(getApplicationContext());
            mLayoutIcons.setOrientation(LinearLayout.HORIZONTAL);
            // Icons are 22 dp inside a 25 dp high row, so at density 2.0 they are 44 px in a 50 px
            // row.
            int iconHeight = (int) (25*scaleValue+0.5f);
            mLayoutIcons.setLayoutParams(new TableRow.LayoutParams(0, iconHeight, 0.4f));
            mLayoutIcons.setGravity(Gravity.RIGHT);
            mLayoutIcons.setOrientation(LinearLayout.HORIZONTAL);
            roomRow.addView(mLayoutIcons);

            int imagePixel = (int) (22*scaleValue+0.5f);

            // An occupancy icon with its count is only added when the count is non-zero, so a room
            // with no children shows just the adult icon.
            if (currentRoom.getJSONArray("adults").getInt(auxSeq) != 0) {

                ImageView adultImage = new ImageView(getApplicationContext());
                adultImage.setImageResource(R.drawable.adult);
                adultImage.setColorFilter(Color.parseColor("#9A9A9A"));
                adultImage.setLayoutParams(new TableRow.LayoutParams(imagePixel, imagePixel));
                mLayoutIcons.addView(adultImage);

                // create a TextView
                TextView adultCountText = new TextView(getApplicationContext());
                String adultCount = ": " + currentRoom.getJSONArray("adults").getString(auxSeq);
                adultCountText.setText(adultCount);
                adultCountText.setTextColor(Color.GRAY);
                mLayoutIcons.addView(adultCountText);
            }

            if (currentRoom.getJSONArray("children").getInt(auxSeq) != 0) {
                ImageView childImage = new ImageView(getApplicationContext());
                childImage.setImageResource(R.drawable.child);
                childImage.setColorFilter(Color.parseColor("#9A9A9A"));
                TableRow.LayoutParams childimagerow = new TableRow.LayoutParams(imagePixel, imagePixel);
                childimagerow.setMargins((int) (10 * scaleValue + 0.5f),0,0,0);
                childImage.setLayoutParams(childimagerow);
                mLayoutIcons.addView(childImage);

                // create a TextView
                TextView childCountText = new TextView(getApplicationContext());
                String childCount = ": " + currentRoom.getJSONArray("children").getString(auxSeq);
                childCountText.setText(childCount);
                childCountText.setTextColor(Color.GRAY);
                mLayoutIcons.addView(childCountText);
            }

            ImageView hintImage = new ImageView(getApplicationContext());
            hintImage.setImageResource(R.drawable.hint);
            hintImage.setColorFilter(Color.parseColor("#9A9A9A"));
            int hintPadding = (int) (3 * scaleValue + 0.5f);
            hintImage.setPadding(hintPadding,hintPadding,hintPadding,hintPadding);

            //The RHS code.
            mLayoutIcons.setId(viewIdSeq);
            // Gives each icon row a distinct id within this load; resetState starts the sequence
            // at 1 again for the next load.
            viewIdSeq++;
            // CurPos is written into the shared room object, which serves every slot k, so each
            // call overwrites it. The content description is taken right after as a string, so
            // each card keeps its own CurPos for the rate popup.
            currentRoom.put("CurPos", auxSeq);
            mLayoutIcons.setContentDescription(currentRoom.toString());
            mLayoutIcons.setTag(currentRoom.getString("roompackageName") + " - " + roomSeq);

            mLayoutIcons.setOnClickListener(rateDetailClickListener);

            TableRow.LayoutParams tmpLayoutPara = new TableRow.LayoutParams(iconHeight, iconHeight);
            tmpLayoutPara.setMargins((int) (10 * scaleValue + 0.5f),0,0,0);
            tmpLayoutPara.gravity = Gravity.CENTER;
            hintImage.setLayoutParams(tmpLayoutPara);
            mLayoutIcons.addView(hintImage);

            //1.3  : Divider for Rooms.
            View dateDivider = new View(getApplicationContext());
            TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, (int) (1 * scaleValue + 0.5f));
            param.setMargins(10, 10, 10, 10);
            dateDivider.setLayoutParams(param);
            dateDivider.setBackgroundColor(getResources().getColor(R.color.viewBg));
            dateDivider.setAlpha(0.30f);
            mLayoutCaption.addView(dateDivider);

            // listWidth is the table's last measured width minus 5 dp. The table is measured with
            // UNSPECIFIED in onCreate, so this is its natural width at that time, not the width of
            // the current layout pass.
            float dpWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

            listWidth = bookingDetailTable.getMeasuredWidth() - (int)dpWidth;

            //1.4    : Rate and Date
            String[][] dataField;
            // rowtotalarray holds one object per guest slot, mapping each night's yyyy-MM-dd date
            // to its total. An empty object makes names() return null and the length call below
            // throw, so a room needs at least one night.
            JSONObject totalDate = currentRoom.getJSONArray("rowtotalarray").getJSONObject(auxSeq);
            JSONArray getDates = totalDate.names();
            // One row per night plus the check out row.
            dataField = new String[getDates.length() + 1][4];
            // Holds the parsed night date passed to isDayCancellable on each pass.
            Date nightDate = null;
            // With two nights the array gets three rows: the first night marked " (In)", the
            // second night, and the check-out row added after the loop.
            for (int k = 0; k < getDates.length(); k++) {
                //Strings.
                dataField[k][0] = formatDisplayDate(getDates.getString(k)) + ((k == 0) ? " (In)" : "") ;
                // Column 1 is the night total exactly as the server sent it.
                dataField[k][1] = totalDate.getString(getDates.getString(k));
                // Key layout is roomId~guestIndex~package~id~nightCount~nightDate, read by the
                // swipe handler as fields 0 to 5. The first four fields match the room key on the
                // buttons.
                dataField[k][2] = currentRoom.getString("roomId") + "~" + auxSeq + "~" + currentRoom.getString("roompackageName") + "~" + currentRoom.getString("id") + "~" + getDates.length() + "~" + getDates.getString(k);
                dataField[k][3] = "true";
                rowIdSeq++;
                nightDate = dateFormat.parse(getDates.getString(k));

                if (!isDayCancellable(getDates.length(), nightDate, isCheckIn, isCheckOut, checkOutDate)) {
                    dataField[k][3] = "false";
                }
            }

            // The check-out row carries the room's final total for this slot and empty key and
            // flag columns, which is how the swipe callback keeps it fixed.
            dataField[getDates.length()][0] = formatDisplayDate(currentRoom.getString("checkOut")) + " (Out)";
            dataField[getDates.length()][1] = currentRoom.getJSONArray("finalroomwisetotal").getString(auxSeq);
            dataField[getDates.length()][2] = "";
            dataField[getDates.length()][3] = "";

            LinearLayout mLayoutList = new LinearLayout(getApplicationContext());
            // The list height is fixed at 30 dp per row, so three rows at density 2.0 give
            // (int)(180 + 0.5) = 180 px; the RecyclerView fills that box and does not size itself
            // inside the table.
            TableRow.LayoutParams listLayout = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, (int)((dataField.length * 30) * scaleValue + 0.5f));
            listLayout.setMargins(0, 5, 0, 5);
            mLayoutList.setLayoutParams(listLayout);
            mLayoutList.setPadding((int)(20*0.5*scaleValue),0,(int)(20*0.5*scaleValue),0);
            mLayoutCaption.addView(mLayoutList);

            RecyclerView mRecyclerView = new RecyclerView(getApplicationContext());
            TableRow.LayoutParams mRecyclerViewParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
            mRecyclerView.setLayoutParams(mRecyclerViewParams);

            // use a linear layout manager
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
            mRecyclerView.setLayoutManager(mLayoutManager);

            // The adapter receives the row array and width; it draws the date views whose content
            // descriptions the swipe callback reads.
            BookingDetailAdapter mBookingAdapter = new BookingDetailAdapter(getApplicationContext(),dataField,listWidth);
            mRecyclerView.setAdapter(mBookingAdapter);

            // Each card's list gets its own swipe helper, bound to this adapter for refreshItem.
            setupSwipeDelete(mRecyclerView,mBookingAdapter);

            mLayoutList.addView(mRecyclerView);

            //AddOns and Taxes
            Boolean hasAddonsArray = false;
            TextView addonTitleText = null;

            // The add-ons header is added only when key 37 lists a non-empty add-on array for this
            // room id. addonTitleText is kept so the tax check below can retitle the same header
            // instead of adding a second one.
            if (responseJson.getJSONObject("data").has("fieldmastervalue")) {
                if (responseJson.getJSONObject("data").getJSONObject("fieldmastervalue").has("37")) {
                    JSONObject fieldMasterValue = new JSONObject(responseJson.getJSONObject("data").getJSONObject("fieldmastervalue").getString("37"));
                    if (fieldMasterValue.has("Addons") && fieldMasterValue.getJSONObject("Addons").has(currentRoom.getString("id"))) {
                        JSONArray addonTmpArray = new JSONArray(fieldMasterValue.getJSONObject("Addons").getString(currentRoom.getString("id")));
                        if (addonTmpArray.length() != 0) {
                            hasAddonsArray = true;
                            LayoutInflater inflater = getLayoutInflater();
                            View addOnsLayoutBackground = inflater.inflate(R.layout.bk_dtl_addon_taxes_header,null);

                            addonTitleText = (TextView) addOnsLayoutBackground.findViewById(R.id.lblBkDtAddOnTitle);
                            LinearLayout mLayoutAddOnTax = (LinearLayout) addOnsLayoutBackground.findViewById(R.id.layoutBkDtAddOnTitle);
                            addonTitleText.setText(getString(R.string.lblAddOn));
                            addonTitleText.setPaintFlags(addonTitleText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                            // The field-37 JSON is stored on the header, where the popup reads it.
                            mLayoutAddOnTax.setContentDescription(responseJson.getJSONObject("data").getJSONObject("fieldmastervalue").getString("37"));
                            mLayoutAddOnTax.setTag(R.string.tagPkgName,currentRoom.getString("roompackageName"));
                            mLayoutAddOnTax.setTag(R.string.tagPkgId,currentRoom.getString("id"));
                            mLayoutAddOnTax.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showAddOnsPopup(view);
                                }
                            });
                            mLayoutCaption.addView(addOnsLayoutBackground);
                        }
                    }
                }
            }

            if (responseJson.getJSONObject("data").has("fieldmastervalue")) {
                if (responseJson.getJSONObject("data").getJSONObject("fieldmastervalue").has("37")) {
                    JSONObject fieldMasterValue = new JSONObject(responseJson.getJSONObject("data").getJSONObject("fieldmastervalue").getString("37"));
                    if (fieldMasterValue.has("TaxComponent") && fieldMasterValue.getJSONObject("TaxComponent").has(currentRoom.getString("id"))) {
                        JSONArray taxTmpArray = new JSONArray(fieldMasterValue.getJSONObject("TaxComponent").getString(currentRoom.getString("id")));
                        if (taxTmpArray.length() != 0) {

                            // When both add-ons and taxes exist, one header is shared and
                            // retitled; its popup shows both sections because showAddOnsPopup
                            // reads both from the same JSON.
                            if (hasAddonsArray) {
                                addonTitleText.setText(getString(R.string.lblAddonsTaxes));
                            }
                            else {


                                LayoutInflater inflater = getLayoutInflater();
                                View addOnsLayoutBackground = inflater.inflate(R.layout.bk_dtl_addon_taxes_header,null);

                                TextView mLblAddonTaxTitle = (TextView) addOnsLayoutBackground.findViewById(R.id.lblBkDtAddOnTitle);
                                LinearLayout mLayoutAddOnTax = (LinearLayout) addOnsLayoutBackground.findViewById(R.id.layoutBkDtAddOnTitle);
                                mLblAddonTaxTitle.setText(getString(R.string.lblTaxes));
                                mLblAddonTaxTitle.setPaintFlags(mLblAddonTaxTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                mLayoutAddOnTax.setContentDescription(responseJson.getJSONObject("data").getJSONObject("fieldmastervalue").getString("37"));
                                mLayoutAddOnTax.setTag(R.string.tagPkgName,currentRoom.getString("roompackageName"));
                                mLayoutAddOnTax.setTag(R.string.tagPkgId,currentRoom.getString("id"));
                                mLayoutAddOnTax.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showAddOnsPopup(view);
                                    }
                                });
                                mLayoutCaption.addView(addOnsLayoutBackground);

                            }
                        }

                    }
                }
            }



            View dateDiverBottom = new View(getApplicationContext());
            TableRow.LayoutParams divBottom = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, (int) (1 * scaleValue + 0.5f));
            divBottom.setMargins(10, 10, 10, 0);
            dateDiverBottom.setLayoutParams(divBottom);
            dateDiverBottom.setAlpha(0.30f);
            dateDiverBottom.setBackgroundColor(getResources().getColor(R.color.viewBg));
            mLayoutCaption.addView(dateDiverBottom);

            //1.5    : Check In, Check Out and Cancel buttons.
            LinearLayout buttonRowLay = new LinearLayout(getApplicationContext());
            // The button row is 40 dp high with a 5 dp bottom padding.
            TableRow.LayoutParams bottomLayoutPara = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, (int)(40*scaleValue+0.5f));
            buttonRowLay.setBackgroundColor(Color.WHITE);
            buttonRowLay.setLayoutParams(bottomLayoutPara);
            buttonRowLay.setPadding(0,0,0,(int)(10*scaleValue*0.5f));
            buttonRowLay.setBackground(getResources().getDrawable(R.drawable.mng_room_update_cell));
            mLayoutCaption.addView(buttonRowLay);

            Button checkInBtn = new Button(getApplicationContext());
            checkInBtn.setText(getResources().getString(R.string.chkIn));
            // The tag starts as the chkIn string and is only switched to btnChkInOut on the
            // check-out day, which is what checkInClickListener tests to choose the combined
            // operation.
            checkInBtn.setTag(getResources().getString(R.string.chkIn));
            checkInBtn.setBackgroundColor(Color.WHITE);
            checkInBtn.setAllCaps(false);

            checkInBtn.setId(buttonIdSeq);
            checkInBtn.setOnClickListener(checkInClickListener);
            // The four-field room key roomId~guestIndex~package~id, passed unchanged as roomKey to
            // the check and cancel requests.
            checkInBtn.setContentDescription(currentRoom.getString("roomId") + "~" + auxSeq + "~" + currentRoom.getString("roompackageName") + "~" + currentRoom.getString("id"));
            TableRow.LayoutParams checkInBtnLay = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT,0.33f);
            checkInBtnLay.setMargins(0,0,2,0);
            checkInBtn.setLayoutParams(checkInBtnLay);
            buttonIdSeq++;
            buttonRowLay.addView(checkInBtn);

            Button checkOutBtn = new Button(getApplicationContext());
            checkOutBtn.setText(getResources().getString(R.string.chkOut));
            checkOutBtn.setBackgroundColor(Color.WHITE);
            checkOutBtn.setAllCaps(false);
            checkOutBtn.setId(buttonIdSeq);
            checkOutBtn.setOnClickListener(checkOutClickListener);
            checkOutBtn.setContentDescription(currentRoom.getString("roomId") + "~" + auxSeq + "~" + currentRoom.getString("roompackageName") + "~" + currentRoom.getString("id"));
            TableRow.LayoutParams checkOutBtnLay = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT,0.34f);
            checkOutBtnLay.setMargins(0,0,2,0);
            checkOutBtn.setLayoutParams(checkOutBtnLay);
            buttonIdSeq++;
            buttonRowLay.addView(checkOutBtn);

            Button cancelRoomBtn = new Button(getApplicationContext());
            cancelRoomBtn.setText(getResources().getString(R.string.btnCancel));
            cancelRoomBtn.setBackgroundColor(Color.WHITE);
            cancelRoomBtn.setAllCaps(false);
            cancelRoomBtn.setTextColor(Color.parseColor("#fd5756"));
            cancelRoomBtn.setContentDescription(currentRoom.getString("roomId") + "~" + auxSeq + "~" + currentRoom.getString("roompackageName") + "~" + currentRoom.getString("id"));
            cancelRoomBtn.setTag(currentRoom.getString("roompackageName") + " - " + roomSeq);
            cancelRoomBtn.setId(buttonIdSeq);
            cancelRoomBtn.setOnClickListener(cancelClickListener);
            TableRow.LayoutParams cancelRoomBtnLay = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT,0.33f);
            cancelRoomBtn.setLayoutParams(cancelRoomBtnLay);
            buttonIdSeq++;
            buttonRowLay.addView(cancelRoomBtn);

            /*Check In Check Out Config*/
            //Default Val.
            checkInBtn.setVisibility(Button.GONE);
            // All three buttons start hidden, and the rules below reveal only those that fit the
            // edit permission, booking status and where the property date falls against the stay.
            checkOutBtn.setVisibility(Button.GONE);
            cancelRoomBtn.setVisibility(Button.GONE);

            // No edit permission shows only a greyed, disabled cancel and returns early, so the
            // channel rule at the end never runs for this card.
            if (!canEdit) {
                checkInBtn.setVisibility(Button.GONE);
                checkOutBtn.setVisibility(Button.GONE);
                cancelRoomBtn.setVisibility(Button.VISIBLE);
                cancelRoomBtn.setTextColor(getResources().getColor(R.color.disableBtnColor));
                cancelRoomBtn.setEnabled(false);
                return;
            }
            else if (bookingStatus.equals("P")) {
                // A pending booking keeps only the cancel button and returns before the date rules
                // and the channel rule run, so the cancel stays enabled whatever the channel.
                checkInBtn.setVisibility(Button.GONE);
                checkOutBtn.setVisibility(Button.GONE);
                cancelRoomBtn.setVisibility(Button.VISIBLE);
                return;
            }
            else if (bookingStatus.equals("D")) {
                // A cancelled booking shows a greyed, disabled cancel and returns before the date
                // rules.
                checkInBtn.setVisibility(Button.GONE);
                checkOutBtn.setVisibility(Button.GONE);
                cancelRoomBtn.setVisibility(Button.VISIBLE);
                cancelRoomBtn.setTextColor(getResources().getColor(R.color.disableBtnColor));
                cancelRoomBtn.setEnabled(false);
                return;
            }
            else if (propertyDate.getTime() < checkInDate.getTime()) {
                //BeforeCheckin
                checkInBtn.setVisibility(Button.GONE);
                // Before the check-in day only cancel is offered; check-in and check-out stay
                // hidden.
                checkOutBtn.setVisibility(Button.GONE);
                cancelRoomBtn.setVisibility(Button.VISIBLE);
            }
            else if (propertyDate.getTime() == checkInDate.getTime()) {
                //OnCheckInDay
                if (isCheckIn) {
                    // On the check-in day a checked-in guest sees a disabled "checked in" label
                    // and no cancel; otherwise check-in is active in the theme colour and cancel
                    // is shown.
                    checkInBtn.setVisibility(Button.VISIBLE);
                    checkInBtn.setText(getResources().getString(R.string.chkedIn));
                    checkInBtn.setTextColor(getResources().getColor(R.color.disableBtnColor));
                    cancelRoomBtn.setVisibility(Button.GONE);
                    checkInBtn.setEnabled(false);
                }
                else {
                    checkInBtn.setVisibility(Button.VISIBLE);
                    checkInBtn.setText(getResources().getString(R.string.chkIn));
                    checkInBtn.setTextColor(getResources().getColor(R.color.themeColor));
                    cancelRoomBtn.setVisibility(Button.VISIBLE);
                }
                checkOutBtn.setVisibility(Button.GONE);
            }
            else if (propertyDate.getTime() > checkInDate.getTime() && propertyDate.getTime() < checkOutDate.getTime()) {
                //BetweenCheckInnCheckOut
                if (isCheckIn) {
                    // Strictly between check-in and check-out the buttons follow the same pattern
                    // as on the check-in day, and check-out stays hidden.
                    checkInBtn.setVisibility(Button.VISIBLE);
                    checkInBtn.setText(getResources().getString(R.string.chkedIn));
                    checkInBtn.setTextColor(getResources().getColor(R.color.disableBtnColor));
                    cancelRoomBtn.setVisibility(Button.GONE);
                    checkInBtn.setEnabled(false);
                }
                else {
                    checkInBtn.setVisibility(Button.VISIBLE);
                    checkInBtn.setText(getResources().getString(R.string.chkIn));
                    checkInBtn.setTextColor(getResources().getColor(R.color.themeColor));
                    cancelRoomBtn.setVisibility(Button.VISIBLE);
                }
                checkOutBtn.setVisibility(Button.GONE);
            }
            else if (propertyDate.getTime() == checkOutDate.getTime())
            {
                //CheckOutDay Behaviour
                if (isCheckOut) {
                    // On the check-out day: already checked out shows only a disabled label;
                    // checked in shows the disabled check-in label next to an active check-out;
                    // neither shows one combined check-in and check-out button, tagged so
                    // checkInClickListener sends both operations.
                    checkOutBtn.setText(getResources().getString(R.string.chkedOut));
                    checkOutBtn.setTextColor(getResources().getColor(R.color.disableBtnColor));
                    checkOutBtn.setEnabled(false);
                    checkOutBtn.setVisibility(Button.VISIBLE);
                    cancelRoomBtn.setVisibility(Button.GONE);
                }
                else if (isCheckIn) {
                    checkInBtn.setVisibility(Button.VISIBLE);
                    checkInBtn.setText(getResources().getString(R.string.chkedIn));
                    checkInBtn.setTextColor(getResources().getColor(R.color.disableBtnColor));
                    cancelRoomBtn.setVisibility(Button.GONE);
                    checkInBtn.setEnabled(false);
                    checkOutBtn.setVisibility(Button.VISIBLE);
                    checkOutBtn.setText(getResources().getString(R.string.chkOut));
                    checkOutBtn.setTextColor(getResources().getColor(R.color.themeColor));
                }
                else {
                    checkInBtn.setVisibility(Button.VISIBLE);
                    checkInBtn.setText(getResources().getString(R.string.btnChkInOut));
                    checkInBtn.setTag(getResources().getString(R.string.btnChkInOut));
                    checkInBtn.setTextColor(getResources().getColor(R.color.themeColor));
                    cancelRoomBtn.setVisibility(Button.VISIBLE);
                    checkOutBtn.setVisibility(Button.GONE);
                }
            }
            else if (propertyDate.getTime() > checkOutDate.getTime()) {
                // After the check-out date only state labels remain: checked out or checked in are
                // shown disabled, and if neither happened the cancel button appears greyed and
                // disabled.
                if (isCheckOut) {
                    checkOutBtn.setText(getResources().getString(R.string.chkedOut));
                    checkOutBtn.setTextColor(getResources().getColor(R.color.disableBtnColor));
                    checkOutBtn.setEnabled(false);
                    checkOutBtn.setVisibility(Button.VISIBLE);
                }
                else if (isCheckIn) {
                    checkInBtn.setText(getResources().getString(R.string.chkedIn));
                    checkInBtn.setTextColor(getResources().getColor(R.color.disableBtnColor));
                    checkInBtn.setEnabled(false);
                    checkInBtn.setVisibility(Button.VISIBLE);
                }
                else {
                    cancelRoomBtn.setVisibility(Button.VISIBLE);
                    cancelRoomBtn.setTextColor(getResources().getColor(R.color.disableBtnColor));
                    cancelRoomBtn.setEnabled(false);
                }
            }

            //When Channel Name is Matching.
            if (!channelName.equals("")) {
                // Only an exact "crs" or "website" channel, ignoring case, keeps cancel enabled;
                // any other channel greys the text and disables it. An empty channel name skips
                // this rule, leaving whatever the date rules set.
                Boolean isCancelEnabled = false;

                if (channelName.toLowerCase().equals("crs") || channelName.toLowerCase().equals("website")) {
                    isCancelEnabled = true;
                }
                else {
                    cancelRoomBtn.setTextColor(getResources().getColor(R.color.disableBtnColor));
                }

                // A cancel already disabled by the date rules above stays disabled.
                cancelRoomBtn.setEnabled(isCancelEnabled && cancelRoomBtn.isEnabled());
            }

        }
        catch(Exception ex) {
            Log.e("MisalinMaxError",ex.getMessage());
            ex.printStackTrace();
        }

    }


    /**
     * Turns a yyyy-MM-dd value into "dd MMM yyyy" with English month abbreviations whatever the
     * device locale. DateFormat.parse reads from the start of the text and ignores anything after
     * a valid date. When parsing fails the input is returned unchanged, so the user sees the raw
     * text instead of an error.
     */
    private String formatDisplayDate(String date) {
        Date displayDate;
        try {
            displayDate = dateFormat.parse(date);
            return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(displayDate);
        }
        catch(Exception ex) {
            Log.e("MisalinMaxError",ex.getMessage());
            ex.printStackTrace();
        }

        return date;
    }

    /**
     * Sends a check-in or check-out for one room key. The operation sent is leftOverOperation when
     * it is not empty, otherwise checkOperation. The combined case calls it with ("Check In -
     * Out", "Check In"): the server first gets "Check In", and on success this method calls itself
     * with ("Check Out", "Check Out"), whose success shows a toast and reloads. If the check-in
     * succeeds and the check-out fails, the check-in stays done and only the error dialog appears.
     */
    private void sendCheckGuestRequest(final String roomKey,final String checkOperation,final String leftOverOperation) {

        // Same blocking progress setup as the cancel requests; the worker thread's finally block
        // dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        progressDialog.setContentView(R.layout.customprogress);
        ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), android.graphics.PorterDuff.Mode.MULTIPLY);

        new Thread(new Runnable() {
            public void run(){
                try {

                    responseJson = new JSONObject();

                    responseJson.put("propertyId", propertyId);
                    responseJson.put("token",prefHelper.getPreference(getApplicationContext(), "TokenNo", ""));

                    if (prefHelper.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true")) {
                        responseJson.put("groupId", prefHelper.getPreference(getApplicationContext(), "GroupPropID", ""));
                    }

                    if (!prefHelper.getPreference(getApplicationContext(),"UserID","").equals("")) {
                        responseJson.put("userId",prefHelper.getPreference(getApplicationContext(), "UserID", ""));
                    }

                    responseJson.put("bookingsId",bookingId);
                    String keyFields[] = roomKey.split("[~]");
                    responseJson.put("roomId",keyFields[0]);
                    responseJson.put("booksubId",keyFields[1]);
                    responseJson.put("bookpackname",keyFields[2]);
                    responseJson.put("bookroomId",keyFields[3]);
                    // For a plain check-in leftOverOperation is empty and "Check In" is sent; for
                    // the first leg of the combined flow "Check In" comes from leftOverOperation.
                    responseJson.put("operation",leftOverOperation.equals("") ? checkOperation : leftOverOperation);
                    responseJson.put("deviceType","ANDROID");
                    responseJson.put("action","checkguest");

                    responseText = prefHelper.postRequest(responseJson.toString());

                    // An empty reply counts as a server error, and nothing is reloaded.
                    if (responseText.equals("")) {
                        runOnUiThread(new Runnable() {
                            public void run(){
                                try {
                                    prefHelper.showDialog(BookingDetail.this,getResources().getString(R.string.serverError),"Oops...");
                                }
                                catch (Exception ex) {
                                    Log.e("MisalinMaxError",ex.getMessage());
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                    else {

                        responseJson = new JSONObject(responseText);

                        // Success always sets isBkUpdated before deciding whether to chain, show a
                        // dialog or show a toast.
                        if (!responseJson.getString("status").equals("false")) {
                            runOnUiThread(new Runnable() {
                                public void run(){
                                    try {
                                        prefHelper.setPreference(getApplicationContext(),"isBkUpdated","true");
                                        // A plain operation shows the server message in a Success
                                        // dialog and reloads at once.
                                        if (leftOverOperation.equals("")) {
                                            prefHelper.showDialog(BookingDetail.this, responseJson.getString("message"), "Success");
                                            loadBookingDetails();
                                        }
                                        else {
                                            if (leftOverOperation.equals("Check In")) {
                                                // The second leg runs from the UI thread and opens
                                                // its own progress dialog; the first thread's
                                                // finally block closes the first one.
                                                sendCheckGuestRequest(roomKey,"Check Out","Check Out");
                                            }
                                            else {
                                                Toast.makeText(getApplicationContext(),responseJson.getString("message"),Toast.LENGTH_LONG).show();
                                                loadBookingDetails();
                                            }
                                        }
                                    }
                                    catch (Exception ex) {
                                        Log.e("MisalinMaxError",ex.getMessage());
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                public void run(){
                                    try {
                                        if (!prefHelper.handleSessionError(responseJson.getString("message"),getApplicationContext())) {
                                            prefHelper.showDialog(BookingDetail.this, responseJson.getString("message"), "Oops...");
                                        }
                                    }
                                    catch (Exception ex) {
                                        Log.e("MisalinMaxError",ex.getMessage());
                                        ex.printStackTrace();
                                    }

                                }
                            });
                        }
                    }

                }
                catch (Exception ex) {
                    Log.e("MisalinMaxError",ex.getMessage());
                    ex.printStackTrace();
                }
                finally {
                    progressDialog.dismiss();
                }
            }}
        ).start();
    }

    /**
     * Confirms a check operation with two popups instead of an AlertDialog: a full-screen
     * background popup and a centred confirmation popup whose right button is labelled
     * rightSideLable. Confirming closes both and maps rtype to the request, so CHECK-IN-OUT starts
     * the chained check-in then check-out in sendCheckGuestRequest.
     */
    private void showCheckConfirmDialog(final String dialogTitle,final String rtype, final String roomKey,final String rightSideLable,View view) {

        try {

            //Checking Network Availability.
            if (!prefHelper.isNetworkConnected(getApplicationContext())) {
                prefHelper.showDialog(BookingDetail.this, getResources().getString(R.string.nwError), "Oops...");
            }
            else {
                LayoutInflater l = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View vl = l.inflate(R.layout.popup_background,null);
                // The background is shown before the content popup so the content popup lies above
                // it.
                final PopupWindow popupWindowBackground = new PopupWindow(vl, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
                popupWindowBackground.setOutsideTouchable(true);

                //Now display.
                popupWindowBackground.showAtLocation(view.getRootView(), Gravity.CENTER, 0, 0);

                popupWindowBackground.setOnDismissListener(
                        new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                popupWindowBackground.dismiss();
                            }
                        });

                LayoutInflater inflaterLayout = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // The description label is hidden below, so only the title explains the action.
                View confirmView = inflaterLayout.inflate(R.layout.alert_confirmation, null);

                TextView mLblTitle = (TextView) confirmView.findViewById(R.id.alertConfLblTitle);
                TextView mLblDesc = (TextView) confirmView.findViewById(R.id.alertConfLblDesc);
                Button mBtnLeft = (Button) confirmView.findViewById(R.id.alertConfBtnLeft);
                Button mBtnRight = (Button) confirmView.findViewById(R.id.alertConfBtnRight);

                mBtnLeft.setText("Cancel");
                // The right button shows the caller's label, such as "Check In" or "Check In -
                // Out".
                mBtnRight.setText(rightSideLable);

                mBtnLeft.setTextColor(getResources().getColor(R.color.themeColor));
                mBtnRight.setTextColor(getResources().getColor(R.color.themeColor));

                mLblTitle.setText(dialogTitle);
                mLblDesc.setVisibility(View.GONE);

                PopupWindow popupWindow = new PopupWindow(confirmView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Outside touches do not close the confirmation; only its two buttons do.
                popupWindow.setOutsideTouchable(false);

                popupWindow.setBackgroundDrawable(new BitmapDrawable());

                popupWindow.showAtLocation(view.getRootView(), Gravity.CENTER, 0, 0);

                // Any dismiss of the confirmation popup also dismisses the background layer.
                popupWindow.setOnDismissListener(
                        new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                popupWindow.dismiss();
                                popupWindowBackground.dismiss();
                            }
                        });

                mBtnLeft.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Animation alphaAnimation = new AlphaAnimation(0.0f,1.0f);
                        alphaAnimation.setInterpolator(new DecelerateInterpolator());
                        alphaAnimation.setDuration(3000);
                        v.startAnimation(alphaAnimation);

                        popupWindow.dismiss();
                        popupWindowBackground.dismiss();
                    }
                });

                mBtnRight.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {

                        Animation alphaAnimation = new AlphaAnimation(0.0f,1.0f);
                        alphaAnimation.setInterpolator(new DecelerateInterpolator());
                        alphaAnimation.setDuration(3000);
                        arg0.startAnimation(alphaAnimation);

                        popupWindow.dismiss();
                        popupWindowBackground.dismiss();
                        // An unknown rtype just closes the popups without sending anything.
                        switch (rtype) {
                            case "CHECK-IN":
                                sendCheckGuestRequest(roomKey,"Check In","");
                                break;
                            case "CHECK-OUT":
                                sendCheckGuestRequest(roomKey,"Check Out","");
                                break;
                            case "CHECK-IN-OUT":
                                sendCheckGuestRequest(roomKey,"Check In - Out","Check In");
                                break;
                        }


                    }
                });
            }

        }
        catch (Exception ex) {
            Log.e("MisalinMaxError",ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Cancels the whole booking, sending the password and groupBookingId, which is empty unless
     * the last load supplied one. On success the server message is toasted, onBackPressed runs
     * (which may open the dashboard and finishes this screen), the isUpdated and isBkUpdated
     * preferences are set, and finish is called. A "false" status goes through handleSessionError
     * like the other requests.
     */
    private void sendCancelBookingRequest(final String password) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        progressDialog.setContentView(R.layout.customprogress);
        ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), android.graphics.PorterDuff.Mode.MULTIPLY);

        new Thread(new Runnable() {
            public void run(){
                try {

                    responseJson = new JSONObject();

                    responseJson.put("propertyId", propertyId);
                    responseJson.put("token",prefHelper.getPreference(getApplicationContext(), "TokenNo", ""));

                    if (prefHelper.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true")) {
                        responseJson.put("groupId", prefHelper.getPreference(getApplicationContext(), "GroupPropID", ""));
                    }

                    if (!prefHelper.getPreference(getApplicationContext(),"UserID","").equals("")) {
                        responseJson.put("userId",prefHelper.getPreference(getApplicationContext(), "UserID", ""));
                    }

                    responseJson.put("bookingsId",bookingId);
                    responseJson.put("password",password);
                    // groupBookingId comes from the last load, or "" when that load had no such
                    // key.
                    responseJson.put("groupBookingId",groupBookingId);
                    responseJson.put("deviceType","ANDROID");
                    responseJson.put("action","cancelbooking");

                    responseText = prefHelper.postRequest(responseJson.toString());

                    if (responseText.equals("")) {
                        runOnUiThread(new Runnable() {
                            public void run(){
                                try {
                                    prefHelper.showDialog(BookingDetail.this,getResources().getString(R.string.serverError),"Oops...");
                                }
                                catch (Exception ex) {
                                    Log.e("MisalinMaxError",ex.getMessage());
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                    else {

                        responseJson = new JSONObject(responseText);

                        // Any status other than "false" counts as success; a missing status key
                        // throws and is only logged.
                        if (!responseJson.getString("status").equals("false")) {
                            runOnUiThread(new Runnable() {
                                public void run(){
                                    try {
                                        Toast.makeText(getApplicationContext(),responseJson.getString("message"),Toast.LENGTH_LONG).show();
                                    }
                                    catch (Exception ex) {
                                        Log.e("MisalinMaxError",ex.getMessage());
                                        ex.printStackTrace();
                                    }
                                }
                            });

                            // onBackPressed already calls finish, so the preferences below are set
                            // while the activity is finishing.
                            onBackPressed();
                            prefHelper.setPreference(getApplicationContext(),"isUpdated","true");
                            prefHelper.setPreference(getApplicationContext(),"isBkUpdated","true");

                            finish();
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                public void run(){
                                    try {
                                        if (!prefHelper.handleSessionError(responseJson.getString("message"),getApplicationContext())) {
                                            prefHelper.showDialog(BookingDetail.this, responseJson.getString("message"), "Oops...");
                                        }
                                    }
                                    catch (Exception ex) {
                                        Log.e("MisalinMaxError",ex.getMessage());
                                        ex.printStackTrace();
                                    }

                                }
                            });
                        }
                    }

                }
                catch (Exception ex) {
                    Log.e("MisalinMaxError",ex.getMessage());
                    ex.printStackTrace();
                }
                finally {
                    progressDialog.dismiss();
                }
            }}
        ).start();
    }

    /**
     * Loads the booking and rebuilds the whole screen. It clears state and views directly, so it
     * must be called on the UI thread. It then posts stayviewbookinginfo from a worker thread.
     * Failure replies show dialogs. A reply without rooms, or whose view permission is "N", sets
     * isClose and shows the booking-not-available dialog. Otherwise two UI runnables are posted in
     * order: first the room cards, then the header, totals and cancel button.
     */
    private void loadBookingDetails() {

        // Clears every shared field so values from a previous booking or load cannot leak into
        // this one.
        resetState();//Reset variable values before booking load.

        clearViews();//Clear values before load.

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        progressDialog.setContentView(R.layout.customprogress);
        ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), android.graphics.PorterDuff.Mode.MULTIPLY);

        // All network and JSON work happens on this thread; view work is posted with
        // runOnUiThread.
        new Thread(new Runnable() {
            public void run() {

                try {

                    responseJson = new JSONObject();

                    responseJson.put("propertyId", propertyId);
                    responseJson.put("token",prefHelper.getPreference(getApplicationContext(), "TokenNo", ""));

                    if (prefHelper.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true")) {
                        responseJson.put("groupId", prefHelper.getPreference(getApplicationContext(), "GroupPropID", ""));
                    }

                    if (!prefHelper.getPreference(getApplicationContext(),"UserID","").equals("")) {
                        responseJson.put("userId",prefHelper.getPreference(getApplicationContext(), "UserID", ""));
                    }

                    responseJson.put("bookingsId",bookingId);
                    responseJson.put("deviceType","ANDROID");
                    // Only the booking id, property, token and the optional group and user ids go
                    // out with this action.
                    responseJson.put("action","stayviewbookinginfo");

                    responseText = prefHelper.postRequest(responseJson.toString());

                    // An empty reply shows a server error dialog; the activity only finishes if
                    // showing that dialog itself fails.
                    if (responseText.equals("")) {
                        runOnUiThread(new Runnable() {
                            public void run(){
                                try {
                                    prefHelper.showDialog(BookingDetail.this,getResources().getString(R.string.serverError),"Oops...");
                                }
                                catch (Exception ex) {
                                    Log.e("MisalinMaxError",ex.getMessage());
                                    ex.printStackTrace();
                                    finish();
                                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                }
                            }
                        });
                    }
                    else {

                        responseJson = new JSONObject(responseText);

                        // A "false" status goes to handleSessionError first, and the generic
                        // dialog only appears when that returns false.
                        if (responseJson.getString("status").equals("false")) {
                            runOnUiThread(new Runnable() {
                                public void run(){
                                    try {
                                        if (!prefHelper.handleSessionError(responseJson.getString("message"),getApplicationContext())) {
                                            prefHelper.showDialog(BookingDetail.this, responseJson.getString("message"), "Oops...");
                                        }
                                    }
                                    catch (Exception ex) {
                                        Log.e("MisalinMaxError",ex.getMessage());
                                        ex.printStackTrace();
                                    }

                                }
                            });
                        }
                        else {
                            //No room information in the response.
                            if (!responseJson.getJSONObject("data").has("bookroomtypeInfo")) {
                                // A reply without bookroomtypeInfo counts as a booking that cannot
                                // be shown: isClose is set to "true" before the dialog.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            // The isClose preference is set before the dialog is
                                            // shown.
                                            prefHelper.setPreference(getApplicationContext(),"isClose","true");
                                            prefHelper.showDialog(BookingDetail.this, getResources().getString(R.string.bookNotAvail), "Oops...");
                                        }
                                        catch (Exception ex) {
                                            Log.e("MisalinMaxError",ex.getMessage());
                                            ex.printStackTrace();
                                        }

                                    }
                                });
                            }
                            else {

                                // State is reset again and clearViews is queued, so this reply
                                // starts clean. From here, viewing is allowed unless
                                // userpermission exists with isViewAllowed equal to "N"; a missing
                                // block or a missing key both count as allowed.
                                resetState();

                                runOnUiThread(new Runnable() {
                                    public void run(){

                                        try {
                                            clearViews();
                                        }
                                        catch (Exception ex) {
                                            Log.e("MisalinMaxError",ex.getMessage());
                                            ex.printStackTrace();
                                        }

                                    }
                                });
                                //2. Check User Permission.
                                if (!responseJson.getJSONObject("data").has("userpermission") || !responseJson.getJSONObject("data").getJSONObject("userpermission").has("isViewAllowed") || !responseJson.getJSONObject("data").getJSONObject("userpermission").getString("isViewAllowed").equals("N")) {
                                    //3. Hold channel name, status and permissions.
                                    try {
                                        //Hold Booking Status, Channel Name and group booking id.
                                        channelName = responseJson.getJSONObject("data").getString("channelName");
                                        // These reads happen on the worker thread before the UI
                                        // runnables are posted, so both runnables see the new
                                        // status and channel. A missing key throws and skips the
                                        // rest of this block, leaving those fields at their
                                        // resetState values.
                                        bookingStatus = responseJson.getJSONObject("data").getString("status");
                                        // readOnly is false only for "crs" or "website" channels,
                                        // and the presence of key 9 or key 10 or a cancelled
                                        // status forces it true.
                                        readOnly = channelName.toLowerCase().equals("crs") || channelName.toLowerCase().equals("website") ? false : true;
                                        if (responseJson.getJSONObject("data").getJSONObject("fieldmastervalue").has("9")) {
                                            readOnly = true;
                                        }
                                        if (responseJson.getJSONObject("data").getJSONObject("fieldmastervalue").has("10")) {
                                            readOnly = true;
                                        }

                                        if (bookingStatus.equals("D")) {
                                            readOnly = true;
                                        }

                                        if (responseJson.getJSONObject("data").has("userpermission")) {
                                            // Only the exact value "N" turns editing off. When
                                            // userpermission exists without isEditAllowed,
                                            // getString throws and the groupBookingId read below
                                            // is skipped.
                                            if (responseJson.getJSONObject("data").getJSONObject("userpermission").getString("isEditAllowed").equals("N")) {
                                                canEdit = false;
                                            }
                                        }

                                        if (responseJson.getJSONObject("data").has("groupBookingId")) {
                                            groupBookingId = responseJson.getJSONObject("data").getString("groupBookingId");
                                        }

                                    }
                                    catch (Exception ex) {
                                        Log.e("MisalinMaxError",ex.getMessage());
                                        ex.printStackTrace();
                                    }

                                    // Runnables posted with runOnUiThread from this thread run in
                                    // posting order, so the room cards are built before the header
                                    // and totals are filled.
                                    runOnUiThread(new Runnable() {
                                        public void run(){

                                            //Rooms Related to this booking loaded here.
                                            try {

                                                // names() lists the room type keys; an empty
                                                // bookroomtypeInfo returns null, the loop throws and
                                                // no cards are built.
                                                roomTypeKeys = responseJson.getJSONObject("data").getJSONObject("bookroomtypeInfo").names();

                                                for (int i = 0; i < roomTypeKeys.length(); i++) {

                                                    // roomSeq goes back to 0 for every room type, so
                                                    // titles number from 1 within each type while
                                                    // roomCount keeps counting across types.
                                                    roomSeq = 0;
                                                    //Get the Room Value for each Room.
                                                    JSONArray bookRoomsInfo = responseJson.getJSONObject("data").getJSONObject("bookroomtypeInfo").getJSONArray(roomTypeKeys.getString(i));

                                                    for (int j = 0; j < bookRoomsInfo.length(); j++) {

                                                        JSONObject currentRoom = bookRoomsInfo.getJSONObject(j);

                                                        // A room entry with "rooms" equal to 3 builds three
                                                        // cards, one per guest slot 0 to 2, and those
                                                        // indexes select the guest's entries in the per-slot
                                                        // arrays.
                                                        for (int k = 0; k < currentRoom.getInt("rooms"); k++) {
                                                            addRoomCard(currentRoom, k);
                                                        }

                                                    }

                                                }

                                            }
                                            catch (Exception ex) {
                                                Log.e("MisalinMaxError", ex.getMessage());
                                                ex.printStackTrace();
                                            }

                                        }
                                    });

                                    runOnUiThread(new Runnable() {
                                        public void run(){

                                            try {
                                                //Master Layout Visibility.
                                                bookingDetailMasterLayout.setVisibility(LinearLayout.VISIBLE);

                                                // The top line reads "channel,first last", with no
                                                // space after the comma.
                                                topText.setText(responseJson.getJSONObject("data").getString("channelName") + "," + responseJson.getJSONObject("data").getString("firstName") + " " + responseJson.getJSONObject("data").getString("lastName"));

                                                emailText.setText(responseJson.getJSONObject("data").getString("email"));

                                                // getString turns a JSON null into the text "null",
                                                // which is blanked here and for the phone number
                                                // below.
                                                if (emailText.getText().equals("null")) {
                                                    emailText.setText("");
                                                }

                                                //MisaLin Ref
                                                if (responseJson.getJSONObject("data").has("misalinRefId")) {
                                                    // References are shown only when present and neither
                                                    // empty nor "null"; otherwise the layouts keep
                                                    // whatever visibility they already had.
                                                    String misalinRefValue = responseJson.getJSONObject("data").getString("misalinRefId");
                                                    if (!misalinRefValue.equals("null") && !misalinRefValue.equals("")) {
                                                        misalinRefLayout.setVisibility(LinearLayout.VISIBLE);
                                                        misalinRefText.setText(misalinRefValue);
                                                    }
                                                }

                                                //CHannel Ref
                                                if (responseJson.getJSONObject("data").has("channelRefId")) {
                                                    String channelRefValue = responseJson.getJSONObject("data").getString("channelRefId");
                                                    if (!channelRefValue.equals("null") && !channelRefValue.equals("")) {
                                                        channelRefLayout.setVisibility(LinearLayout.VISIBLE);
                                                        channelRefText.setText(channelRefValue);
                                                    }
                                                }

                                                //Status Label.
                                                applyStatus(bookingStatus);

                                                // Same null blanking as the email.
                                                mobileNoText.setText(responseJson.getJSONObject("data").getString("phoneNo"));

                                                if (mobileNoText.getText().equals("null")) {
                                                    mobileNoText.setText("");
                                                }

                                                if (responseJson.getJSONObject("data").has("Additional_Information")) {
                                                    additionalInfoText.setText(responseJson.getJSONObject("data").getString("Additional_Information"));
                                                }

                                                // When an HTML version exists it replaces the plain
                                                // text. Each link span is swapped for a
                                                // ClickableSpan, and the raw HTML is stored in the
                                                // content description because the click handler
                                                // parses links from there.
                                                if (responseJson.getJSONObject("data").has("Additional_Information_HTML")) {

                                                    additionalInfoText.setText("");
                                                    String htmlAsString = responseJson.getJSONObject("data").getString("Additional_Information_HTML");

                                                    // Html.fromHtml turns the markup into styled text,
                                                    // and its URLSpans are the ones replaced below.
                                                    Spanned htmlAsSpanned = Html.fromHtml(htmlAsString);
                                                    SpannableStringBuilder strBuilder = new SpannableStringBuilder(htmlAsSpanned);

                                                    // Spans are collected before the loop starts, so
                                                    // replacing them inside makeSpanClickable does not
                                                    // disturb the iteration.
                                                    for (URLSpan span : strBuilder.getSpans(0, htmlAsSpanned.length(), URLSpan.class)) {
                                                        makeSpanClickable(strBuilder, span);
                                                    }
                                                    additionalInfoText.setText(strBuilder);
                                                    additionalInfoText.setMovementMethod(LinkMovementMethod.getInstance());
                                                    // makeSpanClickable's click handler reads this value
                                                    // back to find the link to open.
                                                    additionalInfoText.setContentDescription(htmlAsString);

                                                }

                                                //getCurrency.
                                                currencySymbol = responseJson.getJSONObject("data").getString("currencyName");

                                                // Key 37 holds a JSON object as text and is parsed
                                                // again here. Commission shows only when the value
                                                // is not "", "null" or "0". Since the test is on the
                                                // text, "0.00" still shows, as "<currency> 0.00".
                                                if (responseJson.getJSONObject("data").getJSONObject("fieldmastervalue").has("37")) {

                                                    JSONObject fieldMasterValue = new JSONObject(responseJson.getJSONObject("data").getJSONObject("fieldmastervalue").getString("37"));
                                                    if (fieldMasterValue.has("Commissionamount")) {

                                                        String commText = fieldMasterValue.getString("Commissionamount");

                                                        // Empty and "null" both fold into "0" so one check
                                                        // can hide the row.
                                                        commText = commText.equals("") ? "0" : commText;
                                                        commText = commText.equals("null") ? "0" : commText;

                                                        if (!commText.equals("0")) {
                                                            commissionLayout.setVisibility(LinearLayout.VISIBLE);
                                                            // The amount is read again as a number and printed
                                                            // with two decimals after the currency text, so 150
                                                            // becomes "150.00".
                                                            commissionText.setText(currencySymbol + " " + amountFormat.format(fieldMasterValue.getDouble("Commissionamount")));
                                                        }
                                                    }

                                                }

                                                // The inclusive and exclusive tax totals follow the
                                                // same rule as commission: hidden for "", "null" or
                                                // "0", otherwise shown as currency plus two
                                                // decimals.
                                                if (responseJson.getJSONObject("data").has("TotalTaxes(Inclusive)")) {

                                                    String taxInclu = responseJson.getJSONObject("data").getString("TotalTaxes(Inclusive)");
                                                    taxInclu = taxInclu.equals("") ? "0" : taxInclu;
                                                    taxInclu = taxInclu.equals("null") ? "0" : taxInclu;

                                                    if (!taxInclu.equals("0")) {
                                                        inclusiveLayout.setVisibility(LinearLayout.VISIBLE);
                                                        inclusiveTaxText.setText(currencySymbol + " " + amountFormat.format(responseJson.getJSONObject("data").getDouble("TotalTaxes(Inclusive)")));
                                                    }
                                                }

                                                if (responseJson.getJSONObject("data").has("TotalTaxes(Exclusive)")) {

                                                    String taxExlu = responseJson.getJSONObject("data").getString("TotalTaxes(Exclusive)");
                                                    taxExlu = taxExlu.equals("") ? "0" : taxExlu;
                                                    taxExlu = taxExlu.equals("null") ? "0" : taxExlu;

                                                    if (!taxExlu.equals("0")) {
                                                        exclusiveLayout.setVisibility(LinearLayout.VISIBLE);
                                                        exclusiveTaxText.setText(currencySymbol + " " + amountFormat.format(responseJson.getJSONObject("data").getDouble("TotalTaxes(Exclusive)")));
                                                    }
                                                }

                                                // The gross amount and total tax use the same hiding
                                                // rule but are shown exactly as sent, with no
                                                // currency symbol or decimal formatting.
                                                if (responseJson.getJSONObject("data").has("totalwithouttaxamount")) {

                                                    String totwotax = responseJson.getJSONObject("data").getString("totalwithouttaxamount");
                                                    totwotax = totwotax.equals("") ? "0" : totwotax;
                                                    totwotax = totwotax.equals("null") ? "0" : totwotax;

                                                    if (!totwotax.equals("0")) {
                                                        grossAmountLayout.setVisibility(LinearLayout.VISIBLE);
                                                        grossAmountText.setText(responseJson.getJSONObject("data").getString("totalwithouttaxamount"));
                                                    }
                                                }

                                                if (responseJson.getJSONObject("data").has("totaltax")) {

                                                    String tottax = responseJson.getJSONObject("data").getString("totaltax");
                                                    tottax = tottax.equals("") ? "0" : tottax;
                                                    tottax = tottax.equals("null") ? "0" : tottax;

                                                    if (!tottax.equals("0")) {
                                                        grossTaxLayout.setVisibility(LinearLayout.VISIBLE);
                                                        grossTaxText.setText(responseJson.getJSONObject("data").getString("totaltax"));
                                                    }
                                                }

                                                // The tax caption comes straight from the server
                                                // when present and otherwise stays empty from
                                                // clearViews.
                                                if (responseJson.getJSONObject("data").has("taxtext")) {
                                                    taxTitle1Text.setText(responseJson.getJSONObject("data").getString("taxtext"));
                                                }

                                                // The key 27 text is shown as it is, and its label
                                                // and value only become visible when the key exists.
                                                if (responseJson.getJSONObject("data").getJSONObject("fieldmastervalue").has("27")) {

                                                    clearanceFee1Label.setVisibility(View.VISIBLE);
                                                    clearanceFee2Text.setVisibility(View.VISIBLE);
                                                    clearanceFee2Text.setText(responseJson.getJSONObject("data").getJSONObject("fieldmastervalue").getString("27"));

                                                }

                                                // The grand total, deposit and pay-on-arrival lines
                                                // prefix the currency text to the server value
                                                // without reformatting it; deposit and
                                                // pay-on-arrival stay hidden when their keys are
                                                // missing.
                                                if (responseJson.getJSONObject("data").has("displaytotal")) {
                                                    grandTotal1Text.setText(currencySymbol + " " + responseJson.getJSONObject("data").getString("displaytotal"));
                                                }

                                                if (responseJson.getJSONObject("data").has("depositAmount")) {
                                                    taxTitle2Text.setVisibility(View.VISIBLE);
                                                    grandTotal2Text.setVisibility(View.VISIBLE);
                                                    grandTotal2Text.setText(currencySymbol + " " + responseJson.getJSONObject("data").getString("depositAmount"));
                                                }

                                                if (responseJson.getJSONObject("data").has("payOnArrival")) {
                                                    taxTitle3Text.setVisibility(View.VISIBLE);
                                                    grandTotal3Text.setVisibility(View.VISIBLE);
                                                    grandTotal3Text.setText(currencySymbol + " " + responseJson.getJSONObject("data").getString("payOnArrival"));
                                                }

                                                // readOnly is forced on again by key 9, a cancelled
                                                // status or the lack of edit permission; the channel
                                                // and key 10 rules were already applied on the
                                                // worker thread.
                                                if (responseJson.getJSONObject("data").getJSONObject("fieldmastervalue").has("9")) {
                                                    readOnly = true;
                                                }

                                                if (bookingStatus.equals("D")) {
                                                    readOnly = true;
                                                }

                                                if (!canEdit) {
                                                    readOnly = true;
                                                }

                                                // The booking-level cancel button is the only view
                                                // readOnly controls, and clearViews left it
                                                // INVISIBLE until this point.
                                                if (readOnly) {
                                                    cancelButton.setVisibility(Button.GONE);
                                                }
                                                else {
                                                    cancelButton.setVisibility(Button.VISIBLE);
                                                }
                                            }
                                            catch (Exception ex) {
                                                Log.e("MisalinMaxError",ex.getMessage());
                                                ex.printStackTrace();
                                                // Any failure while filling the header closes the
                                                // screen with the back slide animation, even though
                                                // the room cards may already be built.
                                                finish();
                                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                            }

                                        }
                                    });

                                }
                                else {

                                    // View permission denied: same isClose flag and dialog as a
                                    // reply without rooms.
                                    runOnUiThread(new Runnable() {
                                        public void run(){

                                            try {
                                                prefHelper.setPreference(getApplicationContext(),"isClose","true");
                                                prefHelper.showDialog(BookingDetail.this, getResources().getString(R.string.bookNotAvail), "Oops...");
                                            }
                                            catch (Exception ex) {
                                                Log.e("MisalinMaxError",ex.getMessage());
                                                ex.printStackTrace();
                                            }

                                        }
                                    });

                                }
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    // Any failure on the worker thread, such as a reply that is not JSON, closes
                    // the screen with the back slide animation.
                    Log.e("MisalinMaxError",ex.getMessage());
                    ex.printStackTrace();
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
                finally {
                    // Runs on every path, so the blocking progress dialog never outlives the
                    // request.
                    progressDialog.dismiss();
                }

            }
        }).start();

    }


    /**
     * Brings every shared field back to its start value before a load: counters to their bases,
     * texts to "", readOnly false and canEdit true. Edit permission is therefore granted until the
     * next reply says otherwise.
     */
    private void resetState() {

        try {

            roomSeq = 0;
            viewIdSeq = 1;
            rowIdSeq = 1000;
            buttonIdSeq = 5000;
            roomCount = 0;
            currencySymbol = "";
            bookingStatus = "";
            channelName = "";
            readOnly = false;
            canEdit = true;
            groupBookingId = "";
        }
        catch (Exception ex) {
            Log.e("MisalinMaxError",ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Empties labels and the room table and hides the optional rows, the detail block and the
     * cancel button. It touches views, so it must run on the UI thread. The master layout uses
     * INVISIBLE, not GONE, so its space is kept until the load makes it visible.
     */
    private void clearViews() {
        topText.setText("");
        emailText.setText("");
        statusText.setText("");
        mobileNoText.setText("");
        // Removing all rows drops every room card together with its RecyclerView and swipe helper
        // from the previous load.
        bookingDetailTable.removeAllViews();
        additionalInfoText.setText("");
        grossAmountText.setText("");
        clearanceFee2Text.setText("");
        grossTaxText.setText("");
        taxTitle1Text.setText("");
        grandTotal1Text.setText("");
        grandTotal2Text.setText("");
        grandTotal3Text.setText("");

        clearanceFee1Label.setVisibility(View.GONE);
        clearanceFee2Text.setVisibility(View.GONE);
        taxTitle2Text.setVisibility(View.GONE);
        grandTotal2Text.setVisibility(View.GONE);
        taxTitle3Text.setVisibility(View.GONE);
        grandTotal3Text.setVisibility(View.GONE);

        bookingDetailMasterLayout.setVisibility(LinearLayout.INVISIBLE);

        //Cancel Button Layout.
        cancelButton.setVisibility(Button.INVISIBLE);

    }


    /**
     * Only for group properties: looks up propertyId in the PropertyList preference, a JSON array
     * of objects with id and name, and shows the first matching name. With no match, or a list
     * that does not parse, the property name layout is left as it was.
     */
    private void loadPropertyName() {
        if (prefHelper.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true")) {
            try {
                JSONArray propertyJsonArray = new JSONArray(prefHelper.getPreference(getApplicationContext(), "PropertyList", ""));
                for (int i = 0; i < propertyJsonArray.length(); i++) {
                    if (propertyJsonArray.getJSONObject(i).getString("id").equals(propertyId)) {
                        propertyNameLayout.setVisibility(LinearLayout.VISIBLE);
                        propertyNameText.setText(propertyJsonArray.getJSONObject(i).getString("name"));
                        break;
                    }
                }
            }
            catch (Exception ex) {
                Log.e("MisalinMaxError",ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Swaps a URLSpan for a ClickableSpan over the same range with the same flags, so the text
     * looks the same but taps go to the handler below instead of the span's own click.
     */
    protected void makeSpanClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                try {
                    // The URL is read from the HTML stored in the view's content description, not
                    // from the replaced span, and surrounding spaces are trimmed before parsing
                    // it.
                    Spanned htmlAsSpanned = Html.fromHtml(view.getContentDescription().toString());
                    URLSpan[] currentSpans = new SpannableStringBuilder(htmlAsSpanned).getSpans(0, htmlAsSpanned.length(), URLSpan.class);
                    // Open the first link of the text.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(currentSpans[0].getURL().trim()));
                    startActivity(i);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        // The new span is added before the old one is removed, using the start, end and flags read
        // before either change.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Leaves this screen, first opening the dashboard when the app has a task whose base activity
     * is not DashBoard; finish and the slide animation then always run, even if the task lookup
     * throws.
     */
    @Override
    public void onBackPressed() {

        try {
            //Open the dashboard when a task with another base activity exists.
            ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            // The loop stops at the first task whose base activity is not DashBoard, so the
            // dashboard is started at most once.
            for (android.app.ActivityManager.AppTask task : am.getAppTasks()) {
                ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
                if (!taskInfo.baseActivity.getClassName().equals("com.misalin.staahmax.DashBoard")) {
                    Intent dashboardToBooking = new Intent(getApplicationContext(),
                            DashBoard.class);
                    startActivity(dashboardToBooking);
                    break;
                }
            }

        }
        catch (Exception ex) {
            Log.e("MisalinMaxError",ex.getMessage());
        }

        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        return;
    }

    /**
     * Binds every view, works out the booking and property ids from the intent, builds the
     * formats, measures the popup limit, loads the property name and then the booking. A failure
     * in any of these is only logged, so the button listeners below are still set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bk_dtl);

        // Phones are held to portrait using the sensor; tablets can rotate.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        propertyNameLayout = (LinearLayout) findViewById(R.id.layoutBkDtPropName);
        propertyNameText = (TextView) findViewById(R.id.lblBkDtPropName);

        bookingDetailLayout = (LinearLayout)findViewById(R.id.layoutBookDetail);
        bookingDetailMasterLayout = (LinearLayout)findViewById(R.id.layoutBookDetailMaster);

        backButton = (ImageView)findViewById(R.id.btnBkDtBack);

        topText = (TextView) findViewById(R.id.lblBkDtTop);
        refreshButton = (ImageView)findViewById(R.id.btnBkDtRefresh);
        bookingNoText = (TextView) findViewById(R.id.lblBkDtBkNo);
        emailText = (TextView) findViewById(R.id.lblBkDtEMail);
        statusText = (TextView) findViewById(R.id.lblBkDtStatus);
        mobileNoText = (TextView) findViewById(R.id.lblBkDtMobNo);
        misalinRefLayout = (LinearLayout) findViewById(R.id.layoutBkDtMisalinRef);
        misalinRefText = (TextView) findViewById(R.id.lblBkDtMisalinRef);
        channelRefLayout = (LinearLayout) findViewById(R.id.layoutBkDtChnlRef);
        channelRefText = (TextView) findViewById(R.id.lblBkDtChnlRef);
        bookingDetailTable = (TableLayout) findViewById(R.id.tblBkDet);

        grossAmountLayout = (LinearLayout) findViewById(R.id.layoutBkDtGrsAmt);
        grossTaxLayout = (LinearLayout) findViewById(R.id.layoutBkDtGrsTax);
        commissionLayout = (LinearLayout) findViewById(R.id.layoutBkDtCommision);
        inclusiveLayout = (LinearLayout) findViewById(R.id.layoutBkDtIncl);
        exclusiveLayout = (LinearLayout) findViewById(R.id.layoutBkDtExcl);

        commissionText = (TextView) findViewById(R.id.lblBkDtCommision);
        inclusiveTaxText = (TextView) findViewById(R.id.lblBkDtIncl);
        exclusiveTaxText = (TextView) findViewById(R.id.lblBkDtExcl);
        additionalInfoText = (TextView) findViewById(R.id.lblBkDtComm);
        grossAmountText = (TextView) findViewById(R.id.lblBkDtGrsAmt);
        grossTaxText = (TextView) findViewById(R.id.lblBkDtTax);
        clearanceFee1Label = (TextView) findViewById(R.id.lblBkDtClearnFee1);
        clearanceFee2Text = (TextView) findViewById(R.id.lblBkDtClearnFee2);
        taxTitle1Text = (TextView) findViewById(R.id.lblBkDtTaxTitle1);
        grandTotal1Text = (TextView) findViewById(R.id.lblBkDtGrTotal1);
        taxTitle2Text = (TextView) findViewById(R.id.lblBkDtTaxTitle2);
        grandTotal2Text = (TextView) findViewById(R.id.lblBkDtGrTotal2);
        taxTitle3Text = (TextView) findViewById(R.id.lblBkDtTaxTitle3);
        grandTotal3Text = (TextView) findViewById(R.id.lblBkDtGrTotal3);

        cancelButton = (Button)findViewById(R.id.btnBkDtCancel);

        try {

            Intent bookingIntent = getIntent();
            prefHelper = new WebServiceHelper();
            // A normal launch passes bookID, and the property comes from the SinglePropID
            // preference.
            bookingId = bookingIntent.getStringExtra("bookID");
            propertyId = prefHelper.getPreference(getApplicationContext(), "SinglePropID", "");
            // A missing extra becomes "", which sends the lookup below to the notification extras.
            if (bookingId == null) {
                bookingId = "";
            }

            //Without a booking id, use the ids sent by a notification.
            if (bookingId.equals("")) {
                // When neither bookID nor the notification extras exist, this lookup throws and
                // the catch skips loading, leaving an empty screen.
                bookingId = bookingIntent.getExtras().get("notifyBookId").toString();
                propertyId = bookingIntent.getExtras().get("notifyPropId").toString();
            }

            bookingNoText.setText(bookingId);
            // Both formats must exist before loadBookingDetails, which uses them while building
            // the cards.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            amountFormat = new DecimalFormat("0.00");
            // An empty or malformed PropertyDate makes parse throw, and the catch then skips both
            // loads.
            propertyDate = dateFormat.parse(prefHelper.getPreference(getApplicationContext(), "PropertyDate", ""));

            //Layout Width and Height for Background Popup.
            bookingDetailLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            screenWidth = bookingDetailLayout.getMeasuredWidth();
            maxPopupHeight = bookingDetailLayout.getMeasuredHeight();
            // Keeps 70 percent of the measured height with integer maths: 1200 px gives 1200 - 360
            // = 840 px.
            maxPopupHeight = maxPopupHeight - ((30 * maxPopupHeight)/100);
            // Measured here so addRoomCard can derive listWidth from the table's measured width.
            bookingDetailTable.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            // The property name comes from preferences alone, so it is filled before the booking
            // request starts.
            loadPropertyName();
            loadBookingDetails();

        }
        catch (Exception ex) {
            Log.e("MisalinMaxError",ex.getMessage());
            ex.printStackTrace();
        }

        // The back arrow fades in and then leaves through onBackPressed, like the hardware back
        // key.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation alphaAnimation = new AlphaAnimation(0.0f,1.0f);
                alphaAnimation.setInterpolator(new DecelerateInterpolator());
                alphaAnimation.setDuration(3000);
                view.startAnimation(alphaAnimation);
                onBackPressed();
            }
        });

        // Refresh spins the icon once in half a second and reloads everything; loadBookingDetails
        // clears the screen first.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(500);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                view.startAnimation(rotateAnimation);
                // The reload runs on the UI thread, as loadBookingDetails requires.
                loadBookingDetails();
            }
        });

        // The booking-level cancel always asks for a whole-booking cancel, whatever the number of
        // rooms.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    Animation alphaAnimation = new AlphaAnimation(0.0f,1.0f);
                    alphaAnimation.setInterpolator(new DecelerateInterpolator());
                    alphaAnimation.setDuration(3000);
                    view.startAnimation(alphaAnimation);

                    showCancelConfirmDialog("Cancel Booking ", "BOOKING", "", "", view);
                }
                catch (Exception ex) {
                    Log.e("MisalinMaxError", ex.getMessage());
                    ex.printStackTrace();
                }

            }
        });

        // The listener is set with an empty body, and the watcher is registered right after.
        homeKeyWatcher.setListener(new OnHomePressedListener() {

        });
        homeKeyWatcher.register();

    }

    /**
     * Sends the first press of the back key to onBackPressed and reports it handled; repeated key
     * events from holding the key fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Integer.parseInt(Build.VERSION.SDK) > 5
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Reloads the screen for a new notification when the activity already exists. bookingId is set
     * to "" first, so the ids always come from the notifyBookId and notifyPropId extras here, and
     * amountFormat is kept from onCreate.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        try {

            prefHelper = new WebServiceHelper();
            // Clearing the id makes the notification branch below always run.
            bookingId = "";

            if (bookingId == null) {
                bookingId = "";
            }

            //Without a booking id, use the ids sent by a notification.
            if (bookingId.equals("")) {
                // Both ids are replaced, so the screen switches to the notified property as well
                // as the booking.
                bookingId = newIntent.getExtras().get("notifyBookId").toString();
                propertyId = newIntent.getExtras().get("notifyPropId").toString();
            }

            bookingNoText.setText(bookingId);
            // A new date format is built and the property date is read again, so a changed
            // PropertyDate preference takes effect on this reload.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            propertyDate = dateFormat.parse(prefHelper.getPreference(getApplicationContext(), "PropertyDate", ""));

            //Layout Width and Height for Background Popup.
            bookingDetailLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            screenWidth = bookingDetailLayout.getMeasuredWidth();
            maxPopupHeight = bookingDetailLayout.getMeasuredHeight();
            maxPopupHeight = maxPopupHeight - ((30 * maxPopupHeight)/100);
            bookingDetailTable.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            loadPropertyName();
            loadBookingDetails();

        }
        catch (Exception ex) {
            Log.e("MisalinMaxError",ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the helper record, through its own preferences, that the screen went to the
        // background.
        prefHelper.recordHomeClick(getApplicationContext(), prefHelper);
    }

    /**
     * Before the normal resume, the HomeClick and isLoginBack preferences are checked: when
     * HomeClick is "true", an isLoginBack of "true" closes this screen and any other value starts
     * LoginFourDigit on top of it.
     */
    @Override
    protected void onResume() {

        if (prefHelper.getPreference(getApplicationContext(), "HomeClick", "").equals("true")) {
            if (prefHelper.getPreference(getApplicationContext(), "isLoginBack", "").equals("true")) {
                finish();
            }
            else {
                startActivity(new Intent(getApplicationContext(), LoginFourDigit.class));
            }
        }

        // super.onResume runs after the preference check, even when finish was just called.
        super.onResume();
    }
}
