/*
 * Callback receiving the position of the tapped chip.
 */
package listener;

/** A category chip was tapped. */
public interface CategorySelectionListener {

    void onCategorySelected(int position);
}
