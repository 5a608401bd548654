/*
 * A Serializable class with no fields; only its serialVersionUID fixes the version of its stored
 * form.
 */
package d3;

import java.io.Serializable;

/** What the app keeps about one shopping list, stored by list id in "my_shoppinglistdetails.ini". */
public class ShoppingListDetails implements Serializable {

    private static final long serialVersionUID = 1L;
}
