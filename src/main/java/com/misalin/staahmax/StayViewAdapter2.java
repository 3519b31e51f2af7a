/*
 * Renders a month grid of day cells from a list of "yyyy-MM-dd" strings and colours each cell with
 * bars for the bookings that touch that day. getView parses the cell's date into the shared
 * currentDate field, styles the day label against today and the shown month, and clears the three
 * bar images. It then loops over every booking, setting checkInDate and checkOutDate before each
 * call to applyCellStyle. applyCellStyle reads those three fields, so they must be assigned before
 * it runs. Bookings later in the loop overwrite bars painted by earlier ones on the same image.
 */
package com.misalin.staahmax;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter for a calendar grid whose item count is the number of date strings, with bookings keyed
 * by name in a JSON object.
 */
public class StayViewAdapter2 extends BaseAdapter {
	private JSONObject bookings;
	private JSONArray bookingKeys;
	private Context context;
	/**
	 * Shared per-call state: getView sets currentDate and the check-in and check-out dates just
	 * before applyCellStyle compares them.
	 */
	private Date currentDate, checkInDate, checkOutDate, today;
	private List<String> dates;
	private int month, cellHeight;
	private DateFormat dateFormat;

	public StayViewAdapter2(Context context, JSONObject bookings, Date today,
			List<String> dates, int month) {
		try {
			this.context = context;
			this.bookings = bookings;
			this.bookingKeys = this.bookings.names();
			this.today = today;
			this.dates = dates;
			this.month = month;
			this.dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			float scale = this.context.getResources().getDisplayMetrics().density;

			// More than 35 cells means a six-row month, so cells get 50dp instead of 60.3dp.
			// Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.0, 60.3
			// gives 121.1, which becomes 121.
			if (this.dates.size() > 35) {
				this.cellHeight = (int) ((50 * scale) + 0.5f);
			} else {
				this.cellHeight = (int) ((60.3 * scale) + 0.5f);
			}
		} catch (Exception e) {
			Log.e("MisalinMaxError", e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Views are inflated once and then recycled. The holder caches the lookups so a reused
		// cell skips findViewById.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = LayoutInflater.from(context).inflate(
					R.layout.pagerst_row_grid_cell, parent, false);

			holder.layout = (RelativeLayout) convertView
					.findViewById(R.id.layoutStayViewMain);
			holder.label = (TextView) convertView
					.findViewById(R.id.lblStayViewCellValue);
			holder.leftBorder = (ImageView) convertView
					.findViewById(R.id.imgStayViewCellLeft);
			holder.centerBorder = (ImageView) convertView
					.findViewById(R.id.imgStayViewCellCenter);
			holder.rightBorder = (ImageView) convertView
					.findViewById(R.id.imgStayViewCellRight);

			convertView.setId(position);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			// The height is reapplied on every bind because recycled cells come back from the
			// pool.
			holder.layout.getLayoutParams().height = cellHeight;

			currentDate = this.dateFormat.parse(dates.get(position));

			// Dates match only when both millisecond values are equal, so today must be at the
			// same midnight that parsing gives.
			if (currentDate.getTime() == today.getTime()) {
				holder.label.setBackgroundDrawable(this.context.getResources()
						.getDrawable(R.mipmap.today_date));
				holder.label.setTextColor(Color.WHITE);
			} else {
				holder.label.setBackgroundDrawable(null);
				// getMonth is zero-based, so month must be given on that scale. Days from
				// neighbouring months and past days of this month are grey, and days from today
				// onward are black.
				if (currentDate.getMonth() == month) {
					if (currentDate.getTime() >= today.getTime()) {
						holder.label.setTextColor(Color.BLACK);
					} else {
						holder.label.setTextColor(Color.parseColor("#969696"));
					}
				} else {
					holder.label.setTextColor(Color.parseColor("#969696"));
				}
			}

			// Set the day for each cell
			holder.label.setText(dates.get(position).split("-")[2]);

			// A recycled cell first loses the booking bars of the day it showed before
			for (ImageView border : new ImageView[] {holder.leftBorder, holder.centerBorder, holder.rightBorder}) {
				border.setImageDrawable(null);
				border.setContentDescription(null);
				border.setTag(null);
			}

			// For each date check the bookings
			for (int k = 0; k < this.bookingKeys.length(); k++) {
				JSONObject data = this.bookings.getJSONObject(this.bookingKeys
						.getString(k));
				this.checkInDate = this.dateFormat.parse(data
						.getString("checkIn"));
				this.checkOutDate = this.dateFormat.parse(data
						.getString("checkOut"));

				// A status of "P" takes precedence over every date-based colour, so a pending
				// booking in the past is still shown as pending.
				if (data.getString("status").equals("P")) {
					this.applyCellStyle(holder.leftBorder, holder.centerBorder,
							holder.rightBorder, R.color.pendBook,
							data.toString());

				} else if (this.checkOutDate.getTime() < today.getTime()) {
					this.applyCellStyle(holder.leftBorder, holder.centerBorder,
							holder.rightBorder, R.color.chkOut, data.toString());

				}

				else if (this.checkInDate.getTime() > today.getTime()) {
					this.applyCellStyle(holder.leftBorder, holder.centerBorder,
							holder.rightBorder, R.color.futureRes,
							data.toString());
				}

				else {
					if (this.checkInDate.getTime() == today.getTime()) {
						this.applyCellStyle(holder.leftBorder,
								holder.centerBorder, holder.rightBorder,
								R.color.newArr, data.toString());
					}

					if (this.checkInDate.getTime() < today.getTime()) {
						this.applyCellStyle(holder.leftBorder,
								holder.centerBorder, holder.rightBorder,
								R.color.stayOver, data.toString());
					}

					if (this.checkOutDate.getTime() == today.getTime()) {
						this.applyCellStyle(holder.leftBorder,
								holder.centerBorder, holder.rightBorder,
								R.color.depart, data.toString());
					}

					// Subfield entries look like "[id:subfield::id:subfield]"
					if (data.optJSONObject("bookingsSubfield") != null
							&& data.getJSONObject("bookingsSubfield").has("9")) {
						String id = data.getString("id");
						String subfield = data.getString("SubField");
						String temp = data.getJSONObject("bookingsSubfield")
								.getString("9").replace("::", "~");
						String[] filterData = temp.substring(1,
								temp.length() - 1).split("[~]");
						for (int p = 0; p < filterData.length; p++) {
							String[] d = filterData[p].split("[:]");
							// An entry without a colon gives a one-element array and is skipped.
							if (d.length > 1 && id.equals(d[0]) && subfield.equals(d[1])) {
								this.applyCellStyle(holder.leftBorder,
										holder.centerBorder, holder.rightBorder,
										R.color.chkIn, data.toString());
							}
						}
					}

					// Key "10" has the same format as key "9", but a match paints the check-out
					// colour.
					if (data.optJSONObject("bookingsSubfield") != null
							&& data.getJSONObject("bookingsSubfield").has("10")) {
						String id = data.getString("id");
						String subfield = data.getString("SubField");
						String temp = data.getJSONObject("bookingsSubfield")
								.getString("10").replace("::", "~");
						String[] filterData = temp.substring(1,
								temp.length() - 1).split("[~]");
						for (int p = 0; p < filterData.length; p++) {
							String[] d = filterData[p].split("[:]");
							if (d.length > 1 && id.equals(d[0]) && subfield.equals(d[1])) {
								this.applyCellStyle(holder.leftBorder,
										holder.centerBorder, holder.rightBorder,
										R.color.chkOut, data.toString());
							}
						}
					}

				}
			}
		} catch (Exception e) {
			Log.e("MisalinMaxError", e.getMessage());
			e.printStackTrace();
		}

		return convertView;
	}

