package com.android.utility;

//holds both the category name and color information associated with an organizational 
//grouping, e.g: food and drink, and nightlife 
public class category {

	/**
	 * Package-private, so categories are built only inside com.android.utility.
	 */
	category(String in_name, int in_color){
		name = in_name; 
		color = in_color;
	}
	
	//store the color and various names 
	public String name;
	public int color;

}//end category
