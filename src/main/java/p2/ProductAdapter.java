/*
 * Binds products to a shared row layout for a list view, reusing rows the list hands back. Each
 * row loads the product's miniature through the activity's image loader, shows its name and price
 * text, and wires the add button to the activity. The row's image view is passed along with the
 * product when the button is tapped.
 */
package p2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.ProductsExcluActivity;
import model.Product;

/** Exclusive products: picture, name, price; the row's button adds the product to a list. */
public class ProductAdapter extends BaseAdapter {

    private final ProductsExcluActivity activity;
    private final ArrayList<Product> products;

    public ProductAdapter(ProductsExcluActivity activity, ArrayList<Product> products) {
        this.activity = activity;
        this.products = products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Product getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            // A recycled row is fully re-bound below: image, texts and click handler are all set
            // again, so nothing from an earlier product stays.
            row = LayoutInflater.from(activity).inflate(R.layout.c_row, parent, false);
        }
        final Product product = getItem(position);
        final ImageView image = row.findViewById(R.id.rowImage);
        // Image and button are made visible on every bind rather than relying on the layout's
        // defaults.
        image.setVisibility(View.VISIBLE);
        activity.app.imageLoader.load(product.getString("miniature_url"), image);
        ((TextView) row.findViewById(R.id.rowTitle)).setText(product.getName());
        ((TextView) row.findViewById(R.id.rowSubtitle)).setText(product.getString("price_label", ""));
        Button add = row.findViewById(R.id.rowAction);
        add.setVisibility(View.VISIBLE);
        add.setText(R.string.pagesAddShort);
        // The handler captures this bind's product and image, so a recycled row always adds the
        // product it currently shows.
        add.setOnClickListener(v -> activity.addToShoppingList(product, image));
        return row;
    }
}
