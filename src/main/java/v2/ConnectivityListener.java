/*
 * Callbacks for network loss and return.
 */
package v2;

/** Told by ConnectivityReceiver when the network goes away or comes back. */
public interface ConnectivityListener {

    void onNetworkLost();

    void onNetworkAvailable();
}
