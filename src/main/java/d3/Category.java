/*
 * Server map for one category, whose name buildLabel rewrites in place.
 */
package d3;

import java.util.Locale;
import java.util.Map;

import o4.ExtraMap;

/** A product category (a shelf), matched to the products' aisle by name, ignoring case. */
public class Category extends ExtraMap {

    private static final long serialVersionUID = 1L;

    public Category(Map<String, ?> map) {
        super(map);
    }

    public String getName() {
        return getString("name", "");
    }

    /** Turns the server's name into its label: first letter capital, the rest lower case. */
    public void buildLabel() {
        String name = getName().trim();
        if (!name.isEmpty()) {
            // The name is trimmed first, and an empty name is left alone, so substring never
            // fails. " fruits ET légumes" becomes "Fruits et légumes", and a second call changes
            // nothing.
            put("name", name.substring(0, 1).toUpperCase(Locale.FRANCE) + name.substring(1).toLowerCase(Locale.FRANCE));
        }
    }
}
