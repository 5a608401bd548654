/*
 * Supplies the card page as the root of the card tab's stack.
 */
package fragment;

/** The card tab: a page stack whose root is the card page. */
public class CardTabFragment extends ContentFragment {

    @Override
    protected Page createRoot() {
        return new CardFragment();
    }
}
