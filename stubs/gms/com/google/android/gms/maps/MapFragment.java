// Stand-in for Google Play services (not served): only the members this app calls.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        map.view = new FrameLayout(inflater.getContext());
        map.view.setBackgroundColor(0xFFB8D8B0);
        return map.view;
    }

    public GoogleMap getMap() { return map; }
}
