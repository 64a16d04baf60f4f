// Stand-in for play-services-maps' BitmapDescriptorFactory (the served one needs Play services' renderer): an icon that holds the drawable resource it was made from.
package com.google.android.gms.maps.model;

import com.google.android.gms.dynamic.ObjectWrapper;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(ObjectWrapper.wrap(resourceId));
    }
}
