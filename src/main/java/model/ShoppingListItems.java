/*
 * Elements are typed Object, so callers cast each item themselves.
 */
package model;

import java.util.ArrayList;

/** The products of a shopping list (ExtraMap each). */
public class ShoppingListItems extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;
}
