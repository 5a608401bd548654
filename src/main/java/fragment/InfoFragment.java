/*
 * Builds the store page for a store found by the locator, with a button that chooses it.
 */
package fragment;

import android.os.Bundle;

import d3.Retail;

/** Information page of a store found by the locator, with a button to choose it. */
public class InfoFragment extends RetailFragment {

    public static InfoFragment newInstance(Retail retail) {
        // Title and address are shown; the services and change-store buttons are hidden.
        Bundle args = StoresListFragment.flags(new Bundle(), true, true, false, false);
        args.putSerializable("retail", retail);
        args.putBoolean("pick", true);
        InfoFragment fragment = new InfoFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
