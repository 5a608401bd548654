/*
 * Chooses the store tab's root page: the current store's page when the application already holds a
 * store, otherwise the store list.
 */
package fragment;

import fr.tallano.systemeu.SystemeUApplication;

/** The store tab: a page stack whose root is the chosen store's page, or the store list. */
public class StoreTabFragment extends ContentFragment {

    @Override
    protected Page createRoot() {
        // Called before the tab is attached, so the app is reached through its instance.
        if (SystemeUApplication.getInstance().retail != null) {
            return RetailFragment.newInstance(false, true, true, true);
        }
        // Map and on-opening lookup off; nearby button, current store, title and full addresses
        // on.
        return StoresListFragment.newInstance(false, false, true, true, true, true);
    }
}
