/*
 * Shows a shopping list's products, taken from the "shoppingList" argument but replaced on each
 * bind by the application's list with the same id. bind fills a title, a scan button and rows of
 * name and price, and keeps the product maps in a field in row order. Inside a tab stack, a tap
 * pushes a product page tied to this list that has no add button.
 */
package fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import d3.ShoppingList;
import fr.magasinsu.app.R;
import model.Product;

/**
 * The products of one shopping list (the latest copy the app holds), a product scan whose code
 * returns to the host under request 2002; a tap opens the product's page.
 */
public class ProductListFragment extends Page {

    /**
     * Built lazily from the arguments, then replaced by the newer copy found in bind.
     */
    private ShoppingList list;
    /**
     * Row order: entry i is the product map behind row i.
     */
    private final ArrayList<Map<String, ?>> products = new ArrayList<>();

    public static ProductListFragment newInstance(ShoppingList list) {
        Bundle args = new Bundle();
        args.putSerializable("shoppingList", list);
        ProductListFragment fragment = new ProductListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    public ShoppingList getSourceList() {
        if (list == null) {
            // The argument must hold a Map; the unchecked cast fails otherwise.
            list = new ShoppingList((Map<String, ?>) requireArguments().getSerializable("shoppingList"));
        }
        return list;
    }

    @Override
    public ShoppingList getOrigin() {
        return getSourceList();
    }

    @Override
    protected int getLayout() {
        return R.layout.f_list;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void bind(View view) {
        ShoppingList source = getSourceList();
        if (app().shoppingList != null) {
            for (ShoppingList fresh : app().shoppingList) {
                // A list whose id is null never matches, and then the argument copy stays.
                if (fresh.getId() != null && fresh.getId().equals(source.getId())) {
                    // Both the field and the local are updated, so the rows and later getOrigin
                    // calls see the same copy; with duplicate ids the last match wins.
                    list = source = fresh;
                }
            }
        }
        TextView title = view.findViewById(R.id.pageTitle);
        title.setVisibility(View.VISIBLE);
        title.setText(source.getLabel());
        Button scan = view.findViewById(R.id.pageAction1);
        scan.setVisibility(View.VISIBLE);
        scan.setText(R.string.pagesScan);
        scan.setOnClickListener(v -> scan(2002));
        products.clear();
        ArrayList<CharSequence[]> rows = new ArrayList<>();
        Object items = source.get("list_products");
        // Anything other than an ArrayList under list_products gives no rows and shows the empty
        // view.
        if (items instanceof ArrayList) {
            for (Object item : (ArrayList<?>) items) {
                Map<String, ?> product = (Map<String, ?>) item;
                products.add(product);
                // A missing price_label gives an empty subtitle.
                rows.add(new CharSequence[] {String.valueOf(product.get("name")), product.get("price_label") == null ? "" : String.valueOf(product.get("price_label"))});
            }
        }
        ((TextView) view.findViewById(R.id.pageEmpty)).setText(R.string.pagesNoProduct);
        showRows((ListView) view.findViewById(R.id.pageList), view.findViewById(R.id.pageEmpty), rows, null);
    }

    @Override
    protected void onRow(int position, boolean action) {
        // Outside a tab stack a tap does nothing.
        if (stack() != null) {
            Bundle args = new Bundle();
            args.putSerializable("product", new Product(products.get(position)));
            // Built with canAdd false, so the pushed page shows no add button; the list is set on
            // the field, not in the arguments.
            ProductDetailFragment detail = new ProductDetailFragment(false);
            detail.setShoppingList(getSourceList());
            detail.setArguments(args);
            stack().push(detail);
        }
    }
}
