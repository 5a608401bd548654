/*
 * An ExtraMap built from a store's entries plus its department number, name and a section flag
 * telling a department header row from a store row.
 */
package w2;

import o4.ExtraMap;

/** A row of the participating stores: a department's section or one of its stores. */
public class RetailItem extends ExtraMap {

    /**
     * Fixed, because the class is serialized as an ExtraMap.
     */
    private static final long serialVersionUID = 1L;

    public RetailItem(ExtraMap retail, String dptNumber, String dptName, boolean section) {
        super(retail);
        put("dpt_number", dptNumber);
        put("dpt_name", dptName);
        put("section", section);
    }
}
