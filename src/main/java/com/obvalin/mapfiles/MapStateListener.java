package com.obvalin.mapfiles;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;

/**
 * Follows a map through touch and camera movement and tells when it is touched, released, starts
 * moving (unsettled) and comes to rest with no finger on it (settled). A touch counts as a start of
 * movement, so a tap without a pan still ends in onMapSettled.
 */
public abstract class MapStateListener {

    private boolean mapTouched;
    private boolean cameraIdle = true;
    private boolean mapSettled = true;

    public MapStateListener(GoogleMap map, TouchableMapFragment touchableMapFragment, Activity activity) {
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                cameraIdle = false;
                unsettle();
            }
        });
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                cameraIdle = true;
                if (!mapTouched) {
                    settle();
                }
            }
        });
        touchableMapFragment.setTouchListener(new TouchableMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                mapTouched = true;
                unsettle();
                onMapTouched();
            }

            @Override
            public void onRelease() {
                mapTouched = false;
                onMapReleased();
                if (cameraIdle) {
                    settle();
                }
            }
        });
    }

    private void unsettle() {
        if (mapSettled) {
            mapSettled = false;
            onMapUnsettled();
        }
    }

    private void settle() {
        if (!mapSettled) {
            mapSettled = true;
            onMapSettled();
        }
    }

    public abstract void onMapTouched();

    public abstract void onMapReleased();

    public abstract void onMapUnsettled();

    public abstract void onMapSettled();
}
