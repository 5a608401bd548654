package r2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import base.BaseActivity;
import d3.Account;
import d3.ShoppingList;
import e3.ApiClient;
import fr.magasinsu.app.R;
import o4.ExtraMap;
import server.ApiServer;

/** Against the back end's replacement (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class CreateShoppingListDialogTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer().start(0);
    }

    @After
    public void tearDown() {
        System.clearProperty("api.url");
        server.stop();
    }

    @Test
    public void okCreatesTheListOnTheServerAndAddsItWithItsId() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        System.setProperty("api.url", "http://127.0.0.1:" + server.port() + "/xmlrpc");
        activity.app.api = new ApiClient(activity.app);
        ExtraMap account = new ExtraMap();
        account.put("identifier", "marie.durand@example.com");
        activity.app.account = new Account(account);
        activity.app.shoppingList = null;

        CreateShoppingListDialog dialog = new CreateShoppingListDialog(activity, null);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.dialogInput)).setText("Courses de la semaine");
        dialog.findViewById(R.id.btnDialogPositive).performClick();
        for (int i = 0; i < 500 && !dialog.isConfirmed(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(dialog.isConfirmed());
        assertFalse(dialog.isShowing());
        ShoppingList created = dialog.getCreatedList();
        assertEquals("Courses de la semaine", created.getLabel());
        assertFalse(created.getId().isEmpty());
        assertEquals(1, activity.app.shoppingList.size());
        assertEquals(created, activity.app.shoppingList.get(0));
    }
}
