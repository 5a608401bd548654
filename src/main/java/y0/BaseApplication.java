package y0;

import android.app.Application;

/**
 * Common base of the application class (SystemeUApplication); it adds nothing to Application.
 */
public class BaseApplication extends Application {
}
