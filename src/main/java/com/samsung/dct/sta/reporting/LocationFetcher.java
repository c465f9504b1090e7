/*
 * Base contract for asynchronous location lookups: a subclass's getLocation reports back through
 * the LocationResult callback it keeps in mLocationResult.
 */
package com.samsung.dct.sta.reporting;

import android.content.Context;
import android.location.Location;

public abstract class LocationFetcher {

    protected LocationResult mLocationResult;
    
    public abstract void getLocation(Context context, LocationResult result);

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
