/*
 * A PlainFragment page for one product: it prices the product in points through points, labels its
 * button as adding, and on that button hands the product to the application's add-to-list flow.
 * CardFragment reuses points for its gift rows.
 */
package fragment;

import android.os.Bundle;

import java.util.Locale;

import fr.magasinsu.app.R;
import model.Product;

/** A product the points balance can pay for, priced in points; its button adds it to a list. */
public class AddProductFragment extends PlainFragment {

    /**
     * The empty constructor lets the system recreate the fragment; the product then comes back
     * from the saved arguments.
     */
    public AddProductFragment() {
    }

    public AddProductFragment(Product product) {
        Bundle args = new Bundle();
        args.putSerializable("product", product);
        setArguments(args);
    }

    /** The promo price when above 0, else the price, as redeemProduct counts it. */
    static String points(Product product) {
        Float promo = product.getFloat("promo_price");
        // Locale.FRANCE writes a decimal comma: promo 120 gives "120,00"; a promo of 0 or null
        // falls back to price, so price 150 gives "150,00".
        return String.format(Locale.FRANCE, "%.2f", promo != null && promo > 0 ? promo : product.getFloat("price"));
    }

    @Override
    protected CharSequence getPriceText(Product product) {
        return getString(R.string.pagesPoints, points(product));
    }

    @Override
    protected String getActionLabel() {
        return getString(R.string.pagesAdd);
    }

    @Override
    protected void onAction(Product product) {
        app().addProductToList(host(), product, null);
    }
}
