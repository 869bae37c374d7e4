/*
 * Shows alerts fetched from a backend for a chosen map location and radius, draws each one as a
 * colored marker on an embedded Google map, and lets the user open, delete or vote on them. The
 * fragment lifecycle drives it: onCreateView inflates the layout, onResume restores saved state
 * from SharedPreferences and then calls initialize, and onDestroyView saves state and stops the
 * timers. initialize wires the views and starts two repeating timers, one refetching alerts and
 * one polling for a broadcast message. Every request goes through communication.post_http_request
 * with a local runnable_with_json subclass whose run reads _code and _payload. Successful alert
 * responses land in _data, and update_list rebuilds both the list and the markers from it.
 */
package com.android.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.linqs.MainActivity;
import com.android.linqs.R;
import com.android.linqs.defaults;
import com.android.utility.animations;
import com.android.utility.click_with_json;
import com.android.utility.communication;
import com.android.utility.runnable_with_json;
import com.android.utility.utilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class fragment_activity extends Fragment implements fragment_base {
    /**
     * Equivalent to calling the public constructor, so it has the same registration side effect on
     * MainActivity.bundle.
     */
    static public fragment_activity create() {
        return new fragment_activity();
    }

    /**
     * Each construction overwrites MainActivity.bundle._activity with the newest instance. Both
     * flags start false, so the first onResume runs initialize.
     */
    public fragment_activity() {
        utilities.log_info("CTOR");
        MainActivity.bundle._activity = this;
        _initialized = false;
        _require_refresh = false;
    }

    static String REFRESHING_EVENTS = "Refreshing events...";
    static String ERROR_SELECT_LOCATION = "Please select a location on the map to fetch events";
    static String ERROR_NO_EVENTS_FOUND = "No events found...";
    static String ERROR_COMMUNICATION_BACKEND = "Unable to commmunicate with backend...";
    static String ERROR_DELETE_ALERT = "An error occurred while attempting to delete this alert...";
    static String ERROR_VOTE = "An error occurred while submitting your vote";
    static String SUCCESS_VOTE = "Your vote has been submitted successfully";
    static String FORBIDDEN_VOTE = "Your vote will not be submitted as you have already submitted a vote for this message previously";

    /**
     * Only sets a flag. The reset happens in the next initialize while online, which clears the
     * stored data and location so that the location is taken afresh from the map screen.
     */
    public void require_refresh() {
        _require_refresh = true;
    }
    /**
     * Runs on each onResume while _initialized is false. A view lookup that returns null logs and
     * returns before _initialized is set, so the whole setup is retried on the next resume;
     * exceptions are handled the same way. Once past the lookups it sets _initialized even when
     * offline or when MainActivity.bundle._map is null, so the initial fetch below is skipped for
     * this view, although the periodic timers are already running by then.
     */
    public void initialize() {
        try {
            if (_root == null) {
                utilities.log_error("_root = null");
                return;
            }
            _layout_content = (LinearLayout)_root.findViewById(R.id.layout_content);
            if (_layout_content == null) {
                utilities.log_error("_layout_content = null");
                return;
            }
            _group = (ViewGroup)_root.findViewById(R.id.container);
            if (_group == null) {
                utilities.log_error("_group = null");
                return;
            }
            _v_scroll_view = (ScrollView)_root.findViewById(R.id.scroll_view_events);
            if (_v_scroll_view == null) {
                utilities.log_error("_v_scroll_view = null");
                return;
            }
            _i_spinr = _root.findViewById(R.id.loading_spinner);
            if (_i_spinr == null) {
                utilities.log_error("_i_spinr = null");
                return;
            }
            _b_goto_map = (Button)_root.findViewById(R.id.navigate_to_map);
            if (_b_goto_map == null) {
                utilities.log_error("_b_goto_map = null");
                return;
            }
            _b_goto_post = (Button)_root.findViewById(R.id.navigate_to_post);
            if (_b_goto_post == null) {
                utilities.log_error("_b_goto_post = null");
                return;
            }
            _b_gs_goto_map = (Button)_root.findViewById(R.id.get_started_navigate_to_map);
            if (_b_gs_goto_map == null) {
                utilities.log_error("_b_gs_goto_map = null");
                return;
            }
            _b_refresh = (Button)_root.findViewById(R.id.refresh);
            if (_b_refresh == null) {
                utilities.log_error("_b_refresh = null");
                return;
            }
            _tv_summary = (TextView)_root.findViewById(R.id.summary);
            if (_tv_summary == null) {
                utilities.log_error("_tv_summary = null");
                return;
            }
            // The map fragment is looked up in the hosting activity's fragment manager, so it is
            // reached through getActivity().
            FragmentManager fm = getActivity().getFragmentManager();
            if (fm == null) {
                utilities.log_error("fm = null");
                return;
            }
            _map_raw = fm.findFragmentById(R.id.map_activity);
            if (_map_raw == null) {
                utilities.log_error("raw = null");
                return;
            }
            MapFragment map_fragment = (MapFragment)_map_raw;
            // A null map aborts setup like a missing view, leaving _initialized false so the next
            // resume retries.
            _map = map_fragment.getMap();
            if (_map == null) {
                utilities.log_error("map = null");
                return;
            }
            // A fresh snapshot from the map screen replaces the one restored by restore_state.
            // When the map screen has none, the restored snapshot, if any, is kept and used as the
            // content background.
            Bitmap map_view = MainActivity.bundle._map.get_mapview();
            if (map_view != null) {
                _map_view = map_view;
            }
            if (_map_view != null) {
                _layout_content.setBackgroundDrawable(new BitmapDrawable(getResources(), _map_view));
            }

            // The Handler binds to the thread running initialize, which is the main thread when it
            // is called from onResume. Timer tasks run on each Timer's own background thread, so
            // they only post here, and the fetches and their view updates run on the main thread.
            final Handler _post_to_calling_thread = new Handler();
            final Runnable _callback = new Runnable() {
                public void run() {
                    fetch_data(_loc,_rad);
                }
            };
            final Runnable _callback_broadcast = new Runnable() {
                public void run() {
                    fetch_message();
                }
            };
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    _post_to_calling_thread.post(_callback);
                }
            };
            TimerTask task_broadcast = new TimerTask() {
                @Override
                public void run() {
                    _post_to_calling_thread.post(_callback_broadcast);
                }
            };
            _timer = new Timer();
            // Both timers repeat at a fixed rate, and each first run is delayed by one full
            // period: a period of P ms first fires P ms after initialize. Each run uses _loc and
            // _rad as they are when the task fires.
            _timer.scheduleAtFixedRate(task,defaults.data_refetch_timeout,defaults.data_refetch_timeout);
            _timer_broadcast = new Timer();
            _timer_broadcast.scheduleAtFixedRate(task_broadcast,defaults.message_refetch_timeout,defaults.message_refetch_timeout);
            // Shared by the toolbar button and the getting-started button. The current center and
            // radius are handed to the map screen before reset_state clears them here. When the
            // user comes back, the list takes the location from the map screen and fetches anew.
            View.OnClickListener fn_navigate_to_map = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (MainActivity.bundle._map == null) {
                            utilities.log_error("_map = null");
                            return;
                        }
                        MainActivity.bundle._map.set_location(_loc);
                        MainActivity.bundle._map.set_radius(_rad);
                        reset_state();
                        animations.flip(getFragmentManager(),MainActivity.bundle._map,"_map");
                    } catch (Exception e) {
                        utilities.log_error(e);
                    }
                }
            };
            View.OnClickListener fn_navigate_to_post = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainActivity.bundle._post == null) {
                        utilities.log_error("_post = null");
                        return;
                    }
                    animations.flip(getFragmentManager(),MainActivity.bundle._post,"_post");
                }
            };
            // Fetches at once for the current center, without the delay used elsewhere; a null
            // _loc sends the user to the map screen instead.
            View.OnClickListener fn_refresh = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    utilities.show_toast(getActivity(),REFRESHING_EVENTS);
                    fetch_data(_loc,_rad);
                }
            };
            _b_refresh.setOnClickListener(fn_refresh);
            _b_goto_map.setOnClickListener(fn_navigate_to_map);
            _b_goto_post.setOnClickListener(fn_navigate_to_post);
            _b_gs_goto_map.setOnClickListener(fn_navigate_to_map);

            if (utilities.is_online(getActivity(),true)) {
                // A pending require_refresh drops the stored data and location here, so the branch
                // below takes the location from the map screen and fetches anew.
                if (_require_refresh) {
                    reset_state();
                }

                // A location already restored from preferences wins over the map screen's one. The
                // map's radius is taken only together with its location.
                if (MainActivity.bundle._map != null) {
                    LatLng loc = MainActivity.bundle._map.get_location();
                    Double rad = MainActivity.bundle._map.get_radius();
                    if (_loc == null) {
                        _loc = loc;
                        _rad = rad;
                    }
                    // Without a valid location, only the getting-started layout is shown, and its
                    // button leads to the map screen.
                    if (utilities.is_valid(_loc) == false) {
                        utilities.show_view(_root, R.id.layout_content, View.GONE);
                        utilities.show_view(_root, R.id.layout_getting_started, View.VISIBLE);
                    } else {
                        utilities.set_text(_root, R.id.title_latlon, _loc.toString());
                        utilities.set_text(_root, R.id.title_rad, String.format("Radius: %s Miles", _rad.toString()));
                        // Data restored from preferences is shown straight away. Otherwise the
                        // first fetch runs after defaults.data_fetch milliseconds through a
                        // one-shot timer.
                        if (_data == null) {
                            fetch_data_after(defaults.data_fetch);
                        } else {
                            update_list();
                        }
                    }
                }
            }
            _initialized = true;
        } catch (Exception e) {
            utilities.log_error(e);
        }
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
    }
    @Override
    public void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        try {
            // The inflater is kept for add_item, which inflates one row per alert into _group. A
            // failed inflation is only logged, and initialize then stops at its first check
            // because _root is null.
            _inflater = inflater;
            _root = inflater.inflate(R.layout.fragment_activity, container, false);
            if (_root == null) {
                utilities.log_error("_root = null");
            }
        } catch (Exception e) {
            utilities.log_error(e);
        }
        return _root;
    }
    @Override
    public void onResume() {
        // restore_state runs on every resume before initialize, so initialize sees the saved data,
        // location, snapshot and selection. When the view was not destroyed, initialize is
        // skipped, and the restored values only take effect on the next update_list or fetch.
        super.onResume();
        restore_state();
        if (_initialized == false) {
            initialize();
        }
    }
    @Override
    public void onDestroyView() {
        // State is saved before the view is torn down. Cancelling both timers stops their periodic
        // refetches, and clearing _initialized makes the next onResume wire the new view again.
        super.onDestroyView();
        save_state();
        if (_timer != null) {
            _timer.cancel();
        }
        if (_timer_broadcast != null) {
            _timer_broadcast.cancel();
        }
        utilities.destroy_view(_root);
        _initialized = false;
    }

    /**
     * Sends the id, wrapped in a one-element JSON array, together with the given origin to the
     * delete_alert endpoint. On HTTP 200 the response array replaces _data and a refetch is
     * scheduled 1 ms later, so the list is redrawn from get_alerts rather than from the delete
     * response. Any other status shows ERROR_DELETE_ALERT.
     */
    public void delete_data(String id, String origin) {
        try {
            if (id == null) {
                utilities.log_error("Invalid id");
                return;
            }
            else if (origin == null) {
                utilities.log_error("Invalid origin");
                return;
            }

            JSONObject payload = new JSONObject();
            String[] ids = {
                    id
            };
            payload.put("id",utilities.string_array_to_json_array(ids));
            payload.put("origin",origin);

            // Declared locally so that run can reach this fragment's fields. run reads _code and
            // _payload from runnable_with_json and hides the spinner first in every outcome.
            class runnable_with_json_override extends runnable_with_json {
                @Override public void run() {
                    try {
                        _i_spinr.setVisibility(View.INVISIBLE);

                        switch (_code)
                        {
                            case HttpsURLConnection.HTTP_OK:
                            {
                                _data = _payload;
                                fetch_data_after(1);
                            }
                            break;
                            default:
                                utilities.show_toast(getActivity(),ERROR_DELETE_ALERT);
                                break;
                        }
                    } catch (Exception e) {
                        utilities.log_error(e);
                    }
                }
            };

            runnable_with_json_override callback = new runnable_with_json_override();

            // The spinner is shown just before the request. It is hidden again in the callback or,
            // if building or sending the request throws, in the catch below.
            _i_spinr.setVisibility(View.VISIBLE);
            communication com_instance = new communication();
            com_instance.post_http_request("delete_alert",
                    payload,
                    callback,
                    5000,
                    5000);
        } catch (Exception e) {
            _i_spinr.setVisibility(View.INVISIBLE);
            utilities.log_error(e);
        }

    }

    /**
     * type is sent as vote_type; add_item passes 1 from the upvote button and 2 from the downvote
     * button. On HTTP 200 the response becomes _data, a refetch is scheduled 1 ms later and
     * SUCCESS_VOTE is shown. HTTP 403 shows FORBIDDEN_VOTE, and any other status shows ERROR_VOTE.
     */
    public void vote(String id, String origin, int type) {
        try {
            if (id == null) {
                utilities.log_error("Invalid id");
                return;
            }
            else if (origin == null) {
                utilities.log_error("Invalid origin");
                return;
            }
            JSONObject payload = new JSONObject();
            payload.put("id",id);
            payload.put("origin",origin);
            payload.put("vote_type",type);

            class runnable_with_json_override extends runnable_with_json {
                @Override public void run() {
                    try {
                        _i_spinr.setVisibility(View.INVISIBLE);
                        switch (_code){
                            case HttpsURLConnection.HTTP_OK:
                            {
                                _data = _payload;
                                fetch_data_after(1);
                                utilities.show_toast(getActivity(),SUCCESS_VOTE);
                            }
                            break;

                            case HttpsURLConnection.HTTP_FORBIDDEN:
                                utilities.show_toast(getActivity(),FORBIDDEN_VOTE);
                                break;

                            default:
                                utilities.show_toast(getActivity(),ERROR_VOTE);
                                break;
                        }
                    } catch (Exception e) {
                        utilities.log_error(e);
                    }
                }
            };
            runnable_with_json_override callback = new runnable_with_json_override();
            _i_spinr.setVisibility(View.VISIBLE);
            communication com_instance = new communication();
            com_instance.post_http_request("vote",
                    payload,
                    callback,
                    5000,
                    5000);
        } catch (Exception e) {
            _i_spinr.setVisibility(View.INVISIBLE);
            utilities.log_error(e);
        }
    }

    /**
     * Posts the center and radius to get_alerts, with the radius sent under accuracy and the
     * categories taken from defaults.query_categories. A null location shows ERROR_SELECT_LOCATION
     * and flips to the map screen without sending anything. On HTTP 200 the response array
     * replaces _data and update_list redraws the list and markers. Any other status shows
     * ERROR_COMMUNICATION_BACKEND and keeps the old list.
     */
    public void fetch_data(LatLng loc, Double rad) {
        try {
            if (loc == null) {
                utilities.show_toast(getActivity(),ERROR_SELECT_LOCATION);
                animations.flip(getFragmentManager(),MainActivity.bundle._map,"_map");
                utilities.log_error("invalid location data, please make sure something is selected on the map");
                return;
            }
            // The content layout is made visible and the getting-started one hidden before the
            // request, whatever its outcome.
            utilities.show_view(_root,R.id.layout_content,View.VISIBLE);
            utilities.show_view(_root, R.id.layout_getting_started, View.INVISIBLE);
            JSONObject payload = new JSONObject();
            payload.put("accuracy",rad);
            payload.put("latitude",loc.latitude);
            payload.put("longitude",loc.longitude);
            payload.put("categories",utilities.int_array_to_json_array(defaults.query_categories));

            class runnable_with_json_override extends runnable_with_json {
                @Override public void run() {
                    try {
                        _i_spinr.setVisibility(View.INVISIBLE);
                        switch (_code)
                        {
                            case HttpsURLConnection.HTTP_OK:
                            {
                                _data = _payload;
                                update_list();
                            }
                            break;

                            default:
                                utilities.show_toast(getActivity(),ERROR_COMMUNICATION_BACKEND);
                                break;
                        }
                    } catch (Exception e) {
                        utilities.log_error(e);
                    }
                }
            };
            runnable_with_json_override callback = new runnable_with_json_override();
            _i_spinr.setVisibility(View.VISIBLE);
            communication com_instance = new communication();
            com_instance.post_http_request("get_alerts",
                    payload,
                    callback,
                    5000,
                    5000);
        } catch (Exception e) {
            _i_spinr.setVisibility(View.INVISIBLE);
            utilities.log_error(e);
        }
    }

    /**
     * Polled by the broadcast timer with the user's origin. On HTTP 200 only the first element of
     * the returned array is shown, as a dialog with its title and content; other statuses are
     * ignored without any message. An empty array makes getJSONObject(0) throw, the catch logs it,
     * and no dialog appears.
     */
    public void fetch_message() {
        try {
            JSONObject payload = new JSONObject();
            payload.put("origin",MainActivity.bundle._origin);
            class runnable_with_json_override extends runnable_with_json {
                @Override public void run() {
                    try {
                        _i_spinr.setVisibility(View.INVISIBLE);
                        switch (_code)
                        {
                            case HttpsURLConnection.HTTP_OK:
                            {
                                JSONObject json_item = _payload.getJSONObject(0);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(json_item.getString("title"));
                                builder.setMessage(json_item.getString("content"));
                                // The listener does nothing, so pressing the button just closes
                                // the dialog.
                                builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                builder.show();
                            }
                            break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        utilities.log_error(e);
                    }
                }
            };
            runnable_with_json_override callback = new runnable_with_json_override();
            _i_spinr.setVisibility(View.VISIBLE);
            communication com_instance = new communication();
            com_instance.post_http_request("get_message",
                    payload,
                    callback,
                    5000,
                    5000);
        } catch (Exception e) {
            _i_spinr.setVisibility(View.INVISIBLE);
            utilities.log_error(e);
        }
    }

    /**
     * Schedules fetch_data with the center and radius current when the task fires, not when this
     * method is called. The Handler is created on the calling thread, which must have a Looper;
     * here that is the main thread.
     */
    public void fetch_data_after(long delay) {
        try {
            final Handler _post_to_calling_thread = new Handler();
            final Runnable _callback = new Runnable() {
                public void run() {
                    fetch_data(_loc,_rad);
                }
            };
            // A separate one-shot Timer per call, cancelled once its task has run. The delay is in
            // milliseconds, so fetch_data_after(1) refetches almost at once.
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    _post_to_calling_thread.post(_callback);
                    timer.cancel();
                }
            };
            timer.schedule(task, delay);
        } catch (Exception e) {
            utilities.log_error(e);
        }
    }
    /**
     * Rebuilds everything from _data. Markers are cleared from the map and rows from _group, then
     * each item gets a view_index equal to its position in _data before add_item draws it. A null
     * or empty _data shows "Found 0 events" and ERROR_NO_EVENTS_FOUND.
     */
    public void update_list() {
        try {
            int items_count = 0;
            _map.clear();
            _group.removeAllViews();
            if (_data != null) {
                items_count = _data.length();
                if (items_count != 0) {
                    // add_item inserts each row at index 0, so the list ends up in reverse order:
                    // with three items, item 2 is on top and item 0 sits at child index 2.
                    for (int i = 0; i < items_count; ++i) {
                        JSONObject json_item = _data.getJSONObject(i);
                        json_item.put("view_index",i);
                        add_item(json_item);
                    }
                }
            }
            _tv_summary.setText(String.format("Found %d events", items_count));
            if (items_count == 0) {
                utilities.show_toast(getActivity(),ERROR_NO_EVENTS_FOUND);
            }
            else {
                utilities.log_info("scrolling to focus");
                // _selected is the child index recorded by the details click, so it points at the
                // same row only while the data keeps its order and length. An index beyond the
                // rows yields null, and the scroll is skipped.
                View child_view = _group.getChildAt(_selected);
                if (child_view == null) {
                    utilities.log_error("Invalid child view");
                    return;
                }
                // Posting defers the scroll until after the pending layout pass, when getTop holds
                // the row's real position inside the scroll view.
                _v_scroll_view.post(new Runnable() {
                    @Override
                    public void run() {
                        _v_scroll_view.scrollTo(child_view.getLeft(), child_view.getTop());
                    }
                });
            }
        } catch (Exception e) {
            utilities.log_error(e);
        }
    }

    /**
     * Inflates one row for an alert, wires its four buttons, fills its texts and adds a map
     * marker. A missing widget logs and returns before the row is added. A missing JSON key throws
     * and is caught; for latitude or longitude that happens after the row is already added, so the
     * row appears without a marker.
     */
    public void add_item(JSONObject value) {
        try {
            if (_inflater == null) {
                utilities.log_error("invalid inflater object");
                return;
            }
            if (_group == null) {
                utilities.log_error("invalid container object");
                return;
            }

            ViewGroup view = (ViewGroup)_inflater.inflate(R.layout.list_view_activity,_group,false);
            if (view ==null) {
                utilities.log_error("failed obtaining list_view_activity object");
                return;
            }

            Button delete_alert = (Button)view.findViewById(R.id.delete);
            if (delete_alert ==null) {
                utilities.log_error("failed obtaining delete button");
                return;
            }

            Button upvote = (Button)view.findViewById(R.id.upvote);
            if (upvote ==null) {
                utilities.log_error("failed obtaining upvote button");
                return;
            }

            Button downvote = (Button)view.findViewById(R.id.downvote);
            if (downvote ==null) {
                utilities.log_error("failed obtaining downvote button");
                return;
            }

            Button details = (Button)view.findViewById(R.id.view_details);
            if (details ==null) {
                utilities.log_error("failed obtaining details button");
                return;
            }
            // Each listener holds its own item as _json, so its handler acts on the row that was
            // tapped.
            click_with_json fn_click_item = new click_with_json(value) {
                @Override
                public void onClick(View v) {
                    if (MainActivity.bundle._activity_details == null) {
                        utilities.log_error("_activity_details = null");
                        return;
                    }
                    if (_json == null) {
                        utilities.log_error("invalid json object");
                        return;
                    }
                    try {
                        // The row's current child index is stored so that update_list can scroll
                        // back to it after the user returns from the details screen.
                        _selected = _group.indexOfChild(view);
                        // The details screen receives the item together with the list's center and
                        // radius before it is flipped in.
                        MainActivity.bundle._activity_details.set_activity_details(_json);
                        MainActivity.bundle._activity_details.set_center(_loc);
                        MainActivity.bundle._activity_details.set_radius(_rad);
                        animations.flip(getFragmentManager(),MainActivity.bundle._activity_details,"_activity_details");
                    } catch (Exception e) {
                        utilities.log_error(e);
                    }
                }
            };
            click_with_json fn_delete_item = new click_with_json(value) {
                @Override
                public void onClick(View v) {
                    if (_json == null) {
                        utilities.log_error("invalid json object");
                        return;
                    }
                    try {
                        // Deletes by the item's id, sending the user's origin from
                        // MainActivity.bundle rather than the item's origin.
                        delete_data(_json.getString("id"),MainActivity.bundle._origin);
                    } catch (Exception e) {
                        utilities.log_error(e);
                    }
                }
            };
            click_with_json fn_upvote = new click_with_json(value) {
                @Override
                public void onClick(View v) {
                    if (_json == null) {
                        utilities.log_error("invalid json object");
                        return;
                    }
                    try {

                        vote(_json.getString("id"),MainActivity.bundle._origin,1);

                    } catch (Exception e) {
                        utilities.log_error(e);
                    }
                }
            };
            click_with_json fn_downvote = new click_with_json(value) {
                @Override
                public void onClick(View v) {
                    if (_json == null) {
                        utilities.log_error("invalid json object");
                        return;
                    }
                    try {
                        vote(_json.getString("id"),MainActivity.bundle._origin,2);
                    } catch (Exception e) {
                        utilities.log_error(e);
                    }
                }
            };
            details.setOnClickListener(fn_click_item);
            delete_alert.setOnClickListener(fn_delete_item);
            upvote.setOnClickListener(fn_upvote);
            downvote.setOnClickListener(fn_downvote);

            // Own messages can be deleted but not voted on; others' messages the other way round
            String message_origin = value.getString("origin");
            if (message_origin == null) {
                utilities.log_error("origin missing in message");
            }
            else if (message_origin.compareTo(MainActivity.bundle._origin) != 0) {
                utilities.log_error(String.format("message origin : %s , activity origin: %s",message_origin, MainActivity.bundle._origin));
                delete_alert.setVisibility(View.GONE);
            }
            else {
                upvote.setVisibility(View.GONE);
                downvote.setVisibility(View.GONE);
            }

            // The votes value fills the credibility text.
            utilities.set_text(view, R.id.txt_title, value.getString("title"));
            utilities.set_text(view, R.id.txt_content, value.getString("content"));
            utilities.set_text(view,R.id.txt_credibility,value.getString("votes"));

            // One parsed timestamp feeds both the absolute time label and the elapsed-time label.
            Date timestamp = utilities.string_to_date(value.getString("timestamp"));
            utilities.set_time_as_string(view, R.id.txt_timestamp, timestamp);
            utilities.set_elapsed_time_as_string(view, R.id.txt_duration, timestamp);
            utilities.set_text(view, R.id.txt_category, utilities.get_category_string((value.getInt("category"))));
            utilities.set_bg_color(view, R.id.txt_category, utilities.get_color_for_category(value.getInt("category")));
            // Inserting at index 0 puts the most recently added item on top, which is the reversal
            // that update_list relies on.
            _group.addView(view,0);

            // The marker hue comes from the item's category, and its content, not its title,
            // becomes the marker title.
            float icon_hue = (float)(utilities.get_hue_for_category(value.getInt("category")));
            LatLng _location = new LatLng(value.getDouble("latitude"), value.getDouble("longitude"));
            MarkerOptions mkopt = new MarkerOptions();
            mkopt.position(_location);
            mkopt.title(value.getString("content"));
            mkopt.icon(BitmapDescriptorFactory.defaultMarker(icon_hue));
            _map.addMarker(mkopt);
            // The camera moves to each marker in turn, ending on the last item added.
            _map.moveCamera(CameraUpdateFactory.newLatLngZoom(_location, defaults.zoom_level));
        } catch (Exception e) {
            utilities.log_error(e);
        }
    }
    /**
     * Clears the stored alerts, the selection, the location and the pending-refresh flag; the
     * snapshot and radius are kept. No view is touched here; the next initialize or fetch acts on
     * the cleared values.
     */
    @Override
    public void reset_state() {
        utilities.log_info("reset_state");
        try {
            _data = null;
            _selected = 0;
            _loc = null;
            _require_refresh = false;
            _bundle.clear();
        } catch (Exception e) {
            utilities.log_error(e);
        }
    }
    /**
     * Writes one JSON object under key save_data in the private com.android.linqs preferences
     * file. Alerts are stored only when present, the location only together with the radius, and
     * the snapshot as Base64 of its PNG encoding; the selected index is always stored. commit
     * writes synchronously, so the data is saved before onDestroyView goes on.
     */
    @Override
    public void save_state() {
        utilities.log_info("save_state");
        try {
            JSONObject save_data = new JSONObject();
            if (_data != null) {
                utilities.log_info("Saving activity data");
                save_data.put("alert_data",_data);
            }
            if (_loc != null) {
                utilities.log_info("Saving location data");
                save_data.put("latitude",_loc.latitude);
                save_data.put("longitude",_loc.longitude);
                save_data.put("radius",_rad);
            }
            if (_map_view != null) {
                utilities.log_info("Saving map view");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                _map_view.compress(Bitmap.CompressFormat.PNG,100,stream);
                String img_data = Base64.encodeToString(stream.toByteArray(),Base64.DEFAULT);
                save_data.put("bitmap",img_data);
            }
            utilities.log_info("Saving selected index");
            save_data.put("selected_index",_selected);
            SharedPreferences.Editor preferences = getActivity().
                    getSharedPreferences("com.android.linqs", Context.MODE_PRIVATE)
                    .edit();
            preferences.putString("save_data",save_data.toString());
            preferences.commit();
        } catch (Exception e) {
            utilities.log_error(e);
        }
    }
    /**
     * Reads back what save_state wrote, key by key. A key missing from the saved object leaves its
     * field as it was, except _data, which is always cleared first. When nothing was saved, the
     * fallback value is not a JSON object, so parsing throws, the catch logs it, and every field
     * but _data keeps its value.
     */
    @Override
    public void restore_state() {
        utilities.log_info("restore_state");
        try {
            _data = null;
            String value = getActivity().
                    getSharedPreferences("com.android.linqs",Context.MODE_PRIVATE)
                    .getString("save_data","default");

            if (value == null) {
                utilities.log_error("value = null") ;
                return;
            }
            utilities.log_info(value);
            JSONObject save_data = new JSONObject(value);
            if (save_data.has("alert_data")) {
                utilities.log_info("Retrieving alert data");
                _data = save_data.getJSONArray("alert_data");
            }
            // Location and radius are restored only as a trio, matching how save_state writes
            // them.
            if (save_data.has("latitude") && save_data.has("longitude") && save_data.has("radius")) {
                utilities.log_info("Retrieving location info");
                _loc = new LatLng(save_data.getDouble("latitude"),save_data.getDouble("longitude"));
                _rad = save_data.getDouble("radius");
            }
            if (save_data.has("bitmap")) {
                String img_data = save_data.getString("bitmap");
                // Reverses save_state, turning Base64 text into PNG bytes and then a Bitmap.
                // initialize uses that Bitmap as the content background unless the map screen
                // offers a newer one.
                byte[] imageAsBytes = Base64.decode(img_data.getBytes(), Base64.DEFAULT);
                _map_view =  BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            }
            if (save_data.has("selected_index")) {
                utilities.log_info("Retrieving selected index");
                _selected =   save_data.getInt("selected_index");
            }
        } catch (Exception e) {
            utilities.log_error(e);
        }
    }

    /**
     * Index of the last row whose details were opened, used by update_list to scroll back. It is
     * saved and restored across view recreation, and reset_state sets it back to 0.
     */
    private Integer _selected = 0;
    /**
     * Last alert array received from the backend; null means nothing is loaded, which makes
     * initialize schedule a fetch.
     */
    private JSONArray _data;
    /**
     * Snapshot of the map screen, drawn as the content background and persisted as Base64 PNG.
     */
    private Bitmap _map_view;
    private View _root;
    /**
     * Periodic timers for alert refetch and message polling, created in initialize and cancelled
     * in onDestroyView.
     */
    private Timer _timer,_timer_broadcast;
    /**
     * Query center; null means no location has been chosen or it was cleared by reset_state.
     */
    private LatLng _loc;
    /**
     * Query radius, shown in the title as miles and sent to get_alerts as accuracy.
     */
    private Double _rad;
    private GoogleMap _map;
    private Fragment _map_raw;
    private Button _b_goto_map, _b_goto_post,_b_refresh,_b_gs_goto_map;
    private TextView _tv_summary;
    /**
     * Loading indicator shown while a request is outstanding.
     */
    private View _i_spinr;
    /**
     * Tells onResume whether the current view is already wired.
     */
    private boolean _initialized;
    /**
     * Asks the next initialize, when online, to call reset_state before choosing a location.
     */
    private boolean _require_refresh;
    private ViewGroup _group;
    private ScrollView _v_scroll_view;
    private LayoutInflater _inflater;
    private LinearLayout _layout_content;
}
