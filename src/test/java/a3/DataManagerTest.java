/*
 * Checks that DataManager.reset deletes the stored card and shopping-list files but keeps other
 * saved data, such as the news.
 */
package a3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import z2.StorageUtils;

// A plain Application: these tests need a context, not the app's start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataManagerTest {

    @Test
    public void resetDropsTheAccountDataOnly() {
        Context context = RuntimeEnvironment.getApplication();
        StorageUtils.save(context, new byte[]{1}, "my_card.ini");
        StorageUtils.save(context, "lists", "shopping_list.ini");
        StorageUtils.save(context, "news", "news.ini");
        new DataManager(context).reset();
        // load returns null for a deleted file, so null here shows the file is gone.
        assertNull(StorageUtils.load(context, "my_card.ini"));
        assertNull(StorageUtils.load(context, "shopping_list.ini"));
        // news.ini still holds its value, so reset touches only the account files.
        assertEquals("news", StorageUtils.load(context, "news.ini"));
    }
}
