/*
 * Server map for one banner, with no accessors of its own.
 */
package d3;

import java.util.Map;

import o4.ExtraMap;

/** A banner of the home or card page. */
public class Banner extends ExtraMap {

    private static final long serialVersionUID = 1L;

    public Banner(Map<String, ?> map) {
        super(map);
    }
}
