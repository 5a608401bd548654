/*
 * List of categories that can give back their ids.
 */
package d3;

import java.util.ArrayList;

/** The categories of a product list. */
public class CategoryResponse extends ArrayList<Category> {

    private static final long serialVersionUID = 1L;

    /** The categories' ids, those without one left out. */
    public ArrayList<Integer> getIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Category category : this) {
            // Categories without an id are skipped, so the list of ids can be shorter than the
            // list of categories.
            if (category.getInteger("id") != null) {
                ids.add(category.getInteger("id"));
            }
        }
        return ids;
    }
}
