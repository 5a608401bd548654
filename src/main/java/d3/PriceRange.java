/*
 * Server map for one price range, with no accessors of its own.
 */
package d3;

import java.util.Map;

import o4.ExtraMap;

/** A price range {"min", "max"} of the product search. */
public class PriceRange extends ExtraMap {

    private static final long serialVersionUID = 1L;

    public PriceRange(Map<String, ?> map) {
        super(map);
    }
}
