/*
 * Wraps a receipt's struct; its date reads as null unless the value is a real Date.
 */
package model;

import java.util.Date;
import java.util.Map;

import o4.ExtraMap;

/** A receipt of the account's card. */
public class ETicket extends ExtraMap {

    private static final long serialVersionUID = 1L;

    public ETicket(Map<String, ?> map) {
        super(map);
    }

    public Date getDate() {
        return getDateValue("date");
    }
}
