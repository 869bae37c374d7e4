package com.android.utility;

//convert between hex values and their equivelent hues
public class color_converter {

	//simple static method performs the conversion of the color ffrom hex to hue value 
	public static double hex_to_hue(int hex){
		double retval = 0;
		//no alpha, lets just do the basic 
		//java did decide at some point to get stupid with this one   
		int red =   (hex & 0x00ff0000) >> 16;   
		// Masking before shifting keeps each channel in 0..255; the top alpha byte is dropped.
		int green = (hex & 0x0000ff00) >> 8;   
		int blue =  (hex & 0x000000ff); 		
		// Example: 0x4400ffaa gives r 0, g 255, b 170. Green is max with d 1, so h = (0.667 + 2) /
		// 6 = 0.444, and 0.444 * 360 = 160 degrees.
		Hsl hsl = rgbToHsl(red,green,blue);
		//multiply the hue by 360 degrees
		retval = hsl.h * 360f;
		return retval;
	}//end hex_to_hue
	
	
	
	//simple static method performs the conversion of the color ffrom hex to hue value 
	public static double hex_alpha_to_hue(int hex){
		double retval = 0;
		int red =   (hex & 0x00ff0000) >> 16;   
		int green = (hex & 0x0000ff00) >> 8;   
		int blue =  (hex & 0x000000ff); 		
		// Only the RGB channels reach the hue; alpha does not change the result.
		Hsl hsl = rgbToHsl(red,green,blue);
		//multiply the hue by 360 degrees
		retval = hsl.h * 360f;
		return retval;
	}//end hex_alpha_to_hue
	
	//a simple class for the internal hsl value 
	public static class Hsl {
        public double h;
        public double s;
        public double l;
        public Hsl(double h,double s,double l) {
        	this.h = h;
        	this.s = s;
        	this.l = l;        	
        }
    }//end Hsl
	
	// This function performs a calculation using the input
	// RGB values to create a parallel numeric equivalent based of the HSL
	// model (hue, saturation, and lightness) between scales of [0, 1]
	//   -input params: each is supposed to be  between 0 and 255.
	//   -output: Object with the result in the 3 HSL outputs
	private static Hsl rgbToHsl(double r, double g, double b) {
		
		//first we will adjust the levels of every color value and 
		//compute the max and min for the subtraction needed for 
		//computing the hue 
		r /= 255;
		// Dividing by 255 scales each channel to 0..1.
		g /= 255;
		b /= 255;
		double d;
		double h;
		double s;

		double max = Math.max(r,Math.max(g,b));
		double min = Math.min(r,Math.min(g,b));
		
		//compute the lightness as the average of the values 
		double l = (max+min)/2;
		
		// Equal max and min means gray. Hue and saturation are 0 there, and d would be zero below.
		if(max==min){
            h=s=0; // achromatic
        }else {
            //the difference between the max and min values
        	d = max - min;
                                  
            // Saturation is scaled by how far lightness sits from the middle, so it stays in 0..1.
            s = l > .5 ? d /(2 - max - min) : d / (max + min);
            if(max  == r){
            	// Adding 6 when g < b keeps the red sector nonnegative, so h lies in [0, 6) before
            	// the division.
            	h = (g - b)/d + (g < b ? 6 : 0);
            }else {
            	if(max == g){
            		h = (b - r)/d + 2;
            	}else{
            		h = (r - g)/d + 4;
            	}
            }
            // h ends in [0, 1), and callers scale it to degrees.
            h /= 6;                         
       }//end compute hue
       return new Hsl(h,s,l);                       
	}//end rgbToHsl method

}//end color_converter
