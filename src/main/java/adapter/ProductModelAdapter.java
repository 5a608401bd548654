/*
 * Fills the catalogue list rows from a ProductList. Each row shows the offer's picture through the
 * activity's image loader, its name and its price label. Its add button hands the offer's product
 * and the row's image view to the activity's openEtractProduct.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.ProductsEtractsActivity;
import model.ProductList;
import model.ProductModel;

/** Catalogue offers: picture, name, price; the row's button adds the offer's product to a list. */
public class ProductModelAdapter extends BaseAdapter {

    private final ProductsEtractsActivity activity;
    private final ProductList products;

    public ProductModelAdapter(ProductsEtractsActivity activity, ProductList products) {
        this.activity = activity;
        this.products = products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public ProductModel getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            // The list recycles rows. Everything below is set on every call, so a reused row shows
            // only the current offer.
            row = LayoutInflater.from(activity).inflate(R.layout.c_row, parent, false);
        }
        final ProductModel item = getItem(position);
        final ImageView image = row.findViewById(R.id.rowImage);
        image.setVisibility(View.VISIBLE);
        activity.app.imageLoader.load(item.getImageUrl(), image);
        ((TextView) row.findViewById(R.id.rowTitle)).setText(item.getName());
        ((TextView) row.findViewById(R.id.rowSubtitle)).setText(item.getPriceLabel());
        Button add = row.findViewById(R.id.rowAction);
        add.setVisibility(View.VISIBLE);
        add.setText(R.string.pagesAddShort);
        // A fresh listener replaces the one left from the row's previous offer and captures the
        // item at this position.
        add.setOnClickListener(v -> activity.openEtractProduct(item.getProduct(), image));
        return row;
    }
}
