/*
 * Typed reads over a catalogue's struct: id, title and url name as text, and start and end as
 * dates.
 */
package model;

import java.util.Date;
import java.util.Map;

import o4.ExtraMap;

/** A catalogue (store tracts, promotions, card bonus or gifts). */
public class Catalogue extends ExtraMap {

    private static final long serialVersionUID = 1L;

    public Catalogue(Map<String, ?> map) {
        super(map);
    }

    /** The id as text, null when none. */
    public String getId() {
        return getString("id");
    }

    public String getTitle() {
        return getString("title");
    }

    /**
     * Null unless the struct holds a real Date, so a date sent as text reads as null.
     */
    public Date getStartDate() {
        return getDateValue("start_date");
    }

    public Date getEndDate() {
        return getDateValue("end_date");
    }

    /** The name of the catalogue in the promotions site's addresses. */
    public String getUrlName() {
        return getString("url_name");
    }
}
