package com.android.utility;

import android.view.View;

import org.json.JSONObject;

// simple Onclick listener that works with JSON objects   
public class click_with_json implements View.OnClickListener {

	//allow an empty contructor
	public click_with_json(){ };
	
	//contructor takes a JSON object as argument
	public click_with_json(JSONObject in_json){
		// The reference is kept as given, so later changes to the object are seen at click time.
		_json = in_json;
	}
	
	//default handler is to do nothing 
	@Override
	public void onClick(View v) {
		//do nothing 
	}

	//the internal JSON object 
	public JSONObject _json;
}
