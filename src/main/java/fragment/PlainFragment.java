/*
 * Shows one product read from the "product" argument, which bind wraps in a new Product each time.
 * bind fills the name, picture, price, offer dates and HTML description. Subclasses can replace
 * the price text and supply an action label and handler. The action button shows only when the
 * label is not null.
 */
package fragment;

import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.Map;

import fr.magasinsu.app.R;
import model.Product;

/**
 * Product page of the "product" argument: name, picture, price, offer dates and description.
 * Subclasses add an action button; the host leaves its header as it is over this page.
 */
public class PlainFragment extends Page {

    @SuppressWarnings("unchecked")
    protected Product getProduct() {
        // The argument must hold a Map; anything else makes the cast throw a ClassCastException.
        return new Product((Map<String, ?>) requireArguments().getSerializable("product"));
    }

    /** Label of the page's action button; none here. */
    protected String getActionLabel() {
        return null;
    }

    /** What the action button does with the product. */
    protected void onAction(Product product) {
    }

    protected CharSequence getPriceText(Product product) {
        // Falls back to an empty price when price_label is absent.
        return product.getString("price_label", "");
    }

    @Override
    protected int getLayout() {
        return R.layout.f_product;
    }

    @Override
    protected void bind(View view) {
        final Product product = getProduct();
        ((TextView) view.findViewById(R.id.productName)).setText(product.getName());
        Object[] pictures = product.getPictures();
        // The first picture is used; with a null or empty array, the miniature_url value is used
        // instead.
        String image = pictures != null && pictures.length > 0 ? String.valueOf(pictures[0]) : product.getString("miniature_url");
        app().imageLoader.load(image, (ImageView) view.findViewById(R.id.productImage));
        ((TextView) view.findViewById(R.id.productPrice)).setText(getPriceText(product));
        Object from = product.get("date_from");
        Object to = product.get("date_to");
        ((TextView) view.findViewById(R.id.productDates)).setText(from instanceof Date && to instanceof Date
                ? getString(R.string.TextPourLachatDuAu, DateFormat.format(" dd/MM/yyyy ", (Date) from), DateFormat.format(" dd/MM/yyyy", (Date) to))
                : "");
        ((TextView) view.findViewById(R.id.productDescription)).setText(Html.fromHtml(product.getString("html_description", "")));
        Button action = view.findViewById(R.id.productAction);
        action.setVisibility(getActionLabel() != null ? View.VISIBLE : View.GONE);
        action.setText(getActionLabel());
        // product is final and comes from this bind, so the button acts on the product read here.
        action.setOnClickListener(v -> onAction(product));
    }
}
