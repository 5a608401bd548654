/*
 * Typed reads of a product struct; the other listed fields are read by key through the inherited
 * getters.
 */
package model;

import java.util.Locale;
import java.util.Map;

import o4.ExtraMap;

/**
 * A product: name, price_label, miniature_url, html_description, date_from and date_to (dates),
 * aisle, price and promo_price (numbers), pictures (addresses).
 */
public class Product extends ExtraMap {

    private static final long serialVersionUID = 1L;

    public Product(Map<String, ?> map) {
        super(map);
    }

    public String getName() {
        return getString("name", "");
    }

    /** The name as sent in tracking hits: lower case, blanks as dashes. */
    public String getTrackingName() {
        // For example, "  Pâtes  fraîches " becomes "pâtes-fraîches": trimmed, lower-cased with
        // the French locale, and each run of whitespace turned into one dash.
        return getName().trim().toLowerCase(Locale.FRANCE).replaceAll("\\s+", "-");
    }

    /** The picture addresses, null when the product has none. */
    public Object[] getPictures() {
        return getArray("pictures");
    }
}
