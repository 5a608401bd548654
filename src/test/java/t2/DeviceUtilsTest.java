package t2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceUtilsTest {

    @After
    public void clearRemoteValues() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setRemoteValue("maintenance_mode", null);
        config.setRemoteValue("external_hosts", null);
        DeviceUtils.getInstance().fetchConfig();
    }

    @Test
    public void inAppDefaultsHoldUntilRemoteValuesAreFetched() {
        DeviceUtils.getInstance().fetchConfig();
        assertFalse(DeviceUtils.isMaintenanceMode());
        assertEquals(10L, DeviceUtils.getTimeoutSeconds());
        assertTrue(DeviceUtils.getExternalHosts().isEmpty());

        FirebaseRemoteConfig.getInstance().setRemoteValue("maintenance_mode", "true");
        FirebaseRemoteConfig.getInstance().setRemoteValue("external_hosts", "a.example.com, b.example.com");
        assertFalse(DeviceUtils.isMaintenanceMode());

        assertTrue(DeviceUtils.getInstance().fetchConfig().isSuccessful());
        assertTrue(DeviceUtils.isMaintenanceMode());
        assertEquals(Arrays.asList("a.example.com", "b.example.com"), DeviceUtils.getExternalHosts());
    }
}
