package fragment;

/** The lists tab: a page stack whose root is the shopping lists. */
public class ListsTabFragment extends ContentFragment {

    @Override
    protected Page createRoot() {
        return new ListsFragment();
    }
}
