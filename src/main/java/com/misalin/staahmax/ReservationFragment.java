package com.misalin.staahmax;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the paged booking list, applies search filters handed over through preferences, and
 * refreshes a single edited row when the view resumes.
 */
public class ReservationFragment extends Fragment {
    WebServiceHelper prefs;
    RecyclerView reservationList;
    TextView noRecordLabel;
    ReservationAdapter adapter;
    JSONArray bookingsArray;
    int currentPage = 1;
    // Counts the times onResume cleared the list; a page load started before the latest clear
    // adds nothing to it.
    int listClears = 0;
    String filterType = "", fromDate, toDate, source, bookingNo, guestName, bookingStatus, promoCode, roomList, searchBy;
    private EndlessScrollListener scrollListener;
    ProgressBar progressBar;

    // Reloads the single booking that was edited elsewhere and replaces its row in the list.
    private void refreshEditedBooking() {
        try {
            // An empty "entryRow" makes parseInt throw, so the method exits here without clearing
            // the keys or sending any request.
            final int rowIndex = Integer.parseInt(prefs.getPreference(getActivity(), "entryRow", ""));
            final String bookingId = prefs.getPreference(getActivity(), "BkId", "");
            // Both keys are cleared before the request so a later onResume cannot refresh the same
            // row again.
            prefs.setPreference(getActivity(), "entryRow", "");
            prefs.setPreference(getActivity(), "BkId", "");
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // The custom layout is set after show(), and findViewById on the next line depends on
            // that layout being in place.
            progressDialog.setContentView(R.layout.customprogress);
            ((ProgressBar) progressDialog.findViewById(R.id.progressBar1)).getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);
            // Kept for the worker thread's finally, as getActivity() is null once the user has
            // left the screen.
            final Activity activity = getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Request and response stay local to this load, so an overlapping load
                        // cannot swap them before the UI thread reads them.
                        JSONObject requestJson = new JSONObject();
                        requestJson.put("PageNo", 1);
                        // A page size of 1 with searchBy "bookingno" and the stored id returns
                        // only the edited booking.
                        requestJson.put("page_size", 1);
                        requestJson.put("propertyId", prefs.getPreference(getActivity(), "SinglePropID", ""));
                        requestJson.put("token", prefs.getPreference(getActivity(), "TokenNo", ""));
                        if (prefs.getPreference(getActivity(), "IsGroupProperty", "").equals("true")) {
                            requestJson.put("groupId", prefs.getPreference(getActivity(), "GroupPropID", ""));
                        }
                        if (!prefs.getPreference(getActivity(), "UserID", "").equals("")) {
                            requestJson.put("userId", prefs.getPreference(getActivity(), "UserID", ""));
                        }
                        requestJson.put("checkbuttonclick", "btnsearch");
                        requestJson.put("searchBy", "bookingno");
                        requestJson.put("fromDate", "");
                        requestJson.put("toDate", "");
                        requestJson.put("guestName", "");
                        requestJson.put("bookingsId", bookingId);
                        requestJson.put("source", "All");
                        requestJson.put("promocode", "");
                        requestJson.put("status", "");
                        requestJson.put("deviceType", "ANDROID");
                        requestJson.put("action", "bookinglist");
                        final String responseText = prefs.postRequest(requestJson.toString());
                        if (responseText.equals("")) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        prefs.showDialog(getActivity(), getResources().getString(R.string.serverError), "Oops...");
                                    } catch (Exception e) {
                                        Log.e("MisalinMaxError", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            final JSONObject responseJson = new JSONObject(responseText);
                            if (responseJson.getString("status").equals("false")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            prefs.handleSessionError(responseJson.getString("message"), getActivity());
                                        } catch (Exception e) {
                                            Log.e("MisalinMaxError", e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Replaces the existing row in place with the first
                                            // booking returned, so the list keeps its length and
                                            // scroll position.
                                            adapter.reservations.set(rowIndex, responseJson.getJSONObject("data").getJSONArray("bookings").getString(0));
                                            adapter.notifyItemChanged(rowIndex);
                                        } catch (Exception e) {
                                            Log.e("MisalinMaxError", e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Log.e("MisalinMaxError", e.getMessage());
                        e.printStackTrace();
                    } finally {
                        // Runs on success, on an error response and on an exception, so the
                        // blocking dialog is always dismissed.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception e) {
                                    Log.e("MisalinMaxError", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e("MisalinMaxError", e.getMessage());
            e.printStackTrace();
        }
    }

    // Page 1 shows a blocking dialog; later pages show the inline progress bar.
    private void loadPage(final int page) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        // Only the first page blocks the screen; later pages load while the user keeps scrolling.
        if (page == 1) {
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.customprogress);
            ((ProgressBar) progressDialog.findViewById(R.id.progressBar1)).getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Hidden before every load so it shows again only if this load finds no bookings.
        noRecordLabel.setVisibility(View.GONE);
        final Activity activity = getActivity();
        final int clears = listClears;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("PageNo", page);
                    // Each page holds 20 bookings, and currentPage counts these pages.
                    requestJson.put("page_size", 20);
                    requestJson.put("propertyId", prefs.getPreference(getActivity(), "SinglePropID", ""));
                    requestJson.put("token", prefs.getPreference(getActivity(), "TokenNo", ""));
                    if (prefs.getPreference(getActivity(), "IsGroupProperty", "").equals("true")) {
                        requestJson.put("groupId", prefs.getPreference(getActivity(), "GroupPropID", ""));
                    }
                    if (!prefs.getPreference(getActivity(), "UserID", "").equals("")) {
                        requestJson.put("userId", prefs.getPreference(getActivity(), "UserID", ""));
                    }
                    // Filter fields are sent only while a search is active; otherwise the server
                    // returns the unfiltered list.
                    if (!filterType.equals("")) {
                        requestJson.put("checkbuttonclick", "btnsearch");
                        requestJson.put("searchBy", searchBy);
                        requestJson.put("fromDate", fromDate);
                        requestJson.put("toDate", toDate);
                        requestJson.put("guestName", guestName);
                        requestJson.put("bookingsId", bookingNo);
                        requestJson.put("source", source);
                        requestJson.put("promocode", promoCode);
                        requestJson.put("status", bookingStatus.equals("") ? "" : bookingStatus);
                        // The key name depends on the value: an empty list is sent as "roomTypes"
                        // with "", and a non-empty list is sent as "roomtypes" with its value.
                        requestJson.put(roomList.equals("") ? "roomTypes" : "roomtypes", roomList.equals("") ? "" : roomList);
                    }
                    requestJson.put("deviceType", "ANDROID");
                    requestJson.put("action", "bookinglist");
                    // Request and response stay local to this load, so an overlapping load cannot
                    // swap them before the UI thread reads them.
                    final String responseText = prefs.postRequest(requestJson.toString());
                    if (responseText.equals("")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    prefs.showDialog(getActivity(), getResources().getString(R.string.serverError), "Oops...");
                                } catch (Exception e) {
                                    Log.e("MisalinMaxError", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        final JSONObject responseJson = new JSONObject(responseText);
                        if (responseJson.getString("status").equals("false")) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A message alert is shown only when handleSessionError
                                        // returns false and the list is still empty, so failures
                                        // on later pages are silent while rows are shown.
                                        if (!(prefs.handleSessionError(responseJson.getString("message"), getActivity()) || adapter.reservations.size() >= 1)) {
                                            prefs.showDialog(getActivity(), responseJson.getString("message"), "Oops...");
                                            // For this message, the search is marked hidden in
                                            // preferences and the dashboard search button is
                                            // dimmed.
                                            if (responseJson.getString("message").contains("not authorized to access")) {
                                                prefs.setPreference(getActivity(), "isHideSearch", "true");
                                                ((DashBoard) getActivity()).searchButton.setAlpha(0.3f);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e("MisalinMaxError", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else if (responseJson.getJSONObject("data").getString("pageNo").equals("1") && responseJson.getJSONObject("data").getJSONArray("bookings").length() == 0) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (clears == listClears)
                                            noRecordLabel.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        Log.e("MisalinMaxError", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A load started before the list was last cleared adds
                                        // nothing; otherwise currentPage advances with the rows,
                                        // so the next scroll asks for the following page.
                                        if (clears != listClears)
                                            return;
                                        currentPage++;
                                        bookingsArray = responseJson.getJSONObject("data").getJSONArray("bookings");
                                        for (int i = 0; i < bookingsArray.length(); i++) {
                                            adapter.reservations.add(bookingsArray.getString(i));
                                        }
                                        adapter.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        Log.e("MisalinMaxError", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Log.e("MisalinMaxError", e.getMessage());
                    e.printStackTrace();
                } finally {
                    // The activity kept above, as getActivity() is null once the user has left
                    // the screen.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Both indicators are reset for every page. For pages after the
                                // first, the dialog was never shown and dismiss has nothing to
                                // close.
                                progressBar.setVisibility(View.GONE);
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                Log.e("MisalinMaxError", e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so its root layout parameters are not taken
        // from the container.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.reservation, null);
        reservationList = (RecyclerView) rootView.findViewById(R.id.viewReservation);
        noRecordLabel = (TextView) rootView.findViewById(R.id.lblRsrvNoRecord);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressReservation);
        try {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            reservationList.setLayoutManager(layoutManager);
            adapter = new ReservationAdapter(getActivity());
            reservationList.setAdapter(adapter);
            prefs = new WebServiceHelper();
            // Handover keys left over from an earlier session are cleared so the first onResume
            // does not act on them.
            prefs.setPreference(getActivity(), "entryRow", "");
            prefs.setPreference(getActivity(), "BkId", "");
            prefs.setPreference(getActivity(), "isBkUpdated", "");
            progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);
            scrollListener = new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // The listener's page argument is ignored; the fragment's own currentPage
                    // decides which page is requested.
                    loadPage(currentPage);
                }
            };
            reservationList.addOnScrollListener(scrollListener);
            // Loads the first page as soon as the view is built, before any filter is applied.
            loadPage(currentPage);
            FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(getActivity(), "", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            Log.e("MisalinMaxError", e.getMessage());
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        // Cleared on every resume, whatever the other flags hold.
        prefs.setPreference(getActivity(), "isUpdated", "");
        // Apply search filters stored by the search screen, then clear them.
        if (!prefs.getPreference(getActivity(), "srcFilterType", "").equals("")) {
            filterType = prefs.getPreference(getActivity(), "srcFilterType", "");
            fromDate = prefs.getPreference(getActivity(), "srcFromDate", "");
            toDate = prefs.getPreference(getActivity(), "srcToDate", "");
            source = prefs.getPreference(getActivity(), "srcSource", "");
            bookingNo = prefs.getPreference(getActivity(), "srcBookingNo", "");
            guestName = prefs.getPreference(getActivity(), "srcGuestName", "");
            bookingStatus = prefs.getPreference(getActivity(), "srcBookSts", "");
            promoCode = prefs.getPreference(getActivity(), "srcPromoCode", "");
            searchBy = prefs.getPreference(getActivity(), "srcSearchBy", "");
            roomList = prefs.getPreference(getActivity(), "srcRoomList", "");
            prefs.setPreference(getActivity(), "srcFilterType", "");
            prefs.setPreference(getActivity(), "srcFromDate", "");
            prefs.setPreference(getActivity(), "srcToDate", "");
            prefs.setPreference(getActivity(), "srcSource", "");
            prefs.setPreference(getActivity(), "srcBookingNo", "");
            prefs.setPreference(getActivity(), "srcGuestName", "");
            prefs.setPreference(getActivity(), "srcBookSts", "");
            prefs.setPreference(getActivity(), "srcPromoCode", "");
            prefs.setPreference(getActivity(), "srcSearchBy", "");
            prefs.setPreference(getActivity(), "srcRoomList", "");
            // Paging restarts and the rows are cleared before the load, so filtered results never
            // mix with earlier pages.
            currentPage = 1;
            listClears++;
            adapter.reservations.clear();
            adapter.notifyDataSetChanged();
            loadPage(currentPage);
        }
        // Checked after the filter block. If both flags are set, the filter load runs and then
        // this reset clears the list and loads the unfiltered list; the filter load's rows are
        // dropped.
        if (!prefs.getPreference(getActivity(), "srcReset", "").equals("")) {
            prefs.setPreference(getActivity(), "srcReset", "");
            filterType = "";
            fromDate = "";
            toDate = "";
            source = "";
            bookingNo = "";
            guestName = "";
            bookingStatus = "";
            promoCode = "";
            searchBy = "";
            roomList = "";
            currentPage = 1;
            listClears++;
            adapter.reservations.clear();
            adapter.notifyDataSetChanged();
            loadPage(currentPage);
        }
        // Set elsewhere after a booking is edited. The row index and id it needs are read from
        // "entryRow" and "BkId".
        if (!prefs.getPreference(getActivity(), "isBkUpdated", "").equals("")) {
            prefs.setPreference(getActivity(), "isBkUpdated", "");
            refreshEditedBooking();
        }
        // Called after the preference handling, so the loads above start before the base class
        // resumes.
        super.onResume();
    }
}
