/*
 * Screen for posting a location-tagged event: the user types a title and text, picks a category
 * and a lifetime from two spinners, and the device's last known position is shown as a marker on
 * an embedded map. The submit path validates the inputs, reads the location again, asks for
 * confirmation and then sends a JSON payload to the "submit_alert" request, calling
 * animations.flip after a 200 reply. Two quick buttons either post a fixed text at once or reveal
 * the form with a preset category and lifetime. State is shared through MainActivity.bundle: the
 * fragment registers itself there when constructed, and it reads the location client, origin and
 * activity from it. initialize wires views and listeners on the first onResume after a view is
 * created, and onDestroyView clears the flag so the next view is wired again.
 */
package com.android.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.linqs.MainActivity;
import com.android.linqs.R;
import com.android.linqs.defaults;
import com.android.utility.animations;
import com.android.utility.communication;
import com.android.utility.runnable_with_json;
import com.android.utility.utilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

/**
 * Listeners built in initialize read and write the selection fields directly, so the spinners, the
 * quick buttons and onResume all feed the same two values that submit_post checks.
 */
public class fragment_post extends Fragment 
{
	/**
	 * Title of the marker's info window. The other strings are toast texts, one for each failure
	 * or success branch, and CONFIRM is the dialog message.
	 */
	static String EVENT_LOCATION 		= "Post an event at your current location";
	static String ERROR_LOCATION	    = "Unable to obtain current location";
	static String ERROR_TITLE	        = "Unable to submit post, Invalid title! please check title";
	static String ERROR_CONTENT	        = "Unable to submit post, Invalid content! please check content";
	static String ERROR_SUBMIT_LOCATION	    = "Unable to submit post, Invalid Location! please enable GPS";
	static String SUCCESS_LOCATION     	= "Current location obtained!";
	static String SUCCESS_SUBMIT 		= "Successfully submitted post!";
	static String ERROR_SUBMIT 		    = "Unable to submit post";
	static String ERROR_INTERNET 		= "Unable to submit post, Please check network connectivity";
	static String ERROR_SELECT_CATEGORY = "Please select a category...";
	static String ERROR_SELECT_EXPIRATION = "Please set an expiration time for this event";
    static String CONFIRM = "Please post responsibily. This post will be tagged with your current location!";
	
	/**
	 * Parallel arrays: spinner position i shows ttl[i] and stores ttl_int[i]. For example,
	 * position 2 shows "6 hours" and stores 6*3600 = 21600, so both arrays must keep the same
	 * length and order.
	 */
	static String[] ttl        = new String[]{"30 minutes","60 minutes","6 hours","12 hours","24 hours"};
	static int[] ttl_int	    = new int[]   {  1800,        3600,          21600,     43200,     86400 };

