/*
 * A ContentFragment whose root page is a ProductListFragment for one shopping list. The list
 * travels in the fragment's arguments bundle rather than a field, so the system can recreate the
 * fragment with its list intact.
 */
package u2;

import android.os.Bundle;

import d3.ShoppingList;
import fragment.ContentFragment;
import fragment.Page;
import fragment.ProductListFragment;

/** The page stack of one shopping list's screen; its root lists the list's products. */
public class ShoppingListFragment extends ContentFragment {

    /**
     * Android recreates fragments through the no-argument constructor, then restores the arguments
     * saved by the other one.
     */
    public ShoppingListFragment() {
    }

    public ShoppingListFragment(ShoppingList list) {
        Bundle args = new Bundle();
        args.putSerializable("shoppingList", list);
        setArguments(args);
    }

    @Override
    protected Page createRoot() {
        // requireArguments throws if the fragment was built without the list.
        return ProductListFragment.newInstance((ShoppingList) requireArguments().getSerializable("shoppingList"));
    }
}
