/*
 * Typed list of PriceRange maps.
 */
package d3;

import java.util.ArrayList;

/** The price ranges offered to the product search. */
public class PriceRangeList extends ArrayList<PriceRange> {

    private static final long serialVersionUID = 1L;
}
