/*
 * Fills a calendar grid with one cell per "yyyy-MM-dd" string in dates, recycling cells through a
 * CellHolder kept as the view tag. Each bind shows the day number and colours it against today and
 * the displayed month. It then resets every mark. When roomData has an object under that date key,
 * the bind shows the one field picked by rateType, plus the stop sell background and the arrival
 * and departure icons. Cell height is fixed once in the constructor from the number of dates.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class RateCalendarAdapter extends BaseAdapter {
	
	/**
	 * Must match one of the switch labels in getView exactly; any other value leaves every cell's
	 * value text empty.
	 */
	private String rateType;
	private ArrayList<String> dates;
	private Date today;
	/**
	 * Zero-based month compared with Date.getMonth, so January is 0; days of neighbouring months
	 * shown in the grid are drawn grey.
	 */
	private int month;
	private DateFormat dateFormat;
	private JSONObject roomData;
	private Context context;
	private int cellHeight;
	
	private static class CellHolder {
		RelativeLayout rowLayout;
		TextView dateText;
		TextView valueText;
		TextView stopSellText;
		TextView minStayText;
		ImageView ctaIcon;
		ImageView ctdIcon;
	}
	
	public RateCalendarAdapter(Context context, JSONObject roomData, 
			               String rateType, Date today, ArrayList<String> dates, int month) {
		
		this.context = context;
		this.roomData = roomData;
		this.rateType = rateType;
		this.today = today;
		this.dates = dates;
		this.month = month;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		
		float density = this.context.getResources().getDisplayMetrics().density;
		// Converts dp to pixels, with the added 0.5 making the int cast round. At density 2, more
		// than 35 dates (six rows of seven) gives 50*2+0.5 = 100.5, so 100 px. Thirty-five or
		// fewer gives 60.3*2+0.5 = 121.1, so 121 px.
		if (this.dates.size() > 35)
			this.cellHeight = (int) ((50 * density) + 0.5f);
		else
			this.cellHeight = (int) ((60.3 * density) + 0.5);
	}
	
	public int getCount() {
		return dates.size();
	}
	
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
		CellHolder holder = null;
		
		if (convertView == null) {
		    holder = new CellHolder();
			row = LayoutInflater.from(context).inflate(R.layout.pagermng_row_grid_cell, parent, false);
		    holder.rowLayout = (RelativeLayout)row.findViewById(R.id.layoutMngCell);
		    holder.dateText = (TextView)row.findViewById(R.id.lblMngCellValue1);
		    holder.valueText = (TextView)row.findViewById(R.id.lblMngCellValue2);
		    holder.stopSellText = (TextView)row.findViewById(R.id.lblMngCellStopSell);
		    holder.minStayText = (TextView)row.findViewById(R.id.lblMngCellMinStay);
		    holder.ctaIcon = (ImageView)row.findViewById(R.id.imgMngCellCta);
		    holder.ctdIcon = (ImageView)row.findViewById(R.id.imgMngCellCtd);
		    row.setTag(holder);
		}
		else {
			holder = (CellHolder) convertView.getTag();
			row = convertView;
		}
		// The view id is the position being bound, which the selection reads as the date index.
		row.setId(position);
	    
	    try {
			holder.rowLayout.getLayoutParams().height = cellHeight;
			Date date = dateFormat.parse(dates.get(position));
			// parse gives midnight in the default time zone, so a cell matches only when today
			// holds that same midnight instant; days before it count as past and are drawn grey.
			if (date.getTime() == today.getTime()) {
				holder.dateText.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.today_date));
				holder.dateText.setTextColor(Color.WHITE);
			}
			else {
				holder.dateText.setBackgroundDrawable(null);
				if (date.getMonth() == this.month) {
					if (date.getTime() >= today.getTime())
						holder.dateText.setTextColor(Color.BLACK);
					else
						holder.dateText.setTextColor(Color.parseColor("#969696"));
				}
				else
					holder.dateText.setTextColor(Color.parseColor("#969696"));
			}
			// The third part of the split key is the day with its leading zero, so the seventh
			// shows as "07".
			holder.dateText.setText(dates.get(position).split("-")[2]);
			
			// A recycled cell first loses the value, marks and colour of the date it showed before;
			// dates missing from roomData then get an empty content description.
			holder.valueText.setText("");
			holder.stopSellText.setVisibility(View.GONE);
			holder.minStayText.setVisibility(View.GONE);
			holder.ctaIcon.setVisibility(View.INVISIBLE);
			holder.ctdIcon.setVisibility(View.INVISIBLE);
			row.setBackgroundColor(Color.WHITE);
			if (roomData.has(dates.get(position))) {
				JSONObject jsonObject = roomData.getJSONObject(dates.get(position));
				row.setContentDescription(jsonObject.toString());
				// Each case reads one field. A field missing from the object makes getString
				// throw, and the outer catch then skips the stop sell colour, icons and value
				// colour, leaving this cell in its reset state.
				switch (this.rateType) {
					case "Availability":                      
						holder.valueText.setText(jsonObject.getString("avail"));
						break;
					case "Rates":                             
						holder.valueText.setText(jsonObject.getString("rate"));
						break;
					case "Drip Feed":
						if (jsonObject.has("dripfeed")) {
							String freeSaleDays = jsonObject.getString("dripfeed");
							// A JSON null comes back from getString as the text "null", so it
							// shows 0, as a missing key does.
							if (freeSaleDays.equals("null"))
								freeSaleDays = "0";
							holder.valueText.setText(freeSaleDays);
						}
						else
							holder.valueText.setText("0");							
						break;
					case "Min Stay":
						holder.valueText.setText(jsonObject.getString("minStay"));
						break;
					case "Max Stay":
						holder.valueText.setText(jsonObject.getString("maxStay"));
						break;
					case "Stop Sell Limit":
						if (jsonObject.has("stopsellLimit")) {
							String stopSellLimit = jsonObject.getString("stopsellLimit");
							if (stopSellLimit.equals("null"))
								stopSellLimit = "0";
							holder.valueText.setText(stopSellLimit);
						}
						else
							holder.valueText.setText("0");
						break;
					case "Restrictions":
						holder.valueText.setText("");
						
						if (jsonObject.has("stopsellLimit")) {
							String stopSellLimit = jsonObject.getString("stopsellLimit");
							if (!stopSellLimit.equals("null") && !stopSellLimit.equals("0")) {
								// Long.parseLong throws on a non-numeric limit, and the outer
								// catch then skips the later marks. Only positive limits are
								// shown, with a minus sign in front, so "5" shows as "-5".
								if (Long.parseLong(stopSellLimit) > 0) {
									holder.stopSellText.setText("-" + stopSellLimit);
									holder.stopSellText.setVisibility(View.VISIBLE);
								}
							}
						}
							
						// Unlike the stop sell limit, minStay must be present or getJSONObject
						// throws; an empty or null value counts as 0.
						String minStay = jsonObject.getString("minStay");
						if (minStay.equals("") || minStay.equals("null"))
							minStay = "0";
						// Only a minimum stay above 1 is marked, so "3" shows and "1" stays
						// hidden.
						if (Integer.parseInt(minStay) > 1) {
							holder.minStayText.setText(minStay);
							holder.minStayText.setVisibility(View.VISIBLE);
						}
						
						break;
				}
				
				// stopSell is optional, but closeForArrival and closeForDeparture below must be
				// present, or getString throws and the rest of the bind is skipped.
				if (jsonObject.has("stopSell")) {
					String stopSell = jsonObject.getString("stopSell");
					if (stopSell.equals("Y"))
						row.setBackgroundColor(context.getResources().getColor(R.color.stopSell));
				}
				
				if (jsonObject.getString("closeForArrival").equals("Y"))
					holder.ctaIcon.setVisibility(View.VISIBLE);
				
				if (jsonObject.getString("closeForDeparture").equals("Y"))
					holder.ctdIcon.setVisibility(View.VISIBLE);
				
				// The colour is chosen after the switch so that the "0" fallbacks for drip feed
				// and stop sell limit also get the no-data colour. Restrictions leaves the text
				// empty, so it gets the with-data colour.
				if (holder.valueText.getText().equals("0"))
					holder.valueText.setTextColor(context.getResources().getColor(R.color.cellNoData));
				else
					holder.valueText.setTextColor(context.getResources().getColor(R.color.cellWithData));
			} else {
				row.setContentDescription("");
			}
		} catch (Exception e) {
			Log.e("MisalinMaxError", e.getMessage());
			e.printStackTrace();
		}
	    
		return row;
	}

}
