package z2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import d3.Retail;
import o4.ExtraMap;

// A plain Application: these tests need a context, not the app's start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StorageUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedObjectsLoadBackEqual() {
        ExtraMap map = new ExtraMap();
        map.put("id", 3);
        map.put("name", "Centre");
        StorageUtils.save(context, new Retail(map), "my_retail.ini");
        Retail retail = (Retail) StorageUtils.load(context, "my_retail.ini");
        assertEquals(3, retail.getId());
        StorageUtils.save(context, new ArrayList<>(Arrays.asList("a")), "my_retail.ini");
        assertEquals(Arrays.asList("a"), StorageUtils.load(context, "my_retail.ini"));
    }

    @Test
    public void savedNullAndMissingFilesLoadAsNull() {
        StorageUtils.save(context, "x", "news.ini");
        StorageUtils.save(context, null, "news.ini");
        assertNull(StorageUtils.load(context, "news.ini"));
        assertNull(StorageUtils.load(context, "none.ini"));
    }
}
