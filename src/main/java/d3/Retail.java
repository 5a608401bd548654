/*
 * Server map for one store, with getters for its id, name, address parts and code, each reading
 * one key. Only the id has a default of its own.
 */
package d3;

import java.util.Map;

import o4.ExtraMap;

/** A store. */
public class Retail extends ExtraMap {

    private static final long serialVersionUID = 1L;

    public Retail(Map<String, ?> map) {
        super(map);
    }

    /** The store id, -1 when none. */
    public int getId() {
        return getInt("id", -1);
    }

    public String getName() {
        return getString("name");
    }

    public String getAddress() {
        return getString("address");
    }

    public String getPostalCode() {
        return getString("postal_code");
    }

    public String getCity() {
        return getString("city");
    }

    /** The store code used in the store's web addresses. */
    public String getCode() {
        return getString("code");
    }
}
