/*
 * Stand-in for the Google Play services map, whose drawing no registry here serves.
 * Only what the app's map screens call is written. The fragment's view is a plain TextView
 * listing what the map was given (camera, markers), re-rendered on each change.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap(new Runnable() {
        @Override
        public void run() {
            render();
        }
    });
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
    private TextView view;

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.context = inflater.getContext();
        view = new TextView(inflater.getContext());
        view.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        view.setBackgroundColor(Color.rgb(0xF5, 0xF5, 0xF5));
        view.setTextSize(14);
        int pad = (int) (12 * inflater.getContext().getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        render();
        List<OnMapReadyCallback> ready = new ArrayList<OnMapReadyCallback>(pending);
        pending.clear();
        for (OnMapReadyCallback callback : ready) {
            callback.onMapReady(map);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    /**
     * Like the real map, never calls back within this call: the callback is posted to the main
     * thread and runs then if the view exists, else when onCreateView runs.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    callback.onMapReady(map);
                } else {
                    pending.add(callback);
                }
            }
        });
    }

    private void render() {
        if (view != null) {
            view.setText(map.describe());
        }
    }
}
