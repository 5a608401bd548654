/*
 * Server map for one search result, with no accessors of its own.
 */
package d3;

import java.util.Map;

import o4.ExtraMap;

/** One item of a search answer. */
public class SearchItem extends ExtraMap {

    private static final long serialVersionUID = 1L;

    public SearchItem(Map<String, ?> map) {
        super(map);
    }
}
