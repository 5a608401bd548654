/*
 * List of the chosen store's catalogues that can give back their ids.
 */
package d3;

import java.util.ArrayList;

import model.Catalogue;

/** The catalogues of the chosen store. */
public class RetailFilter extends ArrayList<Catalogue> {

    private static final long serialVersionUID = 1L;

    /** The catalogues' ids, those without one left out. */
    public ArrayList<Integer> getIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Catalogue catalogue : this) {
            // Catalogues without an id are skipped, so the result can be shorter than the list.
            if (catalogue.getInteger("id") != null) {
                ids.add(catalogue.getInteger("id"));
            }
        }
        return ids;
    }
}
