/*
 * Wraps a store map as an ExtraMap by passing it to the parent constructor, with no extra
 * handling.
 */
package d3;

import java.util.Map;

import o4.ExtraMap;

/** A store as the store-information answer gives it. */
public class Store extends ExtraMap {

    private static final long serialVersionUID = 1L;

    public Store(Map<String, ?> map) {
        super(map);
    }
}
