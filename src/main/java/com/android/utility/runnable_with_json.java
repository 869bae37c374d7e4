package com.android.utility;

import org.json.JSONArray;

//the default base class for handling json requests
public class runnable_with_json implements Runnable {	
	
   /**
    * 0 is not an HTTP status, so a _code of 0 means no status was read.
    */
   static int ERROR_CODE_GENERIC = 0;
	
	//result code is defaulted to ERROR_CODE_GENERIC	
	public int _code = ERROR_CODE_GENERIC;
	
	//the json payload received 
	public JSONArray _payload;
	
	//run does nothing by default; derive, then override 
	@Override
	public void run(){
		// Subclasses override run to read _code and _payload on the calling thread.
		utilities.log_error("run not implemented, override this...");
		return; 
	}//end run 'override'
    
}//end runnable_with_json
