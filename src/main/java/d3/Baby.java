/*
 * One child entry held as an ExtraMap, filled through its setters and checked field by field in
 * Account.hasChildrenInfo.
 */
package d3;

import java.util.Map;

import o4.ExtraMap;

/** One child of the account: gender "G" (boy) or "F" (girl), name, birthday dd/MM/yyyy. */
public class Baby extends ExtraMap {

    private static final long serialVersionUID = 1L;

    public Baby() {
        super();
    }

    public Baby(Map<String, ?> map) {
        super(map);
    }

    /** "G", "F", or "" when not given yet. */
    public String getGender() {
        return getString("gender", "");
    }

    public void setMale(boolean male) {
        // Any false gives "F". Once set, the gender cannot go back to "" through this setter.
        put("gender", male ? "G" : "F");
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getBirthday() {
        return getString("birthday");
    }

    public void setBirthday(String birthday) {
        put("birthday", birthday);
    }
}
