/*
 * Static helpers shared by the app's screens. They fill child views found by id, logging instead
 * of throwing when a view is missing or the wrong type, and format dates as elapsed or remaining
 * time. They also check connectivity, convert miles, dates and JSON, and geocode addresses. A
 * single static category list, built on first use by get_category_array, is the shared table
 * behind the name, color, hue and listing helpers, and a category id is simply a position in that
 * list. Every helper that reads categories goes through get_category_array, so call order does not
 * matter.
 */
package com.android.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class utilities {
	/**
	 * Meters in one statute mile, so 2 miles becomes 2 * 1609.34 = 3218.68 meters.
	 */
	private final static double one_mile_to_mtr = 1609.34;
	public static List<category> categories = new ArrayList<category>();
	public static List<String> category_names = new ArrayList<String>();
	
	public static double miles_to_mtrs(double arg_miles){
		return arg_miles * one_mile_to_mtr;		
	}

	/**
	 * The token is the window token of the view holding focus; flag 0 hides the keyboard without
	 * extra conditions.
	 */
	public static void dismiss_keyboard(Context context, IBinder token){
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(token, 0);
	}
	
	/**
	 * Frame 3 of the current trace is used as the tag so the log line names a calling method and
	 * line rather than a fixed tag; when a helper here logs, that frame is the helper itself.
	 */
	public static void log_error(String msg){
		Log.e(Thread.currentThread().getStackTrace()[3].toString(), msg);
    }
    
    public static void log_info(String msg){
 	   Log.i(Thread.currentThread().getStackTrace()[3].toString(), msg);
    }
    
    /**
     * Falls back to a fixed text because many exceptions carry no message, and Log.e would
     * otherwise get a null message.
     */
    public static void log_error(Exception e){
    	if(e != null && e.getMessage() != null)
    		Log.e(Thread.currentThread().getStackTrace()[3].toString(), e.getMessage());
    	else
    		Log.e(Thread.currentThread().getStackTrace()[3].toString(), "Exception !");	
    }
    
    /**
     * A null value leaves the existing text in place. A ClassCastException, when the id is not a
     * TextView, is caught and logged, so callers never see it.
     */
    public static void set_text(View view, int id, String value){
    	try{
    		TextView _view = (TextView)view.findViewById(id);
    		if(_view == null)
    			log_error("failed obtaining text view");
    		else{
    			if(value != null)
    				_view.setText(value);
    		}
    	}catch(Exception e){log_error(e);}    	
    }
    
    /**
     * Uses the platform's stock layouts for the closed spinner item and for its dropdown rows; the
     * array order becomes the spinner positions.
     */
    public static void populate_list_view(Context context, Spinner view, String[] source){
    	if(view == null || source == null){
    		log_error("invalid view or source, unable to populate list");
    		return;
    	}
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 
    			android.R.layout.simple_spinner_item, source);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	view.setAdapter(adapter);
    }
    
    /**
     * Parses minute-precision ISO-style text as UTC, e.g. "2014-03-05T14:30" becomes 14:30 UTC.
     * Text after the minutes is not consumed, so seconds are dropped. Returns null when parsing
     * fails or value is null.
     */
    public static Date string_to_date(String value){
    	Date timestamp = null;
    	SimpleDateFormat formatter;
    	try{
    		formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm",Locale.US);
    		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    		timestamp = formatter.parse(value);
    	}catch(Exception e){ log_error(e); }
    	return timestamp;
    }
    
    /**
     * Writes Date.toString(), which renders in the device's default time zone; the returned Date
     * is the local that starts as null and is not reassigned.
     */
    public static Date set_time_as_string(View view, int id, Date value){
    	Date timestamp = null;
    	try{
    		TextView _view = (TextView)view.findViewById(id);
    		if(_view == null)
    			log_error("failed obtaining text view");
    		else{
    			if(value != null)
    				_view.setText(value.toString());
    		}
    	}catch(Exception e){ log_error(e); }
    	return timestamp;
    }
    
    public static void set_elapsed_time_as_string(View view, int id, Date value){
    	try{
    		TextView _view = (TextView)view.findViewById(id);
    		if(_view == null)
    			log_error("failed obtaining text view");
    		else{
    			String posted_on_value;
        		// A null date leaves the view's current text untouched.
        		if(value != null){
            		Date now = new Date();
            		// Whole minutes since value, truncated by integer division. 125 minutes gives
            		// delta_hrs 2 and "Posted 2 hour(s) ago...", while 59 minutes gives "Posted 59
            		// minute(s) ago...". A future date yields a negative count.
            		long delta_mtr = (now.getTime() - value.getTime()) / 1000 / 60;
            		long delta_hrs = delta_mtr / 60;
            		if(delta_hrs > 0L)
            			posted_on_value = String.format("Posted %d hour(s) ago...", delta_hrs);
            		else
            			posted_on_value = String.format("Posted %d minute(s) ago...", delta_mtr);
            		_view.setText(posted_on_value);
            	}
    		}
    	}catch(Exception e){ log_error(e); }
    }
    
    /**
     * ttl is in seconds, measured from value; the text shows either Expired or the time left,
     * rounded down to hours or minutes.
     */
    public static void set_ttl_time_as_string(View view, int id, Date value, int ttl){
    	try{
    		TextView _view = (TextView)view.findViewById(id);
    		if(_view == null)
    			log_error("failed obtaining text view");
    		else{
    			String posted_on_value;
        		if(value != null){
        			// get current time
            		Date now = new Date();
            		// determine diff in seconds
            		long delta_secs = (now.getTime() - value.getTime()) / 1000L;
            		// Only strictly more than ttl counts as expired; at exactly ttl seconds the
            		// text reads "Expires in 0 minute(s).".
            		if(delta_secs > ttl)
            			posted_on_value = String.format("Expired");
            		else{
            			// how long until it expires
            			long delta_mtr = (ttl - delta_secs) / 60L;
                		long delta_hrs = delta_mtr / 60;
                		if(delta_hrs > 0L)
                			posted_on_value = String.format("Expires in %d hour(s).", delta_hrs);
                		else
                			posted_on_value = String.format("Expires in %d minute(s).", delta_mtr);
            		}
            		_view.setText(posted_on_value);
            	}
    		}
    	}catch(Exception e){ log_error(e); }
    }
    
    public static void set_image(View view, int id, int value){
    	try{
    		ImageView _view = (ImageView)view.findViewById(id);
    		if(_view == null)
    			log_error("failed obtaining text view");
    		else
    			_view.setImageResource(value);
    	}catch(Exception e){ log_error(e); }
    }
    
    public static void set_bg_image(View view, int id, int value){
    	try{
    		View _view = view.findViewById(id);
    		if(_view == null)
    			log_error("failed obtaining text view");
    		else
    			_view.setBackgroundResource(value);
    	}catch(Exception e){ log_error(e); }
    }
    
    public static void set_bg_color(View view, int id, int value){
    	try{
    		View _view = view.findViewById(id);
    		if(_view == null)
    			log_error("failed obtaining text view");
    		else
    			_view.setBackgroundColor(value);
    	}catch(Exception e){ log_error(e); }
    }
    
    /**
     * value is passed straight to setVisibility, so callers pass View.VISIBLE, View.INVISIBLE or
     * View.GONE.
     */
    public static void show_view(View view, int id, int value){
    	try{
    		View _view = view.findViewById(id);
    		if(_view == null)
    			log_error("failed obtaining view");
    		else
    			_view.setVisibility(value);
    	}catch(Exception e){ log_error(e); }
    }
    
    /**
     * Removes every child of the view's parent, siblings included, not just this view.
     */
    public static void destroy_view(View view){
    	if(view != null){
    		try{
    			ViewGroup parent = (ViewGroup) view.getParent();
    			if(parent != null)
    				parent.removeAllViews();
    		}
    		catch(Exception e){ log_error(e); }
    	}
    }
    
    /**
     * With no active network a toast appears whatever show_error says, and if show_error is true a
     * second toast follows. Any exception is logged and reported as offline.
     */
    public static boolean is_online(Context context, boolean show_error){
		boolean is_connected = false;
		ConnectivityManager cm;
		NetworkInfo net_info;
		try{
			cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			net_info = cm.getActiveNetworkInfo();
	        if (net_info != null)
	            is_connected = net_info.isConnectedOrConnecting();
	        else
	        	Toast.makeText(context, "Unable to determine network state...", Toast.LENGTH_SHORT).show();
	        if(!is_connected && show_error)
	        	Toast.makeText(context, "No internet connection...", Toast.LENGTH_SHORT).show();
		}catch(Exception e){log_error(e);}
		return is_connected;
	}
	
	/**
	 * The category's ARGB color is handed to color_converter; an id beyond the list falls back to
	 * the white default from get_color_for_category.
	 */
	public static double get_hue_for_category(int category) {
		return color_converter.hex_alpha_to_hue(utilities.get_color_for_category(category));
	}
    
    /**
     * An index at or past the list size gives "Uncategorized". A negative index passes the size
     * check and makes get throw, which is not caught here.
     */
    public static String get_category_string(int index){
    	String category_string = "Uncategorized";
    	List<category> categories = get_category_array();
    	int size = categories.size();
    	if(size > index)
    		category_string = categories.get(index).name;
    	return category_string;
    	
    }
    
    /**
     * Names come out in list order, so names[i] belongs to category id i and matches
     * get_category_listing_int.
     */
    public static String[] get_category_listing_string(){
    	List<category> _categories = get_category_array();
    	int _categories_length = _categories.size();
    	String[] _names = new String[_categories_length];
		for(int index = 0; index < _categories_length; index++){
			_names[index] = _categories.get(index).name;
		}
		return _names;
    }
    
    public static int get_color_for_category(int index){
    	// Opaque white is the fallback for ids past the end of the list; negative ids throw as in
    	// get_category_string.
    	int category_color = 0xFFFFFFFF; // white
    	List<category> categories = get_category_array();
    	int size = categories.size();
    	if(size > index)
    		category_color = categories.get(index).color;
    	return category_color;    		
    }
    
    /**
     * Ids are just positions 0 to n-1, kept parallel to the names from
     * get_category_listing_string.
     */
    public static int[] get_category_listing_int(){
    	List<category> _categories = get_category_array();
    	int _categories_length = _categories.size();
    	int[] _catid  = new int[_categories_length];
    	for(int index = 0; index < _categories_length; index++){
    		_catid[index] = index;
    	}
    	return _catid;
    }
    
    /**
     * Fills the shared static list only when it is empty, so the first caller builds it and later
     * calls return the same list object. The order of the adds defines each category id, so
     * inserting or removing an entry shifts every id after it. Several colors repeat, e.g.
     * 0xFFFF99FF for the three force of nature entries, so a color does not identify a category.
     */
    public static List<category> get_category_array(){
    	int size = categories.size();
    	if(size == 0) {
    		categories.add(new category("safe", 0xFF99E099));
    		categories.add(new category("highly vulnerable", 0xFF99CCCC));    		
    		categories.add(new category("medical emergency", 0xFF66FFCC));
    		categories.add(new category("people trapped", 0xFFB2C4BE));
    		categories.add(new category("fire", 0xFFDAFF9B));
    		categories.add(new category("food shortage", 0xFF6EB7CD));
    		categories.add(new category("water shortage", 0xFF008E8E));
    		categories.add(new category("contaminated water", 0xFFFF8080));
    		categories.add(new category("shelter needed", 0xFFFF3333));
    		categories.add(new category("fuel shortage", 0xFFCC00FF));
    		categories.add(new category("power outage", 0xFFCC66FF));
    		categories.add(new category("disease", 0xFF9966FF));
    		categories.add(new category("chronic care needs", 0xFF6666FF));
    		categories.add(new category("medical equipment and supply needs", 0xFF3366FF));
    		categories.add(new category("obgyn", 0xFFCCFFCC));
    		categories.add(new category("psychiatric", 0xFF99FFCC));
    		categories.add(new category("sanitation", 0xFFFF6600));    		
    		categories.add(new category("deaths", 0xFF000000));
    		categories.add(new category("looting", 0xFFCC0000));    		
    		categories.add(new category("theft of aid", 0xFF990099));
    		categories.add(new category("group violence", 0xFF6600CC));
    		categories.add(new category("riot", 0xFFFF00FF));    		
    		categories.add(new category("security concern", 0xFFFF9933));
    		categories.add(new category("collapsed structure", 0xFFFFCC66));
    		categories.add(new category("unstable structure", 0xFFFFCC00));    		
    		categories.add(new category("road blocked", 0xFF660000));
    		categories.add(new category("compromised bridge", 0xFF330000));
    		categories.add(new category("communication lines down", 0xFF990000));
    		categories.add(new category("floods", 0xFF000066));
    		categories.add(new category("landslides", 0xFF660033));
    		categories.add(new category("earthquakes", 0xFF6600CC));  		    		
    		categories.add(new category("food distribution point", 0xFF66CC00));
    		categories.add(new category("water distribution point", 0xFF339900));
    		categories.add(new category("non food distribution point", 0xFF00CC33));
    		categories.add(new category("hospitals", 0xFFCCFF00));
    		categories.add(new category("feeding centers", 0xFF99FF00));
    		categories.add(new category("shelter", 0xFFFFFF00));
    		categories.add(new category("human remains management", 0xFF99FFCC));
    		categories.add(new category("rubble removal", 0xFF003300));
    		categories.add(new category("idp concentration", 0xFF006633));    		
    		categories.add(new category("aid manipulation", 0xFF660000));
    		categories.add(new category("price gouging", 0xFF990033));
    		categories.add(new category("search and rescue", 0xFF009933));
    		categories.add(new category("person news", 0xFF006600));
    		categories.add(new category("other", 0xFF0066CC));
    		categories.add(new category("missing persons", 0xFF6600CC));    		
    		categories.add(new category("message forward", 0xFFFFFF66));
    		categories.add(new category("force of nature usgs", 0xFFFF99FF));
    		categories.add(new category("force of nature gdacs", 0xFFFF99FF));
    		categories.add(new category("force of nature crowdsourced", 0xFFFF99FF));
    	}
    	return categories;
    }
    
    /**
     * Returns 0 for every category.
     */
    public static int get_image_for_category(int category){
    	int return_value = 0;
    	return return_value;
    }
    
    public static void show_toast(Context context, String text){
		try{ Toast.makeText(context, text, Toast.LENGTH_SHORT).show(); }
		catch(Exception e){utilities.log_error(e);} 
	}

	/**
	 * Each int is appended in order; a null array throws NullPointerException from the loop.
	 */
	public static JSONArray int_array_to_json_array(int[] source){
		JSONArray array = new JSONArray();
		for(int value : source)
			array.put(value);
		return array;			
	}	
	public static JSONArray string_array_to_json_array(String[] source){
		JSONArray array = new JSONArray();
		for(String value : source)
			array.put(value);
		return array;			
	}
	/**
	 * Keys are array positions, so the TreeMap iterates in the array's order. If an element is not
	 * a JSON object, getJSONObject throws, the error is logged, and the map keeps only the entries
	 * before it.
	 */
	public static TreeMap<Integer, JSONObject> create_map_from_array(JSONArray source){
		TreeMap<Integer, JSONObject> out = new TreeMap<Integer, JSONObject>();		
		try{
			if(source == null)
				log_error("Invalid source");
			else{	
				int count = source.length();
				for(int index = 0; index < count; index++){
    				JSONObject item = source.getJSONObject(index);
    				out.put(index, item);
    			}
			}
    	}
    	catch(Exception e){ log_error(e); }
    	return out;
	}
	/**
	 * Asks the platform Geocoder for at most one match; getFromLocationName is a blocking lookup.
	 * An empty result makes get(0) throw, which is caught and logged, so any failure returns null.
	 */
	public static LatLng address_to_latlng(String address, Context context){
		LatLng out = null;
		try{
			if(address == null)
				log_error("invalid address");
			else{
				Geocoder geocoder = new Geocoder(context); 
				List<Address> addresses = geocoder.getFromLocationName(address, 1);
				if(addresses == null)
					log_error("failed obtaining addresses from string");
				else{
					Address location = addresses.get(0);
					out = new LatLng(location.getLatitude(), location.getLongitude());
				}
			}
		}catch(Exception e){log_error(e);}
		return out;
	}
	/**
	 * A point counts as valid only when both coordinates are non-zero, so (0, 10) on the equator
	 * is rejected just like a null point.
	 */
	public static boolean is_valid(LatLng in){
		boolean valid = false;
		try{
			if(in != null){
				if(0 != in.latitude && 0 !=in.longitude)
					valid = true;
			}
		}catch(Exception e){log_error(e);}
		return valid;
	}
}