	// Fills the whole cell for days inside the stay, and only the edge
	// image on the check-in or check-out day.
	private void applyCellStyle(ImageView leftBorder,
			ImageView centerBorder, ImageView rightBorder, int colorId,
			String data) {
		// The boundaries are excluded, so only days strictly between check-in and check-out fill
		// all three images.
		if (this.currentDate.getTime() > checkInDate.getTime()
				&& this.currentDate.getTime() < checkOutDate.getTime()) {
			leftBorder.setImageDrawable(this.context.getResources()
					.getDrawable(colorId));
			leftBorder.setColorFilter(context.getResources().getColor(colorId));

			centerBorder.setImageDrawable(this.context.getResources()
					.getDrawable(colorId));
			centerBorder.setColorFilter(context.getResources()
					.getColor(colorId));

			rightBorder.setImageDrawable(this.context.getResources()
					.getDrawable(colorId));
			rightBorder.setColorFilter(context.getResources()
					.getColor(colorId));

			leftBorder.setContentDescription(data);
			centerBorder.setContentDescription(data);
			rightBorder.setContentDescription(data);

			// The tag holds the colour resource id and the content description holds the booking's
			// JSON text, so the bar can be traced back to its booking.
			leftBorder.setTag(colorId);
			rightBorder.setTag(colorId);
			centerBorder.setTag(colorId);

		} else if (this.currentDate.getTime() == checkInDate.getTime()) {
			rightBorder.setImageDrawable(this.context.getResources()
					.getDrawable(R.drawable.stay_view_left_border));
			rightBorder.setColorFilter(context.getResources()
					.getColor(colorId));
			rightBorder.setContentDescription(data);
			rightBorder.setTag(colorId);
		}

		// This is tested independently of the branches above, so a booking with check-in equal to
		// check-out paints both edge images.
		if (this.currentDate.getTime() == checkOutDate.getTime()) {
			leftBorder.setImageDrawable(this.context.getResources()
					.getDrawable(R.drawable.stay_view_right_border));
			leftBorder.setColorFilter(context.getResources().getColor(colorId));
			leftBorder.setContentDescription(data);
			leftBorder.setTag(colorId);
		}
	}

	@Override
	public int getCount() {
		// One cell per date string, including padding days from neighbouring months.
		return dates.size();
	}

	@Override
	public Object getItem(int position) {
		// Items are not exposed. Cells are identified by their position in the dates list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private static class ViewHolder {
		RelativeLayout layout;
		TextView label;
		ImageView leftBorder, centerBorder, rightBorder;
	}
}
