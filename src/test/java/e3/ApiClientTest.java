package e3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.function.Consumer;

import b3.CallbackListener;
import o4.ExtraMap;
import server.ApiServer;

/** The client's own rules, against the back end's replacement (stubs/server). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiClientTest {

    private static final String MARIE = "marie.durand@example.com", PASSWORD = "Secret123";
    private ApiServer server;
    private ApiClient api;

    /** One answer: request code, success or not, the response or the failure's status and message. */
    private static class Reply {
        Integer code;
        boolean ok;
        Object value;
        int status;
        String message;

        ExtraMap map() { return (ExtraMap) value; }
    }

    @Before
    public void setUp() throws Exception {
        server = new ApiServer().start(0);
        System.setProperty("api.url", "http://127.0.0.1:" + server.port() + "/xmlrpc");
        api = new ApiClient(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        System.clearProperty("api.url");
        server.stop();
    }

    private Reply call(Consumer<CallbackListener> request) throws InterruptedException {
        Reply r = new Reply();
        request.accept(new CallbackListener() {
            public void onRequestFailed(int code, int status, String message, int extraCode, Object extra) {
                r.status = status;
                r.message = message;
                r.code = code;
            }

            public boolean onRequestResponse(int code, Object response, int extraCode) {
                r.ok = true;
                r.value = response;
                r.code = code;
                return false;
            }
        });
        for (int i = 0; i < 500 && r.code == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no answer", r.code);
        return r;
    }

    private Reply ok(int code, Consumer<CallbackListener> request) throws InterruptedException {
        Reply r = call(request);
        assertTrue(r.message, r.ok);
        assertEquals(code, (int) r.code);
        return r;
    }

    private void fails(int code, int status, Consumer<CallbackListener> request) throws InterruptedException {
        Reply r = call(request);
        assertFalse(r.ok);
        assertEquals(code, (int) r.code);
        assertEquals(r.message, status, r.status);
    }

    private static ExtraMap m(Object... kv) {
        ExtraMap map = new ExtraMap();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    @Test
    public void sessionAndConfig() throws Exception {
        ExtraMap session = ok(747, l -> api.startSession(m("client_id", "app", "client_version", "1.0"), l)).map();
        assertEquals("app", session.getString("client_id"));
        api.setSessionToken(session.getString("token"));
        assertEquals("1.0.0", ok(1, l -> api.getStoreConfig(l)).map().getString("latest_version"));

        api.setSessionToken("not-a-session");
        fails(1, 401, l -> api.getStoreConfig(l));

        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Reply offline = call(l -> api.getBanners(l));
        assertEquals(113, (int) offline.code);
        assertEquals(app.getString(fr.magasinsu.app.R.string.errorNoNetwork), offline.message);
    }

    @Test
    public void structsBecomeExtraMapsWithTheirDatesAndBytesAndFaultsKeepTheirStatus() throws Exception {
        ExtraMap product = ok(308, l -> api.getByCode("3560070000036", l)).map();
        assertTrue(product.get("date_from") instanceof Date);
        ExtraMap departments = ok(502, l -> api.getParticipatingRetails("51", l)).map();
        assertTrue(departments.get("13") instanceof ExtraMap);
        assertTrue(((ExtraMap) departments.get("13")).get("retails") instanceof Object[]);
        byte[] png = ok(408, l -> api.getBarcode("89390000000017", l)).map().getBytes("barcode");
        assertEquals('P', png[1]);
        ExtraMap account = ok(400, l -> api.login(MARIE, PASSWORD, "captcha", l)).map();
        Object[] gifts = (Object[]) ok(203, l -> api.getGifts(account, l)).value;
        assertTrue(gifts[0] instanceof ExtraMap);

        fails(308, 404, l -> api.getByCode("123", l));
        // An account the server does not know is reported under the sign-in code.
        fails(400, 404, l -> api.getAccountDetails("nobody@example.com", l));
    }
}
