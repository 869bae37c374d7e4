/*
 * Plain shared state that MainActivity keeps in one static instance: fragments, location client,
 * origin identifier and data.
 */
package com.android.linqs;

import com.android.fragments.fragment_activity;
import com.android.fragments.fragment_activity_details;
import com.android.fragments.fragment_flipper;
import com.android.fragments.fragment_map;
import com.android.fragments.fragment_post;
import com.google.android.gms.location.LocationClient;

import org.json.JSONArray;

//just hold the various fragments in memory
public class object_bundle {
	
	//various fragment data
	public JSONArray _data;
	/**
	 * Set by seed from preferences, or to a new random UUID.
	 */
	public String _origin;
	public fragment_flipper _flipper;
	public fragment_activity _activity;
	public fragment_map _map;
	public fragment_post _post;
	public fragment_activity_details _activity_details;	
	/**
	 * Null means a fresh process, so onCreate then drops saved state.
	 */
	public LocationClient _location_client;
}//end object_bundle
