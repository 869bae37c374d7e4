package com.android.utility;

import android.os.AsyncTask;
import android.os.Handler;

import com.android.linqs.defaults;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

//performs all the coomunication details (right now for json, and 
//exposes the option of stopping everything...) 
public class communication {

	//the internal async task
	private AsyncTask<Void,Void,Void> _async_task;
	
	//this method stops everything 
	public void stop() {
		// Only the latest request can be stopped; each new post replaces the stored task.
		if(null == _async_task){
			utilities.log_error("invalid async task , nothing to stop");
		}else {
			// Even when cancelled, a running worker still posts the callback once doInBackground
			// returns.
			_async_task.cancel(true);
		}
		return;
	}//end stop
		
	//posts a json command to the server and reports the result through the callback
	public void post_http_request(String request_name,
							 JSONObject request_payload,
							 runnable_with_json callback,
							 int timeout_connection,
							 int timeout_socket){
		//declare all the temp variables			
		Handler post_callback_to_calling_thread = null;
		HttpClient client  = null;
		HttpPost post  = null;
		// A failure in setup is only logged and the task still starts. With a null client or post,
		// the worker logs and posts the callback with _code unchanged.
		try {
			//set the timeouts from the supplied values 
			HttpParams _http_parameters = new BasicHttpParams();
			// Both timeouts are in milliseconds.
			HttpConnectionParams.setConnectionTimeout(_http_parameters, timeout_connection);
	        HttpConnectionParams.setSoTimeout(_http_parameters, timeout_socket );
	        
	        //start by obtaining a reference to the calling thread
			post_callback_to_calling_thread = new Handler();
			//a client controls http operation
			client = new DefaultHttpClient(_http_parameters);
			//initialize basically the url to post against
			post = new HttpPost(defaults.server_name);
				        	        			
			//build the generic package
			JSONObject envelope = new JSONObject();
			//the command string names a collection of name/value pairs in the payload 
			envelope.put("command",request_name);
			//as is typically expected, this is the payload which is defined by the paramaters 
			envelope.put("payload",request_payload.toString());			
			//convert this JSON object to a string, sent as UTF-8 like the reply is read 
			StringEntity payload_as_string = new StringEntity(envelope.toString(), "UTF-8");					
			//assign the entity to this post request 
			post.setEntity(payload_as_string);
			//set the accept and content headers to denote we only work with json 
			post.setHeader("Accept", "application/json");
	        // The body is an envelope with the payload as an escaped string, e.g.
	        // {"command":"x","payload":"{\"a\":1}"}. A null request_payload throws here and is
	        // logged.
	        post.setHeader("Content-type", "application/json");
		}
		catch (Exception e) {
			utilities.log_error(e);
		}//end try catch
        
        //define an inner async task 
		class async_request extends AsyncTask<Void,Void,Void> {
									
			//constructor 
			public async_request(HttpClient arg_client,
					HttpPost arg_post,
					runnable_with_json arg_callback,
					Handler arg_handler){
				_client = arg_client; 
				_post = arg_post; 
				_callback = arg_callback; 
				_post_to_caller_thread = arg_handler; 
			}//end constructor
			
			//the webcalls are performed by the asyncronous thread
			@Override
			protected Void doInBackground(Void... params) {
				// Runs on the AsyncTask worker thread, off the thread that made the request.
				try {															
		        	//pretty obvious but for clarity lets check the arguments 
					//within the inner runner
					if(null == _client || 
							null == _post || 
							null == _callback ||
							null == _post_to_caller_thread){
						utilities.log_error("invalid arguments");
					} else {
						//so typically we should look at the code 
						HttpResponse response = _client.execute(_post);
						//obtain the status line of the response
						StatusLine status = response.getStatusLine();
						//if the status is not valid then we are in trouble (the user could retry I guess) 
						if(null != status){
							// Without a status line, _code keeps its prior value, 0 by default.
							_callback._code = status.getStatusCode();
						}
						
						utilities.log_info(String.format("response status %d", _callback._code));
						
						//the response status code should indeed be successful 
						if(200 == _callback._code){
							//extract the results 
							BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					        // The body is read only on a 200, and it must parse as a JSON array. A
					        // parse failure leaves _payload unchanged and _code set to the generic error.
					        StringBuilder builder = new StringBuilder();
					        
					        // Lines are rejoined with a newline, which the JSON parser treats as
					        // whitespace.
					        for ( String line = null; (line = reader.readLine()) != null; ){
					            builder.append(line).append("\n");
					        }
							//create a new json object
							JSONArray obj = new JSONArray(builder.toString());
							//copy this over to the payload field
							_callback._payload = obj;
						} //end ensure valid communication returned
						} //end has both client and runable
							} catch (Exception e) {
								utilities.log_error(e);
								//a failed request or reply is not reported as a success
								if(null != _callback)
									_callback._code = runnable_with_json.ERROR_CODE_GENERIC;
							}//end try catch
														
							//return to the calling thread
							if(null != _post_to_caller_thread &&
									null != _callback){
								// The callback is posted on every path, success or failure; the
								// receiver tells them apart by _code and _payload.
								_post_to_caller_thread.post(_callback);
							}//end ensure handler is valid 							
							
							return null;
						}//end doInBackground
								
						//define internal definitions 
						HttpClient _client;
						HttpPost _post;
						runnable_with_json _callback;
						Handler _post_to_caller_thread;
					};//end definition of inner asyncTask
					
					//to start this operation simply create and return an instnace if an the `async_request`
					_async_task = new async_request(client,post,callback,post_callback_to_calling_thread);
					//now run the post request followed by the callback response
					_async_task.execute();
	}//end post_http_request method
	
}//end communication
