/*
 * A broadcast receiver that turns connectivity-change broadcasts into calls on one
 * ConnectivityListener. It checks the network with AppUtils.isNetworkAvailable at the moment of
 * the broadcast, rather than reading the intent's extras.
 */
package x2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import v2.ConnectivityListener;
import z2.AppUtils;

/**
 * Receives the connectivity-change broadcast and tells its listener whether the network is now
 * available or lost.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private ConnectivityListener listener;

    public void setListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before a listener is set, or that carry another action, are
        // ignored.
        if (listener == null || !"android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            return;
        }
        if (AppUtils.isNetworkAvailable(context)) {
            listener.onNetworkAvailable();
        } else {
            listener.onNetworkLost();
        }
    }
}
