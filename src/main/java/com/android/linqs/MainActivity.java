package com.android.linqs;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.android.fragments.fragment_activity;
import com.android.fragments.fragment_activity_details;
import com.android.fragments.fragment_flipper;
import com.android.fragments.fragment_map;
import com.android.fragments.fragment_post;
import com.android.utility.utilities;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.model.LatLng;

import java.util.UUID;

/**
 * Activity hosting the fragments; it also serves as the connection and failure listener for the
 * location client built in initialize.
 */
public class MainActivity extends Activity 
                            implements GooglePlayServicesClient.ConnectionCallbacks,
                            GooglePlayServicesClient.OnConnectionFailedListener {	

	//tags for various views 
	public static String id_flipper = "flipper";
	public static String id_activity = "activity";
	public static String id_map = "map";
	public static String id_post = "post";
	public static String id_location_client = "location_client";
		
	//object bundle  
	public static object_bundle bundle = new object_bundle();
	
	//place the flipper fragment into the pager
	void begin(){

		try {
			//obtain the fragment manager
			FragmentManager fman = getFragmentManager();
			//check if this is valid
			if(null == fman){
				utilities.log_error("failed obtaining fragment manager");
			}else{
				//begin a new fragment transaction from the fragment manager
				FragmentTransaction transaction = fman.beginTransaction();
				//replace the view assigned to identifier with this supplied fragment
				transaction = transaction.replace(R.id.pager, bundle._flipper);
				//commit this transaction
				transaction.commit();
			}//end else valid instance
		} catch (Exception e) {
			utilities.log_error(e);
		}//end try catch
		
	}//end begin
	
	//read in the origin value, generating and storing a new one if none exists
	void seed(){
		try {			
			// Private mode keeps the stored origin readable by this app only, and it persists
			// across launches.
			SharedPreferences settings = getSharedPreferences("com.android.linqs",
					MODE_PRIVATE);
			//initialize the origin value to something invalid
			String origin = settings.getString("origin", "invalid");
			if("invalid" == origin){
				SharedPreferences.Editor editor = 
						getSharedPreferences("com.android.linqs",MODE_PRIVATE).edit();
				// Each install gets its own random origin, a 36 character string in 8-4-4-4-12 hex
				// form.
				UUID identifier = UUID.randomUUID();
				origin = identifier.toString();
				editor.putString("origin", origin);
				// commit writes synchronously, so the value is stored before the bundle is filled.
				editor.commit();	
			}//end if invalid
			bundle._origin = origin;
		} catch (Exception e) {
			utilities.log_error(e);
		}//end try catch
	}//end seed
	
	//all the one time initialization load here
	void initialize(){				
		try {
			
			// Seed runs first so _origin is set even when the fragment manager check below fails.
			seed();
			//obtain the fragment manager
			FragmentManager fman = getFragmentManager();			
			//check if this is valid
			if(null == fman){
				utilities.log_error("failed obtaining fragment manager");
			}else{
				//feed the values to the bundle
				bundle._flipper = fragment_flipper.create();			
				bundle._activity = fragment_activity.create();
				bundle._map = fragment_map.create();
				bundle._post = fragment_post.create();
				bundle._activity_details = fragment_activity_details.create();
				// This activity is passed as context, connection callback and failure listener.
				bundle._location_client = new LocationClient(this, this, this);			
			}//end else valid instance
		} catch (Exception e) {
			utilities.log_error(e);
		}//end try catch
	}//end initialize
	
	//overriden version of onResume
	@Override
	public void onResume() {			
		//invoke the base class method before doing anything else
		super.onResume();	
	}//end onResume
	
	//sets up the layout and the fragments
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// After the process was killed the static bundle is empty and holds none of the saved
			// fragments, so everything starts afresh.
			if(null == bundle._location_client)
				savedInstanceState = null;
			//call the base version of this method first 
			super.onCreate(savedInstanceState);
			//remove the 'title bar' 
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			//establish the layout for things 
			setContentView(R.layout.activity_main);		
			
			//check if this is the first time here (using the saved instance state)
			if(null == savedInstanceState){	
				// Only on a fresh start; when state is restored, the fragments already in the
				// static bundle are reused.
				initialize();
			}else{
				// The client is rebuilt for this activity, so the destroyed one is let go.
				bundle._location_client = new LocationClient(this, this, this);
			}			
			
			// Runs on every create, because setContentView has just made a new pager view that
			// needs the flipper.
			begin();
		} catch (Exception e) {
			utilities.log_error(e);
		}//end try catch
	}//end onCreate
	
	//creates the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		//lets allow the base method a crack at this first 
		try {
			// The base result is ignored; the menu is always shown.
			super.onCreateOptionsMenu(menu);
		} catch (Exception e) {
			utilities.log_error(e);
		}//end try catch 
		//return true to display the menu		
		return true;
	}//end onCreateOptionsMenu

	//this method is invoked following a successful selection  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled without any action.
		return true;
	}//end onOptionsItemSelected

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle connection_hint) {
		utilities.log_info("Received onConnected");
		// If the client is neither connected nor connecting, it is asked to connect again and the
		// location is read on a later callback.
		if(!bundle._location_client.isConnected() && !bundle._location_client.isConnecting()){
			utilities.log_error("Location client not connected, connecting");
			bundle._location_client.connect();
		}else {
			// Connected
			Location last_loc = bundle._location_client.getLastLocation();
			// getLastLocation gives null when no fix is known yet.
			if(null == last_loc){
				utilities.log_error("Invalid Location received");
			}else {
				utilities.log_error("Setting last known location");
				LatLng loc = new LatLng(last_loc.getLatitude(), last_loc.getLongitude());
				bundle._map.set_location(loc);
			}
		}
	}

	@Override
	public void onDisconnected() {
		utilities.log_info("Received onDisconnected");
	}

	
	@Override 
	protected void onStart() {
	  // Connect the client.
	  try {
		super.onStart();
		utilities.log_info("Starting location client");
		// Connecting here and disconnecting in onStop keeps the client connected only while the
		// activity is visible.
		bundle._location_client.connect();
	  } catch (Exception e) {
		utilities.log_error(e);
	  }
	}
	
	@Override
	protected void onStop() {
	  // Disconnecting the client invalidates it.
	  try {
		super.onStop();
		utilities.log_info("Stopping location client");
		bundle._location_client.disconnect();
	  } catch(Exception e) {
		  utilities.log_error(e);
	  }
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);	
	}		
}//end main activity
