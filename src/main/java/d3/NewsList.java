/*
 * Typed list of the news entries as AlarmItem maps.
 */
package d3;

import java.util.ArrayList;

/** The agenda entries, kept in "news.ini". */
public class NewsList extends ArrayList<AlarmItem> {

    private static final long serialVersionUID = 1L;
}
