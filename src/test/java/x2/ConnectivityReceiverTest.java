/*
 * Calls ConnectivityReceiver.onReceive directly with connectivity-change intents and checks which
 * ConnectivityListener method each one triggers. The active network is switched through
 * Robolectric's ConnectivityManager shadow.
 */
package x2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

import v2.ConnectivityListener;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConnectivityReceiverTest {

    /**
     * Records listener calls in the order they happen.
     */
    private final StringBuilder calls = new StringBuilder();

    @Test
    public void connectivityChangeTellsAvailableOrLost() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityReceiver receiver = new ConnectivityReceiver();
        receiver.setListener(new ConnectivityListener() {
            @Override
            public void onNetworkLost() {
                calls.append("lost ");
            }

            @Override
            public void onNetworkAvailable() {
                calls.append("available ");
            }
        });
        // The literal action string of ConnectivityManager.CONNECTIVITY_ACTION.
        Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE");

        // Robolectric starts with a connected active network, so this first broadcast is expected
        // to report available.
        receiver.onReceive(context, change);
        // Swaps in a disconnected Wi-Fi network, so the next broadcast reports lost.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        receiver.onReceive(context, change);
        // Another action must call neither method, so the record ends with only two entries.
        receiver.onReceive(context, new Intent("another.action"));

        assertEquals("available lost ", calls.toString());
    }
}
