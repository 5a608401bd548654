/*
 * Typed reads of one offer's struct; each text read falls back to "", so callers never get null
 * from these getters. Array fields go through getStrings and always come back as a list of text,
 * possibly empty. getProduct copies the same entries into a Product for adding to a shopping list.
 */
package model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import o4.ExtraMap;

/** One offer of a catalogue, with its texts, prices, colours ("#RRGGBB") and pictures. */
public class ProductModel extends ExtraMap {

    private static final long serialVersionUID = 1L;

    public ProductModel(Map<String, ?> map) {
        super(map);
    }

    /** The names of the offer's categories, in lower case. */
    public List<String> getCategories() {
        // Each name is lower-cased with the French locale; a missing array gives an empty list.
        List<String> categories = new ArrayList<>();
        for (String category : getStrings("categories")) {
            categories.add(category.toLowerCase(Locale.FRANCE));
        }
        return categories;
    }

    public String getName() {
        return getString("name", "");
    }

    public String getSummaryHtml() {
        return getString("summary_html", "");
    }

    public String getDescription() {
        return getString("description", "");
    }

    /** The price text; "" hides the price block. */
    public String getPriceLabel() {
        return getString("price_label", "");
    }

    public String getMechanicText() {
        return getString("mechanic_text", "");
    }

    public String getLotPriceNote() {
        return getString("lot_price_note", "");
    }

    public String getLotPriceDescription() {
        return getString("lot_price_description", "");
    }

    public String getDiscountDescription() {
        return getString("discount_description", "");
    }

    public String getDatePeriod() {
        return getString("date_period", "");
    }

    public String getImageUrl() {
        return getString("image_url", "");
    }

    public String getPrimaryColor() {
        return getString("primary_color", "");
    }

    public String getSecondaryColor() {
        return getString("secondary_color", "");
    }

    /**
     * Stored as text; handed back typed as CharSequence, like the other label and price reads
     * below.
     */
    public CharSequence getLabelAfterPrice() {
        return getString("label_after_price", "");
    }

    public CharSequence getLabelBeforePrice() {
        return getString("label_before_price", "");
    }

    public CharSequence getLotPrice() {
        return getString("lot_price", "");
    }

    public CharSequence getWeightPrice() {
        return getString("weight_price", "");
    }

    public CharSequence getEcoDescription() {
        return getString("eco_description", "");
    }

    /** The former price, struck through. */
    public CharSequence getCrossedPrice() {
        // A new span-capable copy is made on each call, and the strike covers the whole text, for
        // example every character of "2,50 €".
        SpannableString price = new SpannableString(getString("crossed_price", ""));
        price.setSpan(new StrikethroughSpan(), 0, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return price;
    }

    public boolean isNoMechanic() {
        // A missing or unreadable value gives false; true, 1 and "1" give true, as
        // ExtraMap.getBoolean decides.
        return getBoolean("no_mechanic", false);
    }

    public List<String> getPictures() {
        return getStrings("pictures");
    }

    /**
     * Read independently of getVsasLabels; nothing here pairs the two lists or checks that their
     * lengths match.
     */
    public List<String> getVsas() {
        return getStrings("vsas");
    }

    public List<String> getVsasLabels() {
        return getStrings("vsas_labels");
    }

    public List<String> getOtherPictures() {
        return getStrings("other_pictures");
    }

    /** The offer as a product to add to a shopping list. */
    public Product getProduct() {
        // The Product receives a copy of this offer's entries under the same keys, so name and
        // pictures read the same; later changes to one map do not reach the other.
        return new Product(this);
    }

    /** The texts of the array under key; empty when there is none. */
    private List<String> getStrings(String key) {
        List<String> values = new ArrayList<>();
        // A lone value that is not an array or list gives null from getArray, so the empty default
        // is used and the result is empty; each element becomes text through String.valueOf.
        for (Object value : getArray(key, new Object[0])) {
            values.add(String.valueOf(value));
        }
        return values;
    }
}
