/*
 * start opens this screen as the only entry of a fresh task, and the back key is swallowed so the
 * user cannot go back while maintenance lasts.
 */
package fr.tallano.systemeu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import base.BaseActivity;
import fr.magasinsu.app.R;

/**
 * Shown while the back end is under maintenance, in a task of its own. The application leaves it
 * for the splash screen once maintenance ends; back does nothing meanwhile.
 */
public class MaintenanceActivity extends BaseActivity {

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MaintenanceActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task before the screen starts, so nothing is left
        // beneath it to return to.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_maintenance);
    }

    /**
     * The empty body drops the back key entirely; the screen stays until code elsewhere replaces
     * it.
     */
    @Override
    public void onBackPressed() {
    }
}
