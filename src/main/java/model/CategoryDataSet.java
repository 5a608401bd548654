/*
 * Pairs a category answer with the index of the selected chip; both are Serializable, so the pair
 * can go into a Bundle.
 */
package model;

import java.io.Serializable;

import d3.Category;
import d3.CategoryResponse;

/** The category chips of a product screen and the one selected (the first at start). */
public class CategoryDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CategoryResponse categories;
    /**
     * Starts at 0; the setter does no range check, so get(getSelectedPosition()) can throw after
     * an out-of-range set.
     */
    private int selectedPosition;

    public CategoryDataSet(CategoryResponse categories) {
        this.categories = categories;
    }

    /** The category at position; throws when there is none. */
    public Category get(int position) {
        return categories.get(position);
    }

    public int size() {
        return categories.size();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
}
