/*
 * Untyped list that holds the account's orders.
 */
package d3;

import java.util.ArrayList;

/** The account's orders, kept in "commands.ini". */
public class CommandList extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;
}
