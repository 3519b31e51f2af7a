/*
 * Main screen activity that hosts a navigation drawer with two lists: a menu of sections and, for
 * group accounts, a list of properties read from a JSON array stored in preferences. Choosing a
 * menu title goes through selectMenu, which either swaps the fragment in the central frame, opens
 * the PIN screen, or switches to password change. Choosing a property stores its id, name and date
 * in preferences and re-runs selectMenu, so the current section reloads for that property.
 * Reservation search filters live in fields, are sent to the search screen and come back through
 * onActivityResult under code 404, where they are also written to preferences. Logout posts a JSON
 * request on a background thread, clears the default preferences on any non-empty reply and
 * returns to the login screen. onPause and onResume share a home-click preference that sends the
 * user back through PIN entry.
 */
package com.misalin.staahmax;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashBoard extends android.support.v4.app.FragmentActivity
{
	DrawerLayout drawer;
	ListView menuList,propList;
    AppClass app;
    Button menuButton;
    public ImageButton searchButton,refreshButton,switchButton;
    View logoutView;
    /**
     * propNames, propIds and propDates are parallel arrays filled by loadProperties and indexed by
     * list position; menuTitles holds the labels shown in menuList in the same order that click
     * positions use.
     */
    String[] menuTitles,propNames,propDates;
    String[] propIds;
    /**
     * selectedMenu is the title that refresh and a property click re-run; activeMenu is the title
     * restored after the PIN screen returns. The two differ only for Change Password, where
     * selectedMenu is emptied.
     */
    String selectedMenu,activeMenu;
    /**
     * True while the drawer shows the menu list, false while it shows the property list; the
     * switch button and onDrawerClosed branch on it.
     */
    Boolean menuOpen = true;
    MenuAdapter menuAdapter,propAdapter;
    WebServiceHelper utils;
	TextView titleLabel,groupPropNameLabel,propNameLabel,userNameLabel,versionLabel,logoutLabel;
	/**
	 * Current property, read from preferences in updateHeaderLabels and replaced on each property
	 * click; propId picks the row to check when the property list opens.
	 */
	String propName, propId;
	android.support.v4.app.FragmentTransaction fragmentTransaction;
	android.support.v4.app.FragmentManager fragmentManager;
	RelativeLayout menuDrawer,menuContainer;

    //Reservation search param
    String filterType,fromDate,toDate,source, bookingNo, bookSts, promoCode, searchBy, guestName, roomList;

	/**
	 * Registered at the end of onCreate and unregistered before each finish call in this class.
	 */
	HomeKeyWatcher homeKeyWatcher = new HomeKeyWatcher(this);
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
  	      	super.onCreate(savedInstanceState);
  	    	// Must run before setContentView, because window features cannot be requested once
  	    	// content has been added.
  	    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
  	    	
  	    	// Lock phones to portrait
			if (!getResources().getBoolean(R.bool.isTablet))
			{ setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
  	    			  	    	  		      	
	    	// Setting the layout
	  	    setContentView(R.layout.dash_board);

	  	    menuDrawer = (RelativeLayout)findViewById(R.id.relLayoutDashBoardMenu);
	  	  menuContainer = (RelativeLayout)findViewById(R.id.relativeMenu);
			drawer = (DrawerLayout) findViewById(R.id.drawerDashBoard);
			menuList = (ListView) findViewById(R.id.lstViewDashBoard);
			propList = (ListView) findViewById(R.id.lstViewDashBoardProp);
			logoutView = (View)findViewById(R.id.viewLblLogOut);
			logoutLabel = (TextView)findViewById(R.id.lblLogOut);
			menuButton = (Button)findViewById(R.id.btnDashBoardMenu);
			searchButton = (ImageButton)findViewById(R.id.btnDashBoardSearch);
			refreshButton = (ImageButton)findViewById(R.id.btnDashBoardRefresh);
			switchButton = (ImageButton)findViewById(R.id.btnDashBoardSwitch);
			titleLabel = (TextView)findViewById(R.id.lblDashBoardTitleBar);
			groupPropNameLabel = (TextView)findViewById(R.id.lblDashBoardGrpPropName);
			propNameLabel = (TextView)findViewById(R.id.lblDashBoardPropName);
			userNameLabel = (TextView)findViewById(R.id.lblDashBoardUserName);
			versionLabel = (TextView)findViewById(R.id.lblDashBoardVersionName);
			
			utils = new WebServiceHelper();
			// The cast works because the application object is an AppClass; its selection fields
			// are reset by selectMenu and clearPropSelection.
			app = (AppClass)DashBoard.this.getApplicationContext();
			
			// Version Name
			versionLabel.setText("Version "+ utils.getVersionName(getApplicationContext()));
					
			// Loading menu names into list view
			if(utils.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true"))
			{
				// Group accounts get four entries and no Change Password item; other accounts get
				// five. selectMenu compares titles against fixed English strings, so these
				// resource strings must resolve to exactly those texts for a click to open
				// anything.
				menuTitles = new String[]{getResources().getString(R.string.manageRooms) ,
	      			  getResources().getString(R.string.stayView),
	      			  getResources().getString(R.string.reservation),
	      			  getResources().getString(R.string.changePin)};
			} 
			else
			{
				menuTitles = new String[]{getResources().getString(R.string.manageRooms) ,
	      			  getResources().getString(R.string.stayView),
	      			  getResources().getString(R.string.reservation),
	      			  getResources().getString(R.string.changePin),
	      			  getResources().getString(R.string.changePassword)};
			}
			
			// selectedItem starts as the first title, so Manage Rooms is drawn white on first
			// layout.
			menuAdapter = new MenuAdapter(menuTitles);
							
			menuList.setAdapter(menuAdapter);
			
			// Must run before the propNames.length check below, since it fills the three parallel
			// arrays.
			loadProperties();
			
			// Also sets propName and propId from preferences; the switch button later uses propId
			// to highlight a row.
			updateHeaderLabels();

	  	    // Setting the default window for menu list item
  	    	menuList.setItemChecked(0, true);
  	    	
  		    // Loading the page with different Fragments	  	    
  		    fragmentManager = this.getSupportFragmentManager();
  		    
  		    // Open Change Password when the password has expired
  		    Intent getCls = getIntent();
			try
			{ 
				if(getCls.getExtras() != null)
				{
					String isExpire = getCls.getStringExtra("password_expire");
					
					// Extras without "password_expire", or with another value, open the first
					// menu as a launch without extras does.
					if("password".equals(isExpire))
					{
						// The menu panel is hidden, its button disabled and the drawer locked
						// closed, so no other section can be reached from this screen.
						selectMenu("Change Password");
						menuContainer.setVisibility(View.GONE);
						menuButton.setEnabled(false);
						drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					}
					else
					{ selectMenu(menuTitles[0]);
					}
				}
				else
				{
					// Reached when the launch intent carries no extras at all.
					selectMenu(menuTitles[0]);
				}
			}
			catch(Exception e)
	  		{ e.printStackTrace();
	  		}
			
			// Loading the property names into list view
	  	    if(propNames.length != 0)
		  	{
				// Built only when at least one property was loaded.
				propAdapter = new MenuAdapter(propNames);
				
				// Property clicks store SinglePropName in the same name(id) form that
				// loadProperties builds, so this label text matches exactly one row and that row
				// is drawn white.
				propAdapter.selectedItem = propNameLabel.getText().toString();
				
				propList.setAdapter(propAdapter);
				
				// Checks row 0 whatever the stored property is; the switch button re-checks the
				// row matching propId each time the list opens.
				propList.setItemChecked(0, true);
		  	}
	  	    
	    	// Menu button onclick listening
	    	menuButton.setOnClickListener(new OnClickListener()
	          { 
	    		@Override
				public void onClick(View v) 
				{ drawer.openDrawer(menuDrawer);
				} 
	  		});
	    	
	    	// Search button onclick listening
	    	searchButton.setOnClickListener(new OnClickListener()
	          { 
	    		@Override
				public void onClick(View v) 
				{
	    			// Search stays closed while isHideSearch is set
					if(!utils.getPreference(getApplicationContext(), "isHideSearch", "").equals(""))
					{ return;
					}
	    			
					// A two-second fade in from fully transparent serves as the press feedback.
					AlphaAnimation buttonClick = new AlphaAnimation(0F, 1F);
					buttonClick.setInterpolator(new DecelerateInterpolator());
					buttonClick.setDuration(2000);
					v.startAnimation(buttonClick);
	    			
				    // The current filters are passed so the search screen opens with them, and its
				    // answer arrives in onActivityResult under request code 404. The booking
				    // number goes out as paramBookNo but is read back as bookingNo.
				    Intent i = new Intent(getApplicationContext(), ReservationSearch.class);
	    			i.putExtra("filterType", filterType);
	    			i.putExtra("fromDate", fromDate);
	    			i.putExtra("toDate", toDate);
	    			i.putExtra("source", source);
	    			i.putExtra("paramBookNo", bookingNo);
	    			i.putExtra("guestName", guestName);
	    			i.putExtra("bookSts", bookSts);
	    			i.putExtra("promoCode", promoCode);
	    			i.putExtra("searchBy", searchBy);
	    			i.putExtra("roomList", roomList);
	    			startActivityForResult(i, 404);
	    			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				} 
	  		});
	    	
	    	// Refresh button onclick listening
	    	refreshButton.setOnClickListener(new OnClickListener()
	          { 
	    		@Override
				public void onClick(View v)
				{
	    	    	// selectedMenu is empty after Change Password, so refresh is ignored there.
	    	    	if(selectedMenu.equals(""))
	    	    	{ return;
	    	    	}
	    	    			    	    	
	    	    	RotateAnimation rotate = new RotateAnimation(0, 360,
							RotateAnimation.RELATIVE_TO_SELF, 0.5f, 
							RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				    rotate.setDuration(500);
				    rotate.setInterpolator(new LinearInterpolator());
				    refreshButton.startAnimation(rotate); 
				    
        			// Filters are cleared before reloading, so the reloaded section starts
        			// unfiltered and the search icon returns to its default image.
        			clearSearchFilters();
        			
	    	    	selectMenu(selectedMenu);
				} 
	  		});
	    	
	    	// Prop switch button onclick listening
	    	switchButton.setOnClickListener(new OnClickListener()
	          { 
	    		@Override
				public void onClick(View v)
				{
	    			// Toggles the drawer content between the menu and property lists; the else
	    			// branch reverses this through showMenuList.
	    			if(menuOpen)
	    			{ switchButton.setImageDrawable(null);
	    			  switchButton.setBackgroundResource(R.mipmap.propclose);
	    			  
	    			  menuOpen = false;
	    			  
			    	  menuList.setVisibility(View.GONE);
			    	  menuList.startAnimation(
			    		AnimationUtils.loadAnimation(getApplicationContext(),
			    		R.anim.slide_out_left));
			    		
			    	  logoutView.startAnimation(
			    		AnimationUtils.loadAnimation(getApplicationContext(),
					    R.anim.slide_out_left));
	    				
			    	  logoutLabel.startAnimation(
			    		AnimationUtils.loadAnimation(getApplicationContext(),
			    		R.anim.slide_out_left));
			    		
			    	  propList.setVisibility(View.VISIBLE);
			    	  propList.startAnimation(
			    		AnimationUtils.loadAnimation(getApplicationContext(),
			    		R.anim.slide_in_right));
	    				
					  logoutView.setVisibility(View.GONE);
			    	  logoutLabel.setVisibility(View.GONE);
			    		
			    	  // Rebuilds propNames, propIds and propDates from preferences; the loop below
			    	  // then checks the row whose id equals propId.
			    	  loadProperties();
			    	  
					// Setting the highlighted property in property list 
					  for(int i=0;i< propIds.length;i++)
				  	  {
						// Ids are compared, not names; when nothing matches, no row is checked.
						if(propIds[i].equals(propId))
						{ propList.setItemChecked(i, true);
				  		  break;
						}
				  	  }
	    			}
	    			else
			    	{ showMenuList();
			    	  logoutView.setVisibility(View.VISIBLE);
			    	  logoutLabel.setVisibility(View.VISIBLE);
	    			}
				} 
	  		});
	    	
	    	// Menu List item onclick listening	
	    	menuList.setOnItemClickListener(new OnItemClickListener() 
	    	{
	    		@Override        		
	    		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	  	    	{
			  	   	try
			  	   	{
	                  drawer.closeDrawers();
	                  
	    	    	  // position indexes menuTitles directly, so the list order and the array
	    	    	  // order must stay the same.
	    	    	  selectMenu(menuTitles[position]);
	    	    	   	    	    	  
	    	    	  for(int i=0;i<parent.getChildCount();i++)
	    	    	  { 
	    	    		// getChildAt counts only the rows currently laid out, so child i shows the
	    	    		// row at getFirstVisiblePosition() + i.
	    	    		TextView itemView = (TextView)((LinearLayout)parent.getChildAt(i)).getChildAt(0);
	    	    		// Example: with rows 2 to 5 on screen, child 1 shows row 3, so clicking
	    	    		// position 3 turns child 1 white and the other children black.
	    	    		if(position == parent.getFirstVisiblePosition() + i)
	    	    		{ itemView.setTextColor(Color.WHITE);
	    	    		}
	    	    		else
			  		  	{ itemView.setTextColor(Color.BLACK);
			  		  	} 
	    	    	  }
			  	  	} 
			  	  	catch(Exception e)
			  	  	{ Log.e("MisalinMaxError",e.getMessage());
			  	  	  e.printStackTrace();
			  	  	} 
	            }
    	    }); 
	    	
	    	// Property List item onclick listening	
	    	propList.setOnItemClickListener(new OnItemClickListener() 
	    	{
	    		@Override        		
	    		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	  	    	{
	    			drawer.closeDrawers();
	    			
		    		// The menu list is restored first, so the drawer shows the menu the next time
		    		// it opens.
		    		showMenuList();
				  					
					// Storing the SinglePropID & PropertyName in shared preference
					utils.setPreference(getApplicationContext(), "PropertyDate", propDates[position]);						
					// The assignment inside the call also updates the field, so propName and
					// propId follow the stored values.
					utils.setPreference(getApplicationContext(), "SinglePropName", propName = propNames[position]);						
					utils.setPreference(getApplicationContext(), "SinglePropID", propId = propIds[position]);
					
					propNameLabel.setText(propNames[position]);
					
					// Clears the room and stay-view selections held in AppClass before the section
					// reloads for the new property.
					clearPropSelection();
										
	    	    	// With selectedMenu empty (after Change Password) selectMenu matches no
	    	    	// title and nothing reloads.
	    	    	selectMenu(selectedMenu);
	    	    	
	    	    	// Set before notifyDataSetChanged so redrawn rows colour the chosen property
	    	    	// white; the loop below recolours the rows already on screen at once.
	    	    	propAdapter.selectedItem = propNames[position];
	    	    	
	    	    	propAdapter.notifyDataSetChanged();  
	    	    	
	    	    	// Only the rows on screen are children of the list; child i shows the row at
	    	    	// getFirstVisiblePosition() + i.
	    	    	for(int i=0;i<parent.getChildCount();i++)
	    	    	{ 
	    	    		// Each row is expected to be a LinearLayout whose first child is the title
	    	    		// TextView; any other row layout would throw ClassCastException here.
	    	    		TextView itemView = (TextView)((LinearLayout)parent.getChildAt(i)).getChildAt(0);
	    	    		if(position == parent.getFirstVisiblePosition() + i)
	    	    		{ itemView.setTextColor(Color.WHITE);
	    	    		}
	    	    		else
			  		  	{ itemView.setTextColor(Color.BLACK);
			  		  	} 
	    	    	}
	    	    	
	            }
    	    }); 
	    	    	    	
	    	// The toggle is used only as a drawer listener, with null passed for the toolbar; its
	    	// onDrawerClosed override returns the drawer to the menu list.
	    	android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawer, null, R.string.drawerOpen, R.string.drawerClose)
	    	{
			@Override
			public void onDrawerOpened(View view)
			{ super.onDrawerOpened(view);
			}
			
			/** Brings the menu list back when the property list was left showing. */
			@Override
			public void onDrawerClosed(View view)
			{ super.onDrawerClosed(view);
				if(!menuOpen)
	    		{ 
	    			showMenuList();
	    		}
			}};
			
			drawer.setDrawerListener(toggle);
			
			// The anonymous listener overrides nothing, so this class adds no behaviour of its own
			// when home is pressed.
			homeKeyWatcher.setListener(new OnHomePressedListener() {});
		
			homeKeyWatcher.register();
						
			logoutLabel.setOnClickListener(new OnClickListener() 
			{
				@Override
	            public void onClick(final View v) 
	            { 
		          try
		          {
		        	  // Two popups are stacked: a full-screen background layer first, then the
		        	  // confirmation card centred above it.
		        	  LayoutInflater inflater = (LayoutInflater) DashBoard.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 			  View layout = inflater.inflate(R.layout.popup_background,null);
		 			  final PopupWindow popup = new PopupWindow(layout,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		 			  popup.setOutsideTouchable(true);
		 			  popup.showAtLocation(v.getRootView(), Gravity.CENTER, 0, 0);
		 			  popup.setOnDismissListener(
               	    	new PopupWindow.OnDismissListener()
               	    	{
                            @Override
                            public void onDismiss()
                            { popup.dismiss();	                    	    
                        }});
               	    
		            LayoutInflater confirmInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
               	    View confirmLayout = confirmInflater.inflate(R.layout.alert_confirmation, null);      	    
               	    
               	    TextView title = (TextView)confirmLayout.findViewById(R.id.alertConfLblTitle);
               	    TextView desc = (TextView)confirmLayout.findViewById(R.id.alertConfLblDesc);
               	    Button yes = (Button)confirmLayout.findViewById(R.id.alertConfBtnLeft);
               	    Button no = (Button)confirmLayout.findViewById(R.id.alertConfBtnRight);
               	        	    
               	    yes.setText("Yes");
               	    no.setText("No");
               	    
               	    yes.setTextColor(Color.RED);
               	    no.setTextColor(getResources().getColor(R.color.themeColor));  
               	    
               	    title.setText(getResources().getString(R.string.logout));
               	        	    
	        	    // The bold span covers indices 0 to 5, because the end index 6 is exclusive.
	        	    // In "Note : " that is the text "Note :" without the trailing space.
	        	    SpannableString spanString = new SpannableString("Note : "+getResources().getString(R.string.logoutDesc));
	         	    spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, 0);
	         	    
		         	desc.setText(spanString);
               	    
               	    final PopupWindow confirmPopup = new PopupWindow(confirmLayout,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
               	    confirmPopup.setOutsideTouchable(true);	                    	    
               	    // A background drawable lets a touch outside the card dismiss it; the listener
               	    // below then also dismisses the background layer.
               	    confirmPopup.setBackgroundDrawable(new BitmapDrawable());
               	    confirmPopup.showAtLocation(v.getRootView(), Gravity.CENTER, 0, 0);
               	    // Dismissing the card by any path also closes the full-screen layer, so the
               	    // layer never stays on screen without the card.
               	    confirmPopup.setOnDismissListener(
               	    	new PopupWindow.OnDismissListener()
               	    	{
                            @Override
                            public void onDismiss()
                            { confirmPopup.dismiss();
                              popup.dismiss();	                    	    
                        }});	                    	    
	                    	    
	                    yes.setOnClickListener(new View.OnClickListener()
                    	{	    
          	      		  	@Override
          	      		  	public void onClick(View vi) 
          	      		  	{
          	      		  		
          	      		  		AlphaAnimation buttonClick = new AlphaAnimation(0F, 1F);
          	      		  		buttonClick.setInterpolator(new DecelerateInterpolator());
          	      		  		buttonClick.setDuration(3000);
          	      	    		vi.startAnimation(buttonClick);
          	      	    		
			          			// Both popups close before logout starts, so its progress dialog
			          			// appears over the dashboard itself.
			          			confirmPopup.dismiss();
			          			popup.dismiss();
			          					          			
			          			logout();
			          								  
          	                }});
                        
	                    no.setOnClickListener(new View.OnClickListener()
	                    { 
    	      		  	  @Override
    	      		  	  public void onClick(View vi) 
    	      		  	  {
    	      		  		AlphaAnimation buttonClick = new AlphaAnimation(0F, 1F);
      	      		  		buttonClick.setInterpolator(new DecelerateInterpolator());
      	      		  		buttonClick.setDuration(3000);
      	      	    		vi.startAnimation(buttonClick);
      	      	    		
          	      		  	confirmPopup.dismiss();	
			          		popup.dismiss();
			          									  
	                    }});
	                
		          }
		          catch(Exception e)
		          { Log.e("MisalinMaxError",e.getMessage());
		            e.printStackTrace();
		          }
	         }});
    }
	
	// Set the menu title label and select the menu items in menu list
	private void selectMenu(String menuTitle)
	{
		// Displaying refresh button when the proper menu is selected
    	refreshButton.setVisibility(View.VISIBLE);
		    	
    	// The search button is shown only for Reservations; every other title also gets 40 pixels
    	// of left padding on the title label.
    	if(menuTitle.equals("Reservations"))
    	{ searchButton.setVisibility(View.VISIBLE);
    	  titleLabel.setPadding(0, 0, 0, 0);
    	}
    	else
    	{ searchButton.setVisibility(View.INVISIBLE);		
		  titleLabel.setPadding(40, 0, 0, 0);
    	}
				
		// Titles map to fixed indices 0 to 4. An unknown or empty title keeps -1 and the second
		// switch does nothing, but the refresh and search buttons above have already been updated.
		// For example, an empty selectedMenu shows refresh and hides search.
		int index = -1; 
		switch (menuTitle)
		{
			case "Manage Rooms": 
				index = 0;
				break;
			case "Stay View":
				index = 1;
				break;
			case "Reservations":
				index = 2;
				break;
			case "Change PIN":
				index = 3;
				break;
			case "Change Password":
				index = 4;
				break;
		}
		
	 	switch (index)
	 	{
			// Resets the shared room selections before a new RoomAvailabilityFragment replaces
			// whatever fragment is in frameDashBoard.
			case 0: app.roomsSelection = "";
	    	    	app.roomsSubSelection = ""; 	    	    			
		    		// Both titles are set, so refresh and the return from the PIN screen both
		    		// reopen this section.
		    		selectedMenu = activeMenu = "Manage Rooms";
    	    		titleLabel.setText(getResources().getString(R.string.manageRooms));	  
    	    		
		    		fragmentTransaction = this.fragmentManager.beginTransaction();
	    	    	fragmentTransaction.replace(R.id.frameDashBoard, new RoomAvailabilityFragment());
	    	    	fragmentTransaction.commit();
	    	    		    	    	
	    	    	break;
			case 1: app.stayViewSelection = "";
	    	   		app.stayViewSubSelection = "";
	    	    				    	    			
	    	   		selectedMenu = activeMenu = "Stay View";
	    		
		   			titleLabel.setText(getResources().getString(R.string.stayView));
		    		
	    	    	fragmentTransaction = this.fragmentManager.beginTransaction();
	    	    	fragmentTransaction.replace(R.id.frameDashBoard, new StayViewFragment());
	    	    	fragmentTransaction.commit();
	    	    	
	    	    	break;
			// Clears the AppClass selections and the search filters, and empties isHideSearch so
			// the search button responds again.
			case 2: clearPropSelection();
			
	    	    	clearSearchFilters();
	    	    	
	    	    	searchButton.setAlpha(1F);
	    	    	utils.setPreference(getApplicationContext(), "isHideSearch", "");
	   		    		
	   		    	selectedMenu = activeMenu = "Reservations";
	    			titleLabel.setText(getResources().getString(R.string.reservation));
	    		    			    		
	    	    	fragmentTransaction = this.fragmentManager.beginTransaction();
	    	    	fragmentTransaction.replace(R.id.frameDashBoard, new ReservationFragment());
	    	    	fragmentTransaction.commit();
	    	    	
	    	    	break;
	    	// Change PIN opens a separate activity instead of a fragment and leaves selectedMenu
	    	// and activeMenu unchanged, so the code-200 branch of onActivityResult can
	    	// re-highlight the previous section.
	    	case 3:	clearPropSelection();

					// The flag is written before the PIN screen starts, so that screen can read it
					// when it opens.
					utils.setPreference(getApplicationContext(), "callChngPin", "true");
				
	    	    	Intent iPwd = new Intent(getApplicationContext(), LoginFourDigit.class);
	    	    	startActivityForResult(iPwd, 200);
	    	    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	    	    	
	    	    	break;
	    	case 4:	clearPropSelection();
		    
	    			// Hide the refresh button for change password
	    			refreshButton.setVisibility(View.INVISIBLE);
		    		
	    			// Emptying selectedMenu makes refresh return early, while activeMenu still
	    			// records this section for the code-200 path in onActivityResult.
	    			selectedMenu = "";
	    			activeMenu = "Change Password";
				    titleLabel.setText(getResources().getString(R.string.changePassword));
			    	
			    	fragmentTransaction = this.fragmentManager.beginTransaction();
			    	fragmentTransaction.replace(R.id.frameDashBoard, new ChangePasswordFragment());
			    	fragmentTransaction.commit();
			    	
			    	break;
	 	};
	}
	
	/**
	 * Reverses the switch button's first branch. It restores the switch icon, marks the menu as
	 * showing, slides the property list out to the right, and slides the menu list and logout row
	 * in from the left.
	 */
	private void showMenuList()	
	{
		switchButton.setImageDrawable(null);
	    switchButton.setBackgroundResource(R.mipmap.propswitch);
	    	
		menuOpen = true;
		
		propList.setVisibility(View.GONE);
		propList.startAnimation(
		AnimationUtils.loadAnimation(getApplicationContext(),
		R.anim.slide_out_right));
		
		menuList.setVisibility(View.VISIBLE);
		menuList.startAnimation(
		AnimationUtils.loadAnimation(getApplicationContext(),
		R.anim.slide_in_left));
			
		logoutView.setVisibility(View.VISIBLE);
		logoutView.startAnimation(
		AnimationUtils.loadAnimation(getApplicationContext(),
		R.anim.slide_in_left));
			
		logoutLabel.setVisibility(View.VISIBLE);
		logoutLabel.startAnimation(
		AnimationUtils.loadAnimation(getApplicationContext(),
		R.anim.slide_in_left));
	}
	
	// On ActivityResult Function
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode==404)
		{
			// New filters replace the old ones: the fields are cleared first and then each extra
			// is read. An extra missing from the result comes back as null rather than empty.
			if (resultCode == RESULT_OK)
		    {
  				clearSearchFilters();
	
	    		filterType = data.getStringExtra("filterType");
	    		fromDate = data.getStringExtra("fromDate");
	    		toDate = data.getStringExtra("toDate");
	    		source = data.getStringExtra("source");
	    		bookingNo = data.getStringExtra("bookingNo");
	    		guestName = data.getStringExtra("guestName");
	    		bookSts = data.getStringExtra("bookSts");
	    		promoCode = data.getStringExtra("promoCode");
	    		searchBy = data.getStringExtra("searchBy");
	    		roomList = data.getStringExtra("roomList");
	    		
	    		// Storing the filter options in shared preference
	    		utils.setPreference(getApplicationContext(), "srcFilterType", filterType);
				utils.setPreference(getApplicationContext(), "srcFromDate", fromDate);
				utils.setPreference(getApplicationContext(), "srcToDate", toDate);
				utils.setPreference(getApplicationContext(), "srcSource", source);
				utils.setPreference(getApplicationContext(), "srcBookingNo", bookingNo);
				utils.setPreference(getApplicationContext(), "srcGuestName", guestName);
				utils.setPreference(getApplicationContext(), "srcBookSts", bookSts);
				utils.setPreference(getApplicationContext(), "srcPromoCode", promoCode);
				utils.setPreference(getApplicationContext(), "srcSearchBy", searchBy);
				utils.setPreference(getApplicationContext(), "srcRoomList", roomList);
		    		    
				// The active icon marks that a filter is in force; clearSearchFilters puts the
				// default icon back.
				searchButton.setImageResource(R.mipmap.search_active);
		    }
			
			// Child Page back button clicked
			if (resultCode == RESULT_CANCELED) 
			{
				if(utils.getPreference(getApplicationContext(), "isReset","")!= null)
				{
					// isReset is consumed here: it is emptied and srcReset is set to true, so the
					// reset is acted on once.
					if(utils.getPreference(getApplicationContext(), "isReset","").equals("true"))
					{
						utils.setPreference(getApplicationContext(), "isReset", "");
						utils.setPreference(getApplicationContext(), "srcReset","true");
						
						clearSearchFilters();
					}	
				}
			}
		}
		else if(requestCode == 200)
		{
			// Code 200 is the return from the PIN screen opened by Change PIN. Refresh is shown
			// again and the menu highlight moves back to activeMenu, because Change PIN never
			// becomes the active section.
			refreshButton.setVisibility(View.VISIBLE);

			switch (activeMenu)
			{
				case "Manage Rooms": 
					menuList.setItemChecked(0, true);
					menuAdapter.selectedItem = "Manage Rooms";
					break;
				case "Stay View":
					menuList.setItemChecked(1, true);
					menuAdapter.selectedItem = "Stay View";
					break;
				case "Reservations":
					menuList.setItemChecked(2, true);
					menuAdapter.selectedItem = "Reservations";
					searchButton.setVisibility(View.VISIBLE);
					titleLabel.setPadding(0, 0, 0, 0);
					break;
				case "Change Password":	
					refreshButton.setVisibility(View.INVISIBLE);

					// Position 4 exists only in the five-item menu built for non-group accounts.
					menuList.setItemChecked(4, true);
					menuAdapter.selectedItem = "Change Password";
					break;
				// Any other activeMenu value falls back to the first row.
				default:
					menuList.setItemChecked(0, true);
					menuAdapter.selectedItem = "Manage Rooms";
					break;
			};
			
			// Redraws the rows so the adapter's selectedItem colouring matches the checked row.
			menuAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed()
	{
		try
		{ 
			// The watcher is unregistered before finishing, as on every other finish path in this
			// class.
			homeKeyWatcher.unregister();
			app.currentScreen = "";
			finish();
		}
		catch (Exception e) 
		{ 
		    e.printStackTrace(); 
		    Log.e("MisalinMaxError",e.getMessage());
		}
	}
	
	// Log out Function
	private void logout()
	{
		// The dialog cannot be cancelled, so the user cannot act while the request runs; the
		// finally block on the worker thread dismisses it.
		final ProgressDialog loading = new ProgressDialog(DashBoard.this);
		  loading.setCancelable(false);												
		  loading.setIndeterminate(true);
		  loading.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		  loading.show();
		  // Calling setContentView after show replaces the default dialog body with the custom
		  // spinner layout, and the findViewById on the next line depends on that layout being in
		  // place.
		  loading.setContentView(R.layout.customprogress);
		  ProgressBar progressBar = (ProgressBar) loading.findViewById(R.id.progressBar1);
		  progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);	
				
        // The network call runs off the UI thread, and every UI change made from it goes through
        // runOnUiThread.
        new Thread(new Runnable()
        { public void run() 
          { 
        	  try
        	  { 
        		  JSONObject request = new JSONObject();
        		  // Token and property id are always sent, as empty strings if unset; groupId is
        		  // added only for group accounts and userId only when one is stored.
        		  request.put("token",utils.getPreference(getApplicationContext(), "TokenNo", ""));
        		  request.put("propertyId",utils.getPreference(getApplicationContext(), "SinglePropID", ""));
 		
        		  if(utils.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true"))
        		  { request.put("groupId",utils.getPreference(getApplicationContext(), "GroupPropID", ""));
        		  }
        		        		
        		  if(!utils.getPreference(getApplicationContext(), "UserID", "").equals(""))
        		  { request.put("userId",utils.getPreference(getApplicationContext(), "UserID", ""));
        		  }
        		        		
        		  request.put("deviceType","ANDROID");
        		  request.put("action","logout");
				
				String response = utils.postRequest(request.toString());
		 		// Any non-empty reply counts as success, and its content is not parsed.
		 		if(!response.equals(""))
		 		{
					// Clear all stored preferences
					SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(DashBoard.this.getApplicationContext()).edit();
						 
					// Every entry of the default shared preferences is removed before the switch
					// to the login screen.
					mEditor.clear();
					mEditor.apply();		 		
		 			
					runOnUiThread(new Runnable()
		 	        { public void run() 
		 	          { 
		 	            try
		 	            {   
		 	            	Intent i = new Intent(getApplicationContext(), Login.class);
		 	  				startActivity(i);
		 	  				((NotificationManager) DashBoard.this.getSystemService(NOTIFICATION_SERVICE)).cancelAll();
		 	  				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		 	  				homeKeyWatcher.unregister();
		 	  				finish();
		 	            }
		 	            catch (Exception e) 
		 	            { Log.e("MisalinMaxError",e.getMessage());
		 	              e.printStackTrace();
		 	            }}});
	 		    }
				else
		 		{ 
		 			// On an empty reply nothing is cleared; a server error dialog is shown and the
		 			// user stays on the dashboard.
		 			runOnUiThread(new Runnable()
		 	        { public void run() 
		 	          { 
		 	            try
		 	            { utils.showDialog(DashBoard.this, getResources().getString(R.string.serverError), "Oops...");
		 	            }
		 	            catch (Exception e) 
				        { Log.e("MisalinMaxError",e.getMessage());
		 	              e.printStackTrace();
				        }}});
		 		}
        	  	}
				catch(Exception e)
				{ Log.e("MisalinMaxError",e.getMessage());
				  e.printStackTrace();
				}
        	  	finally
				{ loading.dismiss();
				}
          	}}).start();
	}

	// Clear the reservation search option filter variables
	private void clearSearchFilters()
	{
		// The chained assignment sets all ten filter fields to empty strings rather than null, so
		// the search intent carries empty values.
		filterType = fromDate = toDate = source = bookingNo = guestName = bookSts = promoCode = searchBy = roomList = "";
		searchButton.setImageResource(R.mipmap.search_default);
	}
	
	// Load property names and IDs from shared preference
	private void loadProperties()
	{
		try
		{ 
			// PropertyList must be a JSON array of objects with id, name and propertyDate. A value
			// that is not such an array throws, the error is logged, and the arrays are left as
			// they were.
			JSONArray array = new JSONArray(utils.getPreference(getApplicationContext(), "PropertyList", ""));
			propNames = new String[array.length()];
			propIds = new String[array.length()];
			propDates = new String[array.length()];
					
			for(int i=0;i<array.length();i++)
			{
				propIds[i] = array.getJSONObject(i).getString("id");
				// Example: id 12 and name Sea View give the row text Sea View(12).
				propNames[i] = array.getJSONObject(i).getString("name")+"("+propIds[i]+")";
				propDates[i] = array.getJSONObject(i).getString("propertyDate");
			}
	  	}
		catch(Exception e)
		{ Log.e("MisalinMaxError",e.getMessage());
		  e.printStackTrace();
		}
	}

	// Set values for Group Property Name, Single Property Name and Username
	private void updateHeaderLabels()
	{
		// The switch button and group name are shown only for group accounts and are never hidden
		// again here.
		if(utils.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true"))
		{ 
			switchButton.setVisibility(View.VISIBLE);
			
			groupPropNameLabel.setVisibility(View.VISIBLE);
			groupPropNameLabel.setText(utils.getPreference(getApplicationContext(), "GroupPropName", ""));
		}
		
		propNameLabel.setText(utils.getPreference(getApplicationContext(), "SinglePropName", ""));
		propName = utils.getPreference(getApplicationContext(), "SinglePropName", "");
		propId = utils.getPreference(getApplicationContext(), "SinglePropID", "");
		
		// The user name is shown for every user type except admin.
		if (!utils.getPreference(getApplicationContext(), "UserType","").equals("admin"))
		{
			userNameLabel.setVisibility(View.VISIBLE);
			userNameLabel.setText(utils.getPreference(getApplicationContext(), "UserName", ""));
		}
	}

	// Clear the property selection stored in the application
	private void clearPropSelection()
	{
		app.stayViewSelection = "";
    	app.stayViewSubSelection = "";
    	app.roomsSelection = "";
    	app.roomsSubSelection = ""; 
	}
	
	// Menu ListView Adapter helper class
	private class MenuAdapter extends BaseAdapter
	{
		String[] items;
		/**
		 * The row whose text equals selectedItem is drawn white. Callers change it and then call
		 * notifyDataSetChanged to redraw.
		 */
		public String selectedItem;
		 
		MenuAdapter(String[] items)
		{ 
		  this.items = items;
		  // Reads items[0], so the array needs at least one entry; DashBoard builds the property
		  // adapter only when propNames is non-empty.
		  this.selectedItem = items[0];
		}
		
		@Override
		public int getCount()
		{ return items.length;
		}
	
		@Override
		public Object getItem(int position)
		{ return items[position];
		}
		
		/**
		 * Every row reports id 0; the click handlers rely on position instead.
		 */
		@Override
		public long getItemId(int position)
		{ return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{ 
		  MenuItemHolder holder;
		  View rowView;
		  
		  // A recycled row keeps its holder in the tag, so findViewById runs only once for each
		  // inflated row.
		  if (convertView == null) 
		  { holder = new MenuItemHolder();
			
			LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			rowView = inflater.inflate(R.layout.menu_list_item, parent, false);
			holder.titleView = (TextView) rowView.findViewById(R.id.title);
			rowView.setTag(holder);
		  } 
		  else 
		  { rowView = convertView;
		    holder = (MenuItemHolder) rowView.getTag();
		  }
		  
		  // Text and colour are both set on every call, because a recycled row may still carry
		  // another item's colour.
		  holder.titleView.setText(items[position]);
		  
		  // Displaying the current selection
		  if(selectedItem.equals(items[position]))
		  { holder.titleView.setTextColor(Color.WHITE);
		  }
		  else
		  { holder.titleView.setTextColor(Color.DKGRAY);
		  }
		  
		  return rowView;
		}
	}
	
	private static class MenuItemHolder 
	{
		TextView titleView;
	}
		
	@Override
	protected void onPause()
	{  super.onPause();
		
	   // Counterpart of the HomeClick check in onResume; the helper records the pause.
	   utils.recordHomeClick(getApplicationContext(), utils);
	}
 
	@Override
	protected void onResume()
	{ 
		 // When HomeClick is true, the activity either finishes (isLoginBack true) or starts the
		 // PIN screen on top of itself.
		 if(utils.getPreference(getApplicationContext(), "HomeClick", "").equals("true"))
		 {
			 if(utils.getPreference(getApplicationContext(), "isLoginBack", "").equals("true"))
			 { homeKeyWatcher.unregister();
			   finish();
			 }
			 else
			 { Intent intent = new Intent(getApplicationContext(), LoginFourDigit.class);  
		       startActivity(intent);
			 }
		 }  
		 
		 // Header labels are refreshed on every resume, so a changed property or user name shows
		 // up.
		 updateHeaderLabels();
		 
		 super.onResume();
	}
}
