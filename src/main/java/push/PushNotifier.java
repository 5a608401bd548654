/*
 * Process-wide singleton that sends one "push_open" tracking hit per message id. The ids already
 * seen are kept only in memory, so the set starts empty again when the process restarts.
 */
package push;

import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

import d1.TagTracker;

/** Reports that the user opened a push message, once per message. */
public class PushNotifier {

    private static PushNotifier instance;
    private final Set<Integer> opened = new HashSet<Integer>();

    private PushNotifier() {
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized PushNotifier getInstance() {
        if (instance == null) {
            instance = new PushNotifier();
        }
        return instance;
    }

    public synchronized void markOpened(Integer messageId, String dispatchId) {
        // add returns false for an id already seen, which skips the hit.
        if (!opened.add(messageId)) {
            return;
        }
        Bundle hit = new Bundle();
        hit.putInt("message_id", messageId);
        hit.putString("dispatch_id", dispatchId);
        TagTracker.send("push_open", hit);
    }
}
