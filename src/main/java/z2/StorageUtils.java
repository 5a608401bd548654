/*
 * Saves one serialized object per private app file and reads it back; both methods swallow
 * failures, so callers only ever see a missing result.
 */
package z2;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Keeps objects in the app's private files, by Java serialization. */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** Writes value (null included) to file, replacing what it held. */
    public static void save(Context context, Object value, String file) {
        // MODE_PRIVATE truncates the file first. The value must be Serializable; otherwise the
        // IOException is only printed.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE))) {
            out.writeObject(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The object stored in file, or null when the file is missing or unreadable. */
    public static Object load(Context context, String file) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A missing file, a damaged stream or a class that is no longer present all give null,
            // the same result as a stored null.
            return null;
        }
    }
}
