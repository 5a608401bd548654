/*
 * Server map for one entry, with no accessors of its own.
 */
package d3;

import java.util.Map;

import o4.ExtraMap;

/** One entry of a "data" answer. */
public class DataEntry extends ExtraMap {

    private static final long serialVersionUID = 1L;

    public DataEntry(Map<String, ?> map) {
        super(map);
    }
}
