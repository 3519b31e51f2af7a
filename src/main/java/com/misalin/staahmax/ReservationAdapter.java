/*
 * Shows a list of bookings in RecyclerView rows, one reservation_cell layout per booking string.
 * Each bind clears the recycled row, parses the string at that position as JSON and fills status,
 * name, rooms, dates, group, source and booking time from whichever keys are present. It then sets
 * a tap that stores the row and booking id as preferences and opens BookingDetail with a slide
 * transition. Rows slide in from the bottom the first time a new, higher position is bound, and
 * any failure while binding is logged, leaving the row as filled so far.
 */
package com.misalin.staahmax;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ReservationAdapter extends RecyclerView.Adapter<ReservationAdapter.ReservationViewHolder> {

    private Context context;
    /**
     * Highest position animated so far; starting at -1 lets position 0 animate on its first bind.
     */
    private int lastAnimatedPosition = -1;

    /**
     * Reused by every bind; the click handler reads the booking id from the view rather than from
     * this field.
     */
    private JSONObject currentReservation;
    private DateFormat dateFormat;

    private WebServiceHelper appHelper;
    /**
     * Each entry is one booking as a JSON object string, and nothing here notifies the adapter
     * when this public list changes.
     */
    public ArrayList<String> reservations;

    public ReservationAdapter(Context context) {

        this.context = context;

        this.reservations = new ArrayList<>();

        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        appHelper = new WebServiceHelper();

    }

    /**
     * Rewrites a yyyy-MM-dd date as dd MMM yyyy with English month names; parse reads from the
     * start and ignores trailing text, and unparseable input is logged and returned unchanged.
     */
    private String formatDate(String stringDate){

        try {

            Date date = dateFormat.parse(stringDate);
            SimpleDateFormat newFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);

            return newFormat.format(date);

        } catch (Exception ex) {

            Log.e("MisalinMaxError", ex.getMessage());
            ex.printStackTrace();

            return stringDate;

        }

    }

    private void playEntryAnimation(View viewToAnimate, int position) {

        // A row animates only when bound at a position beyond any animated before, so scrolling
        // back up shows rows without the slide.
        if (position > this.lastAnimatedPosition) {

            // Load the animation from xml.
            Animation slide = AnimationUtils.loadAnimation(this.context, R.anim.slide_from_bottom);

            // Start the animation.
            viewToAnimate.startAnimation(slide);

            this.lastAnimatedPosition = position;

        }

    }

    @Override
    public int getItemCount() {
        return this.reservations.size();
    }

    @Override
    public ReservationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reservation_cell, parent, false);

        return new ReservationViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ReservationViewHolder holder, final int position) {

        try {

            // Holders are recycled, so these fields and the status look are reset first; otherwise
            // a booking missing a key would show the previous booking's value (a booking without a
            // group would show another's group id).
            holder.nameView.setText("");
            holder.bookingIdView.setText("");
            holder.roomsView.setText("");
            holder.statusView.setText("");
            holder.arrivalView.setText("");
            holder.departureView.setText("");
            holder.groupIdView.setText("");
            holder.sourceView.setText("");
            holder.bookDateView.setText("");
            holder.bookTimeView.setText("");
            holder.statusView.setBackgroundResource(0);
            holder.statusIcon.setBackgroundResource(R.mipmap.request);

            // Text that is not a JSON object throws here, and the catch leaves the row in its
            // cleared state.
            currentReservation = new JSONObject(reservations.get(position));

            // Any status code not listed below leaves the status text empty, with no background
            // and the layout's default icon.
            if (currentReservation.has("status")) {

                switch (currentReservation.getString("status")) {

                    case "C":
                        holder.statusView.setText("Confirmed");
                        holder.statusView.setBackgroundResource(R.drawable.book_confirm);
                        holder.statusIcon.setBackgroundResource(R.mipmap.confirm);
                        break;

                    case "D":
                        holder.statusView.setText("Cancelled");
                        holder.statusView.setBackgroundResource(R.drawable.book_cancel);
                        holder.statusIcon.setBackgroundResource(R.mipmap.canceled);
                        break;

                    case "M":

                        holder.statusView.setText("Modified");
                        holder.statusView.setBackgroundResource(R.drawable.book_modify);
                        holder.statusIcon.setBackgroundResource(R.mipmap.modified);
                        break;

                    case "CA":

                        holder.statusView.setText("Trns. Declined");
                        holder.statusView.setBackgroundResource(R.drawable.book_transdec);
                        holder.statusIcon.setBackgroundResource(R.mipmap.request);
                        break;

                    case "R":

                        holder.statusView.setText("Request");
                        holder.statusView.setBackgroundResource(R.drawable.book_request);
                        holder.statusIcon.setBackgroundResource(R.mipmap.request);
                        break;

                    case "P":

                        holder.statusView.setText("Pending");
                        holder.statusView.setBackgroundResource(R.drawable.book_pending);
                        holder.statusIcon.setBackgroundResource(R.mipmap.request);
                        break;

                }

            }

            if (currentReservation.has("firstName")) {

                holder.nameView.setText(currentReservation.getString("firstName"));

            }

            if (currentReservation.has("lastName")) {

                // The last name is appended to whatever is already shown, so a booking with only a
                // last name shows it after a leading space.
                holder.nameView.setText(holder.nameView.getText() + " " + currentReservation.getString("lastName"));

            }

            if (currentReservation.has("bookingsId")) {

                holder.bookingIdView.setText(currentReservation.getString("bookingsId"));

            }

            if (currentReservation.has("totalsrooms")) {

                // The count is read twice, as text and as a number to choose the word: '2' gives
                // '2 Rooms' and '1' gives '1 Room'; a non-numeric value throws into the catch.
                holder.roomsView.setText(currentReservation.getString("totalsrooms") + (currentReservation.getInt("totalsrooms") > 1 ? " Rooms" : " Room"));

            }

            if (currentReservation.has("checkIn")) {

                holder.arrivalView.setText(formatDate(currentReservation.getString("checkIn")));

            }

            if (currentReservation.has("checkOut")) {

                holder.departureView.setText(formatDate(currentReservation.getString("checkOut")));

            }

            // getString turns a JSON null into the text 'null', so that value is treated like a
            // missing key.
            if (currentReservation.has("groupBookingId") && !currentReservation.getString("groupBookingId").equals("null")) {

                holder.groupIdView.setText(currentReservation.getString("groupBookingId"));

            }

            if (currentReservation.has("channelName")) {

                holder.sourceView.setText(currentReservation.getString("channelName"));

            }

            if (currentReservation.has("createDate1")) {

                String createDate = currentReservation.getString("createDate1");

                // The first 11 characters become the date and everything from index 12 the time,
                // dropping the character between; text shorter than 12 characters throws, skipping
                // the steps below.
                holder.bookDateView.setText(createDate.substring(0, 11));
                holder.bookTimeView.setText(createDate.substring(12, createDate.length()));

            }

            // The booking id travels on the view's content description, which the click handler
            // reads back.
            holder.itemView.setContentDescription(holder.bookingIdView.getText().toString());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, BookingDetail.class);

                    // The position saved is the one captured at bind time, stored with the booking
                    // id before the detail screen opens.
                    appHelper.setPreference(context, "entryRow", String.valueOf(position));
                    appHelper.setPreference(context, "BkId", v.getContentDescription().toString());

                    intent.putExtra("bookID", v.getContentDescription().toString());

                    // The adapter's context must be an Activity, or this cast fails when a row is
                    // tapped.
                    Activity activity = (Activity)context;

                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                }

            });

            // Runs last, so a row whose binding threw is not animated.
            this.playEntryAnimation(holder.itemView, position);

        } catch (Exception ex) {

            Log.e("MisalinMaxError", ex.getMessage());
            ex.printStackTrace();

        }

    }

    /**
     * Looks up each row's views once when the holder is created, so binding only sets their
     * contents.
     */
    static class ReservationViewHolder extends RecyclerView.ViewHolder {

        TextView nameView, bookingIdView, roomsView, statusView, arrivalView, departureView, groupIdView, sourceView, bookDateView, bookTimeView;
        ImageView statusIcon;

        ReservationViewHolder(View view) {

            super(view);

            this.statusIcon = (ImageView)view.findViewById(R.id.imgRsrvStatus);

            this.nameView = (TextView)view.findViewById(R.id.lblRsrvFullName);
            this.bookingIdView = (TextView)view.findViewById(R.id.lblRsrvBookingId);
            this.roomsView = (TextView)view.findViewById(R.id.lblRsrvRooms);
            this.statusView = (TextView)view.findViewById(R.id.lblRsrvStatus);
            this.arrivalView = (TextView)view.findViewById(R.id.lblRsrvArrival);
            this.departureView = (TextView)view.findViewById(R.id.lblRsrvDeparture);
            this.groupIdView = (TextView)view.findViewById(R.id.lblRsrvBookIti);
            this.sourceView = (TextView)view.findViewById(R.id.lblRsrvSource);
            this.bookDateView = (TextView)view.findViewById(R.id.lblRsrvBookDate);
            this.bookTimeView = (TextView)view.findViewById(R.id.lblRsrvBookTime);

        }

    }

}
