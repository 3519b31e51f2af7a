/*
 * Shows each row of a two-dimensional string array as a cell that holds a date label and an amount
 * label. onCreateViewHolder and onBindViewHolder hand off to inflateCell and bindCell. inflateCell
 * gives every cell the width passed to the constructor. bindCell reads columns 0 to 3 of a row,
 * and the date text it sets decides the color of the amount.
 */
package com.misalin.staahmax;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BookingDetailAdapter extends RecyclerView.Adapter<BookingDetailAdapter.DetailViewHolder>
{
    private int cellWidth;
    private Context context;
    /**
     * Each row needs at least four entries: date text, amount text, and two values for the content
     * description. getItemCount returns the number of rows.
     */
    String [][] data;

    static class DetailViewHolder extends RecyclerView.ViewHolder
    {
        TextView dateView;
        TextView amountView;

        DetailViewHolder(View itemView)
        {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.lblBkdDate);
            amountView = (TextView) itemView.findViewById(R.id.lblBkdAmt);
        }
    }

    public BookingDetailAdapter (Context context, String[][] dataRows, int cellWidth)
    {
        this.context = context;
        this.data = dataRows;
        this.cellWidth = cellWidth;
    }

    @Override
    public int getItemCount()
    {
        return data.length;
    }

    @Override
    public BookingDetailAdapter.DetailViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        return inflateCell (viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(DetailViewHolder detailViewHolder, int position)
    {
        bindCell(detailViewHolder, position);
    }

    public void bindCell (DetailViewHolder detailViewHolder, int position)
    {
        try
        {
            detailViewHolder.dateView.setText(data[position][0]);
            // Columns 2 and 3 are joined with "~", so "A" and "B" give the content description
            // "A~B". A row with fewer than four entries throws here; the catch below logs it, and
            // the cell keeps the date it was just given but no amount.
            detailViewHolder.dateView.setContentDescription(data[position][2]+"~"+data[position][3]);

            // The test is case-sensitive and runs on the date text set just above. The amount
            // turns opaque black only when that text contains "Out"; otherwise it is opaque grey.
            if (detailViewHolder.dateView.getText().toString().contains("Out"))
                detailViewHolder.amountView.setTextColor(0xff000000);
            else
                detailViewHolder.amountView.setTextColor(0xff888888);

            detailViewHolder.dateView.setTextColor(0xff888888);

            detailViewHolder.amountView.setText(data[position][1]);
        }
        catch (Exception ex)
        {
            // Failures are logged per cell, so one bad row does not stop the others from binding.
            Log.e("MisalinMaxError",ex.getMessage());
            ex.printStackTrace();
        }
    }

    public BookingDetailAdapter.DetailViewHolder inflateCell (ViewGroup viewGroup, int viewType)
    {
        View cellView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.booking_detail_cell, viewGroup, false);
        // The view is inflated against the parent without attaching it, so it has layout params.
        // This width replaces whatever width the layout file gives.
        cellView.getLayoutParams().width = cellWidth;                  // force the configured cell width
        DetailViewHolder holder = new DetailViewHolder(cellView);
        return holder;
    }

    public void refreshItem (int position) {
        // This method will re-bind all of the data.
        this.notifyDataSetChanged();
    }
}
