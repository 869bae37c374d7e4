/*
 * Shows a loading view, cross-fades it into the content container, and then puts the fragment held
 * in MainActivity.bundle._activity into that container. The constructor registers the instance in
 * the bundle. onResume runs initialize once per inflated view, and onDestroyView clears the flag.
 * The fragment replace runs in the callback given to the fade, so the swap is tied to the
 * animation and is not done directly in initialize.
 */
package com.android.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.linqs.MainActivity;
import com.android.linqs.R;
import com.android.utility.animations;
import com.android.utility.utilities;

public class fragment_flipper extends Fragment {

    public static fragment_flipper create() { return new fragment_flipper(); }

    private View _root;
    private View _v_content;
    private View _v_loading;
    /**
     * Package-private flag that onResume checks and onDestroyView clears.
     */
    boolean _initialized;

    public fragment_flipper()
    {
        MainActivity.bundle._flipper = this;
        _initialized = false;
    }

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
    }

    @Override
    public void onSaveInstanceState(Bundle args)
    {
        super.onSaveInstanceState(args);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public void initialize()
    {
        try {
            if (_root == null) { utilities.log_error("_root = null"); return;}

            _v_content = _root.findViewById(R.id.content_flipper);
            if (_v_content == null) { utilities.log_error("_v_content = null"); return;}

            _v_loading = _root.findViewById(R.id.content_loading);
            if (_v_loading == null) { utilities.log_error("_v_loading = null"); return;}

            // Runs later, from the animation. The fragment manager and the target fragment are
            // checked again at that point, because getFragmentManager returns null once this
            // fragment is detached.
            Runnable fn_run_on_done = new Runnable() {
                public void run() {
                    FragmentManager fm = getFragmentManager();
                    if (fm == null) { utilities.log_error("fm = null"); return;}
                    if (MainActivity.bundle._activity == null) { utilities.log_error("_activity = null"); return;}
                    // Replacing the container's content drops whatever fragment was there and
                    // shows the activity fragment from the bundle.
                    fm.beginTransaction().replace(R.id.content_flipper, MainActivity.bundle._activity).commit();
                }
            };

            // The callback is handed to the fade helper, so the swap follows the fade instead of
            // competing with it.
            animations.cross_fade_after(_v_loading, _v_content, 500, 500, fn_run_on_done);

            // Set before the swap happens, so a resume during the fade does not start a second
            // fade and a second replace.
            _initialized = true;

        } catch (Exception ex) { utilities.log_error(ex); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try {
            _root = inflater.inflate(R.layout.fragment_flipper, container, false);

            if (_root == null)
                utilities.log_error("_root = null");

        } catch (Exception ex) { utilities.log_error(ex); }

        return _root;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!_initialized)
            initialize();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        utilities.destroy_view(_root);
        // The next onResume runs initialize again against the newly inflated view.
        _initialized = false;
    }
}
