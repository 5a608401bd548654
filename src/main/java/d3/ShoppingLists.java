/*
 * A serializable ArrayList of ShoppingList that adds nothing but a fixed serialVersionUID.
 */
package d3;

import java.util.ArrayList;

/** The account's shopping lists. */
public class ShoppingLists extends ArrayList<ShoppingList> {

    private static final long serialVersionUID = 1L;
}
