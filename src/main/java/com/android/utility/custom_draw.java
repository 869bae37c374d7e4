package com.android.utility;

import android.graphics.Bitmap;
import android.view.View;

//drawing helpers for the custom views
public class custom_draw {

	//how far, in pixels, each pixel is averaged with its neighbours
	static int blur_radius = 8;

	//returns a blurred copy of the source bitmap (a box blur, horizontal then vertical),
	//or null when there is nothing to blur
	public static Bitmap blur(View view, Bitmap source){
		Bitmap out = null;
		try{
			if(source == null)
				utilities.log_error("invalid source bitmap");
			else{
				int width = source.getWidth();
				int height = source.getHeight();
				int[] pixels = new int[width * height];
				source.getPixels(pixels, 0, width, 0, 0, width, height);
				pixels = box_blur(box_blur(pixels, width, height, 1, width), width, height, width, 1);
				out = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			}
		}catch(Exception e){ utilities.log_error(e); }
		return out;
	}

	//averages each pixel with the blur_radius pixels on each side along one direction:
	//step is the distance between neighbours, line the distance between lines
	static int[] box_blur(int[] in, int width, int height, int step, int line){
		int[] out = new int[in.length];
		int lines = (step == 1) ? height : width;
		int length = (step == 1) ? width : height;
		for(int l = 0; l < lines; l++){
			int start = l * line;
			for(int i = 0; i < length; i++){
				int a = 0, r = 0, g = 0, b = 0, count = 0;
				for(int k = Math.max(0, i - blur_radius); k <= Math.min(length - 1, i + blur_radius); k++){
					int p = in[start + k * step];
					a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
					count++;
				}
				out[start + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
			}
		}
		return out;
	}
}//end custom_draw
