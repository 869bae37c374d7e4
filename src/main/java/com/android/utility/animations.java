package com.android.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Handler;
import android.view.View;

import com.android.linqs.R;

import java.util.Timer;
import java.util.TimerTask;

//a library for all the animations 
public class animations {
	
	//cross fade event between two views
	public static void cross_fade(final View from,
									View to,
									final int duration,
									final Runnable done){
		// Fades to in while from fades out; from becomes GONE only when its fade ends. The Handler
		// binds to the caller's Looper, so callers must be on a Looper thread.
		try {
			//make sure the arguments are valid 
			if(null == from || null == to){
				utilities.log_error("invalid arguments passed to crossfade");
			}else {
				 //the to view should initially be transparent
				to.setAlpha(0f);
		        // to starts at alpha 0 so it can fade in. Its listener is cleared so one left by
		        // an earlier fade on this view cannot hide it at the end.
		        to.setVisibility(View.VISIBLE);
		        //animate the alpha to 100%
		        to.animate()
		        	.alpha(1f)
		            .setDuration(duration)
		            .setListener(null);
		        
		        //a handler used to post the completion callback to the calling thread
		        final Handler _post_to_calling_thread = new Handler();
				//hide the from view once it has faded out
		        AnimatorListenerAdapter fn_on_animation_done = new AnimatorListenerAdapter() {
		            @Override
		            public void onAnimationEnd(Animator animation) {
		                from.setVisibility(View.GONE);
		                // done is optional; it is posted to the calling thread, not run inside the
		                // animator callback.
		                if(null != done)
		                	_post_to_calling_thread.post(done);
		            }
		        };

		        // This replaces any listener set earlier on from's animator.
		        from.animate()
		        	.alpha(0f)
		            .setDuration(duration)
		            .setListener(fn_on_animation_done);				
			}
		} catch (Exception e) {
			utilities.log_error(e);
		}//end try catch
	}//end cross_fade
		
	//this cross fade after a period of time 
	public static void cross_fade_after(final View from,
										final View to,
										final int duration,
										final int offset,
										final Runnable done){
		try {
			// The Timer fires on its own thread, so the fade is posted back to the caller's
			// thread, where views may be touched.
			final Handler _post_to_calling_thread = new Handler();
			final Runnable _callback = new Runnable(){				
				// The inner fade gets no callback, so done runs as soon as the fade starts, not
				// when it ends.
				@Override
				public void run() {
					 //perform the cross fade
					animations.cross_fade(from,to,duration,null);
					//report back the results 
					done.run();
				}//end run implementation
			};
			//prepare the timer 
			final Timer timer = new Timer();
			TimerTask task = new TimerTask(){
				@Override
			    public void run() {
			      _post_to_calling_thread.post(_callback);
			      //the one task is done, so the timer's thread ends
			      timer.cancel();
			    }//end run override 
			};
			//queue up the cross fade event
			timer.schedule(task, offset);
		} catch (Exception e) {
			utilities.log_error(e);
		}//end try catch
	}//end cross_fade_after

	//define a method to flip something onto the view
	public static void flip(FragmentManager fman,
									Fragment target,
									String identifier){
		try {
			// A null target pops the back stack. Otherwise target replaces R.id.content_flipper
			// and is pushed under identifier, so Back reverses the flip. identifier is only
			// checked when target is set.
			if(null == fman){
				utilities.log_error("invalid fragment manager");
			} else {
				//a null fragment is taken to mean the user wishes to 
				//step backwards, so the backstack is popped
				if(null == target){
					utilities.log_info("target = null, popping backstack");
					fman.popBackStack();
				}else if (null == identifier) {
					utilities.log_error("invalid fragment identifier");		
				}else {									
					//begin a new transaction to replace the previously added fragment 
					fman.beginTransaction()
						.setCustomAnimations(R.animator.card_flip_right_in, 
								R.animator.card_flip_right_out,
								R.animator.card_flip_left_in, 
								R.animator.card_flip_left_out)
						 .replace(R.id.content_flipper, target,identifier)
						 .addToBackStack(identifier)
						 .commit();
				}//end else valid fragment
			}//end else valid fragment manager
		} catch (Exception e) {
			utilities.log_error(e);
		}//end try catch
	}//end flip	
	
	//a method to remove a fragment 
	public static void remove_fragment(FragmentManager fman,Fragment target){
		try {
			if(null == fman){
				utilities.log_error("invalid fragment manager");
			}else if (null == target){
				utilities.log_error("invalid target");
			}else if (target.isAdded()) {
				utilities.log_info("removing fragment");
				fman.beginTransaction()
					.remove(target)
					.commit();
			}//end else verify flipper has been added to a parent
		} catch (Exception e) {
			utilities.log_error(e);
		}
	}//end remove_fragment
	
	//a flip event that occurs some small time after the fact 
	public static void flip_after(final FragmentManager fman,
									final Fragment target,
									int offset,
									final String identifier){
		try {
			//prepare the handler used to return to the calling thread
			final Handler _post_to_calling_thread = new Handler();
			final Runnable _callback = new Runnable(){				
				@Override
				public void run() {					
					//perform the flip
					animations.flip(fman,target,identifier);
				}
			};
			//prepare the timer 
			final Timer timer = new Timer();
			TimerTask task = new TimerTask(){
				@Override
			    public void run() {
			      _post_to_calling_thread.post(_callback);
			      //the one task is done, so the timer's thread ends
			      timer.cancel();
			    }//end run override 
			};
			//queue up the flip event 
			timer.schedule(task, offset);
		} catch (Exception e) {
			utilities.log_error(e);
		}//end try catch		
	}//end flip_after
	
}//end animations
