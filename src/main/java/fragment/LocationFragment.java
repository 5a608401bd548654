/*
 * Runs the store list in locator mode and overrides two hooks: nearby stores are requested around
 * a position, and a picked store becomes an information page pushed on the tab stack.
 */
package fragment;

import android.location.Location;
import android.os.Bundle;

import d3.Retail;

/**
 * Store locator: the map and the stores near the device; a picked store opens its information
 * page, from which it can be chosen.
 */
public class LocationFragment extends StoresListFragment {

    public LocationFragment() {
        setArguments(flags(new Bundle(), true, true, true, false, false, true));
    }

    @Override
    protected void requestNearby(Location position) {
        // Coordinates are narrowed to float for the request.
        app().requestStoresNear((float) position.getLatitude(), (float) position.getLongitude(), DISTANCE, this);
    }

    @Override
    protected void onPick(Retail retail) {
        ContentFragment stack = stack();
        if (stack != null) {
            stack.push(InfoFragment.newInstance(retail));
        } else {
            // Outside a tab stack, the parent's handling of the pick applies.
            super.onPick(retail);
        }
    }
}
