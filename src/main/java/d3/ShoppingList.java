/*
 * Wraps one shopping-list map from the server and rewrites its "list_products" array into a
 * ShoppingListItems, so later readers get a list instead of a raw array. The getters then read the
 * "id", "uid" and "name" keys straight from the map.
 */
package d3;

import java.util.Map;

import model.ShoppingListItems;
import o4.ExtraMap;

/** A shopping list: "id" (server id), "uid", "name", and its products under "list_products". */
public class ShoppingList extends ExtraMap {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    public ShoppingList(Map<String, ?> map) {
        super(map);
        // When getArray gives null, the constructor leaves "list_products" as it was.
        Object[] products = getArray("list_products");
        if (products != null) {
            ShoppingListItems items = new ShoppingListItems();
            for (Object product : products) {
                // Map entries become ExtraMap so their typed getters work; any other entry is kept
                // as it is, so the list may mix ExtraMap and other objects.
                items.add(product instanceof Map ? new ExtraMap((Map<String, ?>) product) : product);
            }
            put("list_products", items);
        }
    }

    public String getId() {
        return getString("id");
    }

    public String getUid() {
        return getString("uid");
    }

    public String getLabel() {
        return getString("name");
    }
}
