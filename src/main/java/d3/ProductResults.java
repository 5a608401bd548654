/*
 * Typed list of the Product items a search returns.
 */
package d3;

import java.util.ArrayList;

import model.Product;

/** The products found by a product search. */
public class ProductResults extends ArrayList<Product> {

    private static final long serialVersionUID = 1L;
}
