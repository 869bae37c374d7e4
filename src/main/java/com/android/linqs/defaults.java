package com.android.linqs;

import com.android.utility.utilities;

public class defaults {

	//server name 
	public static String server_name = "http://notification-server.example/api/notification";   
		 
	//search radius bounds in miles
	public static double radius_miles_min = 1.0;
	/**
	 * The search radius is bounded to 1.0 to 30.0 miles.
	 */
	public static double radius_miles_max = 30.0;

	//map defaults
	public static int strokeColor = 0xaa000000;
	/**
	 * Colors are ARGB ints: alpha 0xaa makes the stroke mostly opaque, and 0x44 makes the shade
	 * mostly transparent.
	 */
	public static int shadeColor = 0x4400ffaa;
	
	public static int zoom_level = 9;
	public static int zoom_level_details = 15;
	
	//this should automatically generate the full list
	public static int[] query_categories = 
			utilities.get_category_listing_int();
	
	/**
	 * Times are in milliseconds, so 10 * 1000 is ten seconds.
	 */
	public static int communication_timeout = 10 * 1000;
	public static int communication_start_delay = 1 * 1000;
	
	//the default timeout for data
	public static int data_refetch_timeout = 5 * 60 * 1000;
	
	//time between message updaet s
	public static int message_refetch_timeout = 5 * 1000;
	
	//time between data updates 
	public static int data_fetch = 5 * 100;
		
	//the map padding around the dynamic view 
	public static int map_padding = 500;
	
	//the maximum number of events to display 
	//on th emap, quite simply, could be set to res_json length 
	public static int max_events_to_display = 100;		 
	
	
}//end class
