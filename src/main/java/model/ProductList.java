/*
 * A plain list of offers, Serializable through ArrayList.
 */
package model;

import java.util.ArrayList;

/** The offers of a catalogue. */
public class ProductList extends ArrayList<ProductModel> {

    private static final long serialVersionUID = 1L;
}
