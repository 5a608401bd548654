/*
 * Shows a blocking error screen after a token problem. `launch` opens it only while no other one
 * is showing, and it finishes every activity of the calling task. On creation it keeps the account
 * email, logs the user out and shows the message. The close button opens the login screen with
 * that email and clears the guard.
 */
package fr.tallano.systemeu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.magasinsu.app.R;

import base.BaseActivity;

public class ErrorTokenBmcActivity extends BaseActivity {
    /**
     * Static guard shared by all callers: it is true from `launch` until the close button is
     * pressed, and any `launch` call in between does nothing. Only the close button resets it.
     */
    public static boolean isShowing = false;

    private String accountEmail ="";

    public static void launch(Activity currentActivity, String errorMessage)
    {
        if(!isShowing) {
            isShowing = true;
            Intent intent = new Intent(currentActivity, ErrorTokenBmcActivity.class);
            intent.putExtra("msg_error", errorMessage);
            currentActivity.startActivity(intent);
            // Supprimer toutes les activités de la barre des tâches
            currentActivity.finishAffinity();
        }
    }

    /**
     * Back does nothing, so the close button is the way out offered by this screen.
     */
    @Override
    public void onBackPressed()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_error_token_bmc);

        // The email is read before `app.logout()`; it stays empty when there is no account or no
        // email.
        if(app.account != null && app.account.getEmail() != null) {
            accountEmail = app.account.getEmail();
        }
        // Déconnecter l'utilisateur
        app.logout();

        // Set message
        ((TextView) findViewById(R.id.textViewError)).setText(getIntent().getStringExtra("msg_error"));


        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login screen is opened with the saved email, the guard is reset, and then
                // every activity of this task is finished.
                LoginActivity.openLogin(ErrorTokenBmcActivity.this, accountEmail);

                isShowing = false;
                ErrorTokenBmcActivity.this.finishAffinity();
            }
        });
    }

    @Override
    public void refreshHeader() {}

    @Override
    public void onScanDataUpdated() {}

    @Override
    public void onListDataUpdated() {}

    @Override
    public void onNewsUpdated() {}

    @Override
    public void onCatalogueUpdated() {}

    @Override
    public void onShoppingListsLoaded() {}
}
