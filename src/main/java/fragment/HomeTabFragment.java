/*
 * Supplies the home page as the root of the home tab's stack.
 */
package fragment;

/** The home tab: a page stack whose root is the home page. */
public class HomeTabFragment extends ContentFragment {

    @Override
    protected Page createRoot() {
        return new HomeFragment();
    }
}
