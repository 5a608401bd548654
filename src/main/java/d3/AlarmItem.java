/*
 * One news entry held as an ExtraMap: label, description, picture, validity dates, the national
 * flag, and a reminder time with an on/off flag that setAlarmEnabled writes back into the map.
 */
package d3;

import android.text.Html;

import java.util.Date;
import java.util.Map;

import o4.ExtraMap;

/** One agenda entry (news) and its reminder. */
public class AlarmItem extends ExtraMap {

    private static final long serialVersionUID = 1L;

    public AlarmItem(Map<String, ?> map) {
        super(map);
    }

    /** The entry's id, -1 when none. */
    public int getId() {
        return getInt("id", -1);
    }

    /** When the reminder goes off. */
    public Date getDate() {
        return getDateValue("date");
    }

    public boolean isAlarmEnabled() {
        return getBoolean("alarm_enabled", false);
    }

    public void setAlarmEnabled(boolean enabled) {
        // Only the entry's own map changes here.
        put("alarm_enabled", enabled);
    }

    public String getLabel() {
        return getString("label");
    }

    /** The description, whose HTML is rendered. */
    public CharSequence getDescription() {
        // A missing description gives "", so fromHtml always gets a string and an empty text comes
        // back.
        return Html.fromHtml(getString("description", ""));
    }

    public String getImageUrl() {
        return getString("image_url");
    }

    public Date getStartDate() {
        return getDateValue("start_date");
    }

    public Date getEndDate() {
        return getDateValue("end_date");
    }

    /** A national entry has no list of participating stores. */
    public boolean isNational() {
        return getBoolean("national", false);
    }
}
