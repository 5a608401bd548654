/*
 * Adds an add-to-list button to the product page. canAdd decides whether the label exists, and a
 * click hands the product and the set shopping list to the application.
 */
package fragment;

import d3.ShoppingList;
import fr.magasinsu.app.R;
import model.Product;

/**
 * A scanned or listed product; when it can be added, its button adds it to the page's shopping
 * list (or, without one, to a list the user picks).
 */
public class ProductDetailFragment extends PlainFragment {

    private boolean canAdd = true;
    /**
     * Both fields live outside the arguments, so a fragment rebuilt through the no-argument
     * constructor starts with canAdd true and no list.
     */
    private ShoppingList shoppingList;

    public ProductDetailFragment() {
    }

    public ProductDetailFragment(boolean canAdd) {
        this.canAdd = canAdd;
    }

    public void setShoppingList(ShoppingList shoppingList) {
        this.shoppingList = shoppingList;
    }

    @Override
    public ShoppingList getOrigin() {
        return shoppingList;
    }

    @Override
    protected String getActionLabel() {
        // A null label makes PlainFragment hide the button.
        return canAdd ? getString(R.string.pagesAdd) : null;
    }

    @Override
    protected void onAction(Product product) {
        app().addProductToList(host(), product, shoppingList);
    }
}
