/*
 * Clears the stored files that belong to the signed-in account: reset() walks a fixed list of file
 * names and saves null under each of them through StorageUtils.
 */
package a3;

import android.content.Context;

import z2.StorageUtils;

/** The data the app keeps for the signed-in account, dropped when that account logs out. */
public class DataManager {

    /** The card picture, the lists and the lists' details belong to the account. */
    private static final String[] ACCOUNT_FILES = {
            "my_card.ini", "my_shoppinglist.ini", "my_shoppinglistdetails.ini", "shopping_list.ini"};

    private final Context context;

    public DataManager(Context context) {
        this.context = context;
    }

    /** Empties the account's stored data, so the next account starts without it. */
    public void reset() {
        for (String file : ACCOUNT_FILES) {
            // Null content is passed for every file in the list, and nothing is read or kept from
            // it.
            StorageUtils.save(context, null, file);
        }
    }
}