	private  View _root;
	private  EditText _e_title;
	private  EditText _e_content;
	private  Button   _b_submit;
	private  Button   _b_submit_yes;
	private  Button   _b_submit_no;
	private  Button   _b_goto_alerts;
	private  Spinner  _lv_categories;
	private  Spinner  _lv_ttls;
	private  View	  _v_container_buttons;
	private  View	  _v_container_checkboxes;
	/**
	 * Map taken from the R.id.post_map fragment in initialize; evaluate_current_location clears it
	 * and redraws the marker.
	 */
	private  GoogleMap _map;
	/**
	 * Last position read from the location client; it is reset to null whenever the client reports
	 * no last location.
	 */
	private  LatLng	   _latlng;
    /**
     * Spinner position of the chosen category; -1 is treated as not chosen by submit_post.
     */
    private  int       _selected_category;
    /**
     * Lifetime in seconds taken from ttl_int, and -1 means not chosen. Both selection fields start
     * at Java's default 0; a later resume takes them again from the spinners.
     */
    private  int       _selected_ttl;
	/**
	 * Set only at the very end of a fully successful initialize, so any lookup that fails leaves
	 * it false and the next onResume tries the whole wiring again.
	 */
	private  boolean   _initialized;
	
	
	/**
	 * Checks run in a fixed order and the first failure shows one toast and stops. Only when every
	 * check passes is a Yes/No dialog shown; the request is sent from the Yes handler, not from
	 * here.
	 */
	public void  submit_post()
	{
		try
		{
            // Title and content are read once and captured as finals, so edits made while the
            // dialog is open do not change what is sent.
            final String title   = _e_title.getText().toString();
            final String content = _e_content.getText().toString();
			if(null == title )
			{
				utilities.log_error("invalid title");
				utilities.show_toast(getActivity(), ERROR_TITLE);
			}
			else
			if(null == content )
			{
				utilities.log_error("invalid content");
				utilities.show_toast(getActivity(), ERROR_CONTENT);
			}
			else
			{
				// The location is read again on every submit, which also shows its own toast; a
				// failing category check is therefore preceded by a location toast.
				evaluate_current_location();
				// If the location client is null, evaluate_current_location leaves _latlng as it
				// was, so a position obtained earlier is still used here.
				if(null == _latlng)
				{
					utilities.log_error("invalid latng");
					utilities.show_toast(getActivity(), ERROR_SUBMIT_LOCATION);
				}
				else
				if(-1 == _selected_category)
				{
					utilities.log_error("invalid category");
					utilities.show_toast(getActivity(), ERROR_SELECT_CATEGORY);
				}
				else
				if(-1 == _selected_ttl)
				{
					utilities.log_error("invalid ttl");
					utilities.show_toast(getActivity(), ERROR_SELECT_EXPIRATION);
				}
				else
				{
					// Connectivity is checked only before the dialog is shown and is not checked
					// again when Yes is pressed.
					final boolean is_connected = utilities.is_online(getActivity(),false);
					if(false == is_connected)
					{
						utilities.log_error("not connected");
						utilities.show_toast(getActivity(), ERROR_INTERNET);
					}
					else
		            {
				        // One listener serves both buttons; only BUTTON_POSITIVE acts, and No
				        // falls through to default and sends nothing.
				        DialogInterface.OnClickListener fn_dlg = new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) 
                            {
                                switch (which)
                                 {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        try
                                        {
                                            // Category, ttl and position are fields read when Yes
                                            // is pressed, not when the dialog opened, so they
                                            // reflect any change made in between.
                                            JSONObject payload = new JSONObject();
                                            payload.put("origin",    MainActivity.bundle._origin);
                                            payload.put("title",     title);
                                            payload.put("content",   content);
                                            // Lifetime in seconds, for example 43200 after the
                                            // quick button or a "12 hours" pick.
                                            payload.put("ttl" ,      _selected_ttl);
                                            payload.put("category",  _selected_category);
                                            payload.put("latitude",  _latlng.latitude);
                                            payload.put("longitude", _latlng.longitude);
                                            // Local subclass so run() can reach getActivity() and
                                            // the toast strings. _code is not declared here, so it
                                            // comes from runnable_with_json.
                                            class runnable_with_json_override extends runnable_with_json
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    try
                                                    {
                                                        // 200 counts as success; any other code shows
                                                        // ERROR_SUBMIT and leaves the form as it is.
                                                        switch(_code)
                                                        {
                                                        case 200:
                                                            {
                                                                utilities.show_toast(getActivity(),SUCCESS_SUBMIT);
                                                                // require_refresh on the bundle's activity is called
                                                                // before the flip, the same flip the navigate button
                                                                // performs.
                                                                MainActivity.bundle._activity.require_refresh();

                                                                // refresh and goto alerts
                                                                animations.flip(getFragmentManager(),null, null);
                                                            }
                                                            break;
                                                        default:
                                                            {
                                                                utilities.show_toast(getActivity(),ERROR_SUBMIT);
                                                            }
                                                        }
                                                    }
                                                    catch(Exception e)
                                                    {
                                                        // Catching here keeps an exception from the toast or
                                                        // flip calls from escaping run().
                                                        utilities.log_error(e);
                                                    }
                                                } 
                                            };

                                            // A new callback and a new communication instance are
                                            // made for each confirmed submit, and both timeouts
                                            // passed use defaults.communication_timeout.
                                            runnable_with_json_override callback = new runnable_with_json_override();
                                            communication    com_instance = new communication();
                                            com_instance.post_http_request("submit_alert",payload,callback,defaults.communication_timeout,defaults.communication_timeout);
                                        }
                                        catch(Exception e)
                                        {
                                            // JSONException from put, or a failure starting the
                                            // request, is only logged; the user sees no toast in
                                            // this case.
                                            utilities.log_error(e);
                                        }
                                        break;
                                    default:
                                        break;
                                    }
                                }
                        };
				
				        // show() returns at once; the submit path continues only in fn_dlg.
				        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(CONFIRM).setPositiveButton("Yes", fn_dlg).setNegativeButton("No", fn_dlg).show(); 
		            }
		        }
		    }
		}
		catch(Exception e)
		{
				utilities.log_error(e);
		}
	}
	
	
	/**
	 * Reads the last known location, then stores it and redraws the map or clears _latlng. It gets
	 * no fresh fix of its own, so right after connect() it can report no location.
	 */
	public void  evaluate_current_location()
	{	
		try
		{
			// With no client the method returns without touching _latlng or the map.
			if(null ==  MainActivity.bundle._location_client )
			{
				utilities.log_error("_location_client = null"); 
			}
			else
			{
				final Location location = MainActivity.bundle._location_client.getLastLocation(); 
				if(null == location)
				{
					// Cleared so submit_post refuses to post rather than sending an older
					// position.
					_latlng = null;
					utilities.log_error("failed obtaining current location");
					utilities.show_toast(getActivity(), ERROR_LOCATION);
				}
				else
				{
					utilities.show_toast(getActivity(), SUCCESS_LOCATION);
					_latlng = new LatLng(location.getLatitude(), location.getLongitude());
					MarkerOptions  mkopt = new MarkerOptions();
					mkopt.position(_latlng);
					mkopt.title(EVENT_LOCATION);
					// The earlier marker is cleared, so the map shows only the current location.
					_map.clear();
					// The marker's info window is opened at once so the EVENT_LOCATION text is
					// visible without a tap.
					Marker         _marker = _map.addMarker(mkopt);
					_marker.showInfoWindow();
					// Jumps without animation to the position at defaults.zoom_level_details.
					_map.moveCamera(CameraUpdateFactory.newLatLngZoom(_latlng, defaults.zoom_level_details));
				}
			}
		}
		catch(Exception e)
		{
			utilities.log_error(e);
		}
	}
	
	
	//-----------------------------------------------------------------------------------------------------
	// initializer for this fragment
	//-----------------------------------------------------------------------------------------------------
	public void    initialize()
	{
		// Each view lookup is nested under the previous one's null check, so the first missing
		// view logs its name and skips everything after it, including listeners and the location
		// connect.
		try
		{
			// _root is null if onCreateView failed, or if this runs before it.
			if(null == _root)
			{
				utilities.log_error("_root = null");
			}
			else
			{
				_e_title = (EditText) _root.findViewById(R.id.title);
				if(null == _e_title)
				{
					utilities.log_error("_e_title = null");
				}
				else
				{
					_e_content = (EditText) _root.findViewById(R.id.content);
					if(null == _e_content)
					{
						utilities.log_error("_e_content = null");
					}
					else
					{
						_b_submit = (Button) _root.findViewById(R.id.submit);
						if(null == _b_submit)
						{
							utilities.log_error("_b_submit = null");
						}
						else
						{
							_b_submit_yes = (Button)_root.findViewById(R.id.button_yes); 
							if(null == _b_submit_yes)
							{
								utilities.log_error("_b_submit_yes = null");
							}
							else
							{
								_b_submit_no = (Button)_root.findViewById(R.id.button_no); 
								if(null == _b_submit_no)
								{
								    utilities.log_error("_b_submit_no = null");
								}
								else
								{
									_v_container_checkboxes  = _root.findViewById(R.id.container_checkboxes);
									if(null == _v_container_checkboxes )
									{
										utilities.log_error("_v_container_checkboxes = null");
									}
									else
									{ 
										_v_container_buttons  = _root.findViewById(R.id.container_buttons);
										if(null == _v_container_buttons)
										{
											utilities.log_error("_v_container_buttons = null");
										}
										else
										{
											// The quick Yes/No buttons are shown first and the
											// checkbox container is hidden; fn_submit_no swaps the
											// two.
											_v_container_buttons.setVisibility(View.VISIBLE);
											_v_container_checkboxes.setVisibility(View.GONE);
											
											_lv_categories = (Spinner) _root.findViewById(R.id.list_categories);
											if(null == _lv_categories)
											{
												utilities.log_error("_lv_categories = null");
											}
											else
											{
												_lv_ttls = (Spinner) _root.findViewById(R.id.list_ttl);
												if(null == _lv_ttls)
												{
													utilities.log_error("_lv_ttls = null");
												}
												else
												{												
													_b_goto_alerts = (Button) _root.findViewById(R.id.navigate_to_alerts);
													if(null == _b_goto_alerts)
													{
														utilities.log_error("_b_goto_alerts = null");
													}
													else
													{										
														// get fragment manager reference
														FragmentManager fm = getActivity().getFragmentManager();
														// The map fragment lives in the activity's
														// FragmentManager, not in this fragment's child
														// manager.
														if(null == fm)
														{
															utilities.log_error("fm = null");
														}
														else
														{
															// get handle to the map fragment
															Fragment map_raw = fm.findFragmentById(R.id.post_map);
															if(null == map_raw)
															{
																utilities.log_error("map raw = null");
															}
															else
															{
																// get handle to map from the layout
																MapFragment map_fragment = (MapFragment) map_raw;		
																// getMap may return null while the map is not ready;
																// the wiring then stops and is retried on the next
																// onResume.
																_map = map_fragment.getMap();
																if(null == _map)
																{
																	utilities.log_error("map = null");
																}
																else
																{
																	_map.setBuildingsEnabled(true);
																	_map.setIndoorEnabled(true);
																	// Only the top is padded, by defaults.map_padding
																	// pixels, which moves the map's controls and camera
																	// centre below that band.
																	_map.setPadding(0, defaults.map_padding, 0, 0);
																		
																	//-----------------------------------------------------------------------------------------------------
																	// submit button
																	//-----------------------------------------------------------------------------------------------------
																	View.OnClickListener  fn_submit = new View.OnClickListener()
																	{
																		@Override
																		public void  onClick(View v)
																		{
																			// The keyboard token is taken from the content field
																			// whichever field had focus.
																			utilities.dismiss_keyboard(getActivity(),_e_content.getWindowToken());
																			submit_post();
																		}
																	};
																	
																	
																	//-----------------------------------------------------------------------------------------------------
																	// submit: im safe
																	//-----------------------------------------------------------------------------------------------------
																	View.OnClickListener  fn_submit_yes = new View.OnClickListener()
																	{
																		@Override
																		public void  onClick(View v)
																		{
																			// Presets are written straight to the fields without
																			// moving the spinners, so a later onResume
																			// overwrites them with the spinner positions.
																			_selected_category = 0;
																			_e_content.setText("I am safe...");
																			// ttl_int[3] is 12*3600 = 43200 seconds.
																			_selected_ttl      = ttl_int[3];  // 12 hours
																			utilities.dismiss_keyboard(getActivity(),_e_content.getWindowToken());
																			submit_post();
																		}
																	};
																	
																	//-----------------------------------------------------------------------------------------------------
																	// show other categories
																	//-----------------------------------------------------------------------------------------------------
																	View.OnClickListener fn_submit_no = new View.OnClickListener()
																	{
																		@Override
																		public void  onClick(View v)
																		{
																			// Spinner and field are set to the same position so
																			// the field is right even before the spinner's
																			// listener runs.
																			_lv_categories.setSelection(44);
																			_selected_category = 44;
																			_selected_ttl      = ttl_int[3];  // 12 hours
																			_e_content.setText(""); 

																			utilities.dismiss_keyboard(getActivity(),_e_content.getWindowToken());
																			// The quick buttons are hidden and the full form
																			// shown; nothing is sent until submit is pressed.
																			_v_container_buttons.setVisibility(View.GONE);
																			_v_container_checkboxes.setVisibility(View.VISIBLE);
																		}
																	};
																	
																	//-----------------------------------------------------------------------------------------------------
																	// navigate to alerts
																	//-----------------------------------------------------------------------------------------------------
																	View.OnClickListener  fn_navigate_to_alerts = new View.OnClickListener()
																	{
																		@Override
																		public void  onClick(View v)
																		{
																			// goto alerts
																			animations.flip(getFragmentManager(),null, null);
																		}
																	};
																	
                                                                    //-----------------------------------------------------------------------------------------------------
                                                                    // item click on list view categories
                                                                    //-----------------------------------------------------------------------------------------------------
																	AdapterView.OnItemSelectedListener fn_list_view_categories = new AdapterView.OnItemSelectedListener()
				    												{
																		@Override
																		public void onItemSelected(AdapterView<?> parent, View view, int position,long id) 
																		{
																			try
																			{
																				// Stores the raw spinner position, so the category
																				// value sent matches the order of
																				// get_category_listing_string.
																				_selected_category = position;
																			}
																			catch(Exception e)
																			{
																				utilities.log_error(e);
																			}
																		}
				    												    
																	    @Override
																	    public void onNothingSelected(AdapterView<?> parent) 
																	    {
																	    }
				    												};
				    												
				    												//-----------------------------------------------------------------------------------------------------
                                                                    // item click on list view ttl
                                                                    //-----------------------------------------------------------------------------------------------------
				    												AdapterView.OnItemSelectedListener fn_list_view_ttl = new AdapterView.OnItemSelectedListener()
				    												{
																		@Override
																		public void onItemSelected(AdapterView<?> parent, View view, int position,long id) 
																		{
																			try
																			{
																				// A position outside ttl_int throws, and the
																				// exception is caught here, leaving the previous
																				// lifetime in place.
																				_selected_ttl = ttl_int[position];
																			}
																			catch(Exception e)
																			{
																				utilities.log_error(e);
																			}
																		}
				    												    
																	    @Override
																	    public void onNothingSelected(AdapterView<?> parent) 
																	    {
																	    }
				    												};
																	
																	
																															
																	 // assign event-handlers 
																	_b_submit.setOnClickListener(fn_submit);
																	// Listeners are attached before the spinners are
																	// filled, so any selection the spinner reports after
																	// filling reaches the fields.
																	_b_submit_yes.setOnClickListener(fn_submit_yes);
																	_b_submit_no.setOnClickListener(fn_submit_no);
																	_b_goto_alerts.setOnClickListener(fn_navigate_to_alerts);
																	_lv_categories.setOnItemSelectedListener(fn_list_view_categories);
																	_lv_ttls.setOnItemSelectedListener(fn_list_view_ttl);
																	
																	// populate list view
																	utilities.populate_list_view(getActivity(),_lv_categories, utilities.get_category_listing_string());
																	// The TTL spinner shows the ttl labels, keeping its
																	// positions aligned with ttl_int.
																	utilities.populate_list_view(getActivity(),_lv_ttls, ttl);																	
																	// up and running, initiate connection
																	
																	if(null == MainActivity.bundle._location_client)
																	{
																		utilities.log_error("Invalid location client");
																	}
																	else
																	{
																	    // connect() is called only when the client is
																	    // neither connected nor connecting, so repeated
																	    // initializations do not start a second connection.
																	    if(!MainActivity.bundle._location_client.isConnected() && !MainActivity.bundle._location_client.isConnecting())
																		{							
																			MainActivity.bundle._location_client.connect();
																		}																
																	}
																	// This first read may find no location yet;
																	// submit_post reads it again, so a position that
																	// arrives later is still used.
																	evaluate_current_location();
																	// Reached only after every lookup succeeded and all
																	// listeners were attached.
																	_initialized = true;
																}
															}	
														}
													}
												}
											}
										}
									}
								}
							}	
						}		
					}		
				}
			}
		}
		catch(Exception e)
		{
			// An exception here also leaves _initialized false, so the next onResume retries.
			utilities.log_error(e);
		}
	}
	
	
	
	//-----------------------------------------------------------------------------------------------------
	// static_method to obtain a new instance of this class
	//-----------------------------------------------------------------------------------------------------
	public static fragment_post create() 
	{
		// Goes through the constructor, so the new instance also replaces the one held in
		// MainActivity.bundle._post.
		return new fragment_post();
	}

	
	//-----------------------------------------------------------------------------------------------------
	// constructor
	//-----------------------------------------------------------------------------------------------------
	public fragment_post()
	{
		// Each construction overwrites the bundle reference, so the bundle always points at the
		// newest instance.
		MainActivity.bundle._post = this;
		_initialized = false;
		_latlng = null;
	}
	
		
	//-----------------------------------------------------------------------------------------------------
	// fragment's life cycle methods
	//-----------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) 
	{
		// Adds nothing to the bundle; the fragment's selection fields and position are not saved
		// here.
		super.onSaveInstanceState(outstate);
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{ 
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		try
		{
		    // inflate layout
		    _root = inflater.inflate(R.layout.fragment_post, container, false);	
		    if(null == _root)
		    {
		    	utilities.log_error("failed inflating fragment_main_layout");
		    }
		}
		catch(Exception e)
		{
			utilities.log_error(e);
		}
	    // May return null if inflation threw; initialize then logs "_root = null" and stops.
	    return _root;
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The first resume after a new view runs the full wiring; later resumes only refresh the
		// state that may have gone stale.
		if(false == _initialized)
		{	
			initialize();
		}
		else
		{
			// Pending composing text from the keyboard is dropped, while the typed text itself
			// stays.
			_e_title.clearComposingText();
			_e_content.clearComposingText();			
			// The selections are taken again from what the spinners show, since picking the shown
			// item again fires no callback.
			_selected_category = _lv_categories.getSelectedItemPosition();
			_selected_ttl      = ttl_int[_lv_ttls.getSelectedItemPosition()];
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Clearing the flag makes the next onResume wire the new view from onCreateView instead of
		// keeping references to the old one.
		utilities.destroy_view(_root);
		_initialized = false;
	}
}
