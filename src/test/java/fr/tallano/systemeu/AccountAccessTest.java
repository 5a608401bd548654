/*
 * Runs the account screens end to end under Robolectric against the stub ApiServer held in server:
 * login with its form rules and failure dialogs, the forgotten-password flow, recovery from a
 * refused session token, and logout. Each test works the real views, then waits with waitUntil for
 * the asynchronous server reply before it reads the started intent, the dialog shown, the
 * application's fields and the files StorageUtils wrote. The helpers count dialogs before an
 * action and peek at started activities, so a result left by an earlier step is not taken for the
 * new one.
 */
package fr.tallano.systemeu;

import static fr.tallano.systemeu.Forms.captcha;
import static fr.tallano.systemeu.Forms.message;
import static fr.tallano.systemeu.Forms.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import d3.Account;
import d3.Retail;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.ErrorTokenBmcActivity;
import fr.tallano.systemeu.activity.ForgotPasswordActivity;
import fr.tallano.systemeu.activity.LoginActivity;
import fr.tallano.systemeu.activity.MainActivity;
import fr.tallano.systemeu.activity.PersonalInformationActivity;
import fr.tallano.systemeu.activity.ReleveAvantageActivity;
import fr.tallano.systemeu.activity.SignUpActivity;
import fr.tallano.systemeu.activity.WelcomeActivity;
import fr.tallano.systemeu.component_custom.EditTextFieldCheckedCustom;
import o4.ExtraMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;
import utils.SessionStarter;
import z2.StorageUtils;

/** Login, forgotten password, token error and logout, run from their screens against the stub server. */
public class AccountAccessTest extends AppTestBase {

    /**
     * The check mark inside the email field is visible only when the field accepts the typed
     * address.
     */
    private static boolean checkMarkShown(Activity screen) {
        return screen.findViewById(R.id.BtnListCustomModifyEmail).findViewById(R.id.imageChecked).getVisibility() == View.VISIBLE;
    }

    private Intent started() {
        // Server replies arrive asynchronously, so this waits until an activity start is recorded
        // before taking it with nextStarted.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return nextStarted();
    }

    private Dialog dialogAfter(int shown) {
        // The count taken before the action tells a new dialog apart from one already shown; only
        // after it grows is the latest dialog the answer.
        waitUntil(() -> ShadowDialog.getShownDialogs().size() > shown);
        return ShadowDialog.getLatestDialog();
    }

    /** Types the form, solves the captcha and taps the button; returns the dialog that answers. */
    private Dialog failedLogin(LoginActivity login, String email, String password) throws Exception {
        type(login, R.id.BtnListCustomModifyEmail, email);
        type(login, R.id.BtnListCustomModifyPassword, password);
        captcha(login);
        int shown = ShadowDialog.getShownDialogs().size();
        login.findViewById(R.id.BtnLogin).performClick();
        return dialogAfter(shown);
    }

    @Test
    public void loginSavesTheAccountWithItsCardAndStoreThenOpensMain() throws Exception {
        // Each row holds the email, the expected card number and the store id: MARIE has a card
        // and store 101, while PAUL has no card ("" and a null card object) and store 102.
        String[][] cases = {{MARIE, "89390000000017", "101"}, {PAUL, "", "102"}};
        for (String[] c : cases) {
            LoginActivity login = start(LoginActivity.class);
            type(login, R.id.BtnListCustomModifyEmail, c[0]);
            type(login, R.id.BtnListCustomModifyPassword, PASSWORD);
            captcha(login);
            login.findViewById(R.id.BtnLogin).performClick();

            Intent main = started();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals("login", main.getStringExtra("from"));
            assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertEquals(c[1], app.account.getCardNumber());
            assertEquals(!c[1].isEmpty(), app.account.getCard() != null);
            assertEquals(c[2], String.valueOf(app.retail.getId()));
            // The account and the store are also written to my_account.ini and my_retail.ini, and
            // are read back from disk here.
            assertEquals(c[0], ((Account) StorageUtils.load(app, "my_account.ini")).getEmail());
            assertEquals(c[2], String.valueOf(((Retail) StorageUtils.load(app, "my_retail.ini")).getId()));
        }
    }

    @Test
    public void loginNeedsAValidEmailAPasswordAndTheCaptchaAndOffersItsLinks() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        View button = login.findViewById(R.id.BtnLogin);
        type(login, R.id.BtnListCustomModifyPassword, PASSWORD);
        // An address with no top-level domain gets no check mark and leaves the button off.
        type(login, R.id.BtnListCustomModifyEmail, "marie.durand@example");
        assertFalse(checkMarkShown(login));
        assertFalse(button.isEnabled());
        type(login, R.id.BtnListCustomModifyEmail, MARIE);
        assertTrue(checkMarkShown(login));
        assertFalse(button.isEnabled());
        // The button turns on only once the email is valid, a password is typed and the captcha is
        // solved; emptying the password turns it off again.
        captcha(login);
        assertTrue(button.isEnabled());
        type(login, R.id.BtnListCustomModifyPassword, "");
        assertFalse(button.isEnabled());

        login.findViewById(R.id.textForgot).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(), started().getComponent().getClassName());
        login.findViewById(R.id.textSkip).performClick();
        // Skip opens the next screen with guest set to true.
        assertTrue(started().getBooleanExtra("guest", false));
        login.findViewById(R.id.textSignup).performClick();
        assertEquals(SignUpActivity.class.getName(), started().getComponent().getClassName());
        // The login screen is finishing once sign-up has been chosen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginFailuresAnswerAsTheServerSays() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        assertEquals("Identifiant ou mot de passe incorrect.", message(failedLogin(login, MARIE, "Faux1234")));
        // A refused login leaves no account in the application and turns the button off.
        assertNull(app.account);
        assertFalse(login.findViewById(R.id.BtnLogin).isEnabled());

        // 24: the email is not validated yet; the dialog masks it and offers the contact page.
        Dialog validate = failedLogin(login, "lucie.bernard@example.com", PASSWORD);
        // Only the first two letters and the .com ending of the address stay visible.
        assertEquals("Votre email luxxxx@xxxx.com n'est pas encore validé", message(validate));
        validate.findViewById(R.id.btnDialogPositive).performClick();
        assertEquals("https://www.retailer.example/contact", started().getDataString());

        // 23: the message is the address where the card activation is finished.
        failedLogin(login, "hugo.petit@example.com", PASSWORD).findViewById(R.id.btnDialogPositive).performClick();
        assertEquals("https://www.retailer.example/adherer?compte=1004", started().getDataString());

        // With the server unreachable, the generic connection error is shown in place of a server
        // message.
        offline();
        assertEquals(app.getString(R.string.PopupConnectionKO), message(failedLogin(login, MARIE, PASSWORD)));
    }

    @Test
    public void forgottenPasswordSetsTheTypedPasswordThenGoesBack() throws Exception {
        // The screen is built through a controller kept in hand so that it can be paused and
        // resumed below.
        ActivityController<ForgotPasswordActivity> controller = Robolectric.buildActivity(ForgotPasswordActivity.class).setup();
        ForgotPasswordActivity screen = controller.get();
        View button = screen.findViewById(R.id.BtnForgot);
        type(screen, R.id.BtnListCustomModifyEmail, PAUL);
        assertTrue(checkMarkShown(screen));
        assertFalse(button.isEnabled());
        captcha((WebView) screen.findViewById(R.id.captcha_webview));
        assertTrue(button.isEnabled());
        // Back on the screen, a new captcha must be solved.
        controller.pause().resume();
        assertFalse(button.isEnabled());
        captcha((WebView) screen.findViewById(R.id.captcha_webview));

        button.performClick();
        // The reset request takes the email, the new password typed in the dialog and the captcha
        // token, which the server requires.
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialogInput)).setText("Nouveau2026");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        // The screen finishes once the server accepts the reset.
        waitUntil(screen::isFinishing);
        // Logging in with the new password now succeeds and returns the account map, while the old
        // password is refused.
        assertTrue(reply(l -> app.requestLogin(PAUL, "Nouveau2026", "captcha", l)) instanceof ExtraMap);
        assertEquals("Identifiant ou mot de passe incorrect.", reply(l -> app.requestLogin(PAUL, PASSWORD, "captcha", l)));
    }

    @Test
    public void forgottenPasswordChecksTheEmailAndShowsTheServerRefusal() throws Exception {
        ForgotPasswordActivity screen = start(ForgotPasswordActivity.class);
        captcha((WebView) screen.findViewById(R.id.captcha_webview));
        // The captcha is solved first, so only the invalid email keeps the button off.
        type(screen, R.id.BtnListCustomModifyEmail, "inconnu@example");
        assertFalse(screen.findViewById(R.id.BtnForgot).isEnabled());
        String[][] cases = {{"inconnu@example.com", "Nouveau2026", "Compte inconnu."}, {PAUL, "faible", "Mot de passe trop faible."}};
        for (String[] c : cases) {
            type(screen, R.id.BtnListCustomModifyEmail, c[0]);
            screen.findViewById(R.id.BtnForgot).performClick();
            Dialog input = ShadowDialog.getLatestDialog();
            ((EditText) input.findViewById(R.id.dialogInput)).setText(c[1]);
            int shown = ShadowDialog.getShownDialogs().size();
            input.findViewById(R.id.btnDialogPositive).performClick();
            // Each refusal shows the server's message; the password dialog closes and the screen
            // stays open for another try.
            assertEquals(c[2], message(dialogAfter(shown)));
            assertFalse(input.isShowing());
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void aRefusedSessionOpensTheTokenErrorThenLoginWithTheAccountEmail() throws Exception {
        // The static flag is cleared first so that a value left by another test does not carry
        // into this one.
        ErrorTokenBmcActivity.isShowing = false;
        logIn(MARIE);
        // Starts a session for the logged-in account; the token appears once the server answers.
        new SessionStarter(app);
        waitUntil(() -> app.session.getToken() != null);
        // The back end forgets its sessions (restart): the app's token is refused.
        server.stop();
        // Port 0 takes any free port, and api.url points the app at the new server, which knows no
        // session.
        server = new ApiServer().start(0);
        System.setProperty("api.url", "http://127.0.0.1:" + server.port() + "/xmlrpc");
        // Any request from this screen now carries the old token and is refused.
        start(ReleveAvantageActivity.class);

        Intent error = started();
        assertEquals(ErrorTokenBmcActivity.class.getName(), error.getComponent().getClassName());
        ErrorTokenBmcActivity screen = start(ErrorTokenBmcActivity.class, error);
        // By the time the error screen shows, the account is gone from the application.
        assertNull(app.account);
        assertEquals("Session invalide ou expirée.", ((TextView) screen.findViewById(R.id.textViewError)).getText().toString());
        screen.onBackPressed();
        // Back is ignored, so the close button is the only way out.
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.btnClose).performClick();
        LoginActivity login = start(LoginActivity.class, started());
        // Login opens with the old account's email already filled in and accepted.
        assertEquals(MARIE, ((EditTextFieldCheckedCustom) login.findViewById(R.id.BtnListCustomModifyEmail)).getFieldText());
        assertTrue(checkMarkShown(login));

        // After the new login, Main starts a session again: a password change goes through.
        type(login, R.id.BtnListCustomModifyPassword, PASSWORD);
        captcha(login);
        login.findViewById(R.id.BtnLogin).performClick();
        start(MainActivity.class, started());
        waitUntil(() -> app.session != null && app.session.getToken() != null);
        // A password change needs a valid session, so its success shows that Main obtained a fresh
        // token.
        assertTrue(reply(l -> app.changePassword("Nouveau2026", MARIE, l)) instanceof ExtraMap);
    }

    @Test
    public void logoutClearsAccountSessionListsAndStoreThenMainOpensWelcome() {
        logIn(MARIE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> app.session != null && app.session.getToken() != null && app.shoppingList != null);
        // A store is set and saved so that its removal by logout can be seen both in memory and on
        // disk.
        app.retail = new Retail(Collections.singletonMap("id", 101));
        app.saveRetail();
        // Kept to prove that the session is replaced rather than kept.
        String token = app.session.getToken();

        PersonalInformationActivity info = start(PersonalInformationActivity.class);
        info.findViewById(R.id.buttonDeco).performClick();
        // Logout asks for confirmation, and the positive button carries it out.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();

        Intent deco = started();
        // The started intent carries deco, and by now the account, the store, the lists and their
        // files are cleared.
        assertTrue(deco.getBooleanExtra("deco", false));
        assertNull(app.account);
        assertNull(app.retail);
        assertNull(app.shoppingList);
        assertNull(StorageUtils.load(app, "my_account.ini"));
        assertNull(StorageUtils.load(app, "my_retail.ini"));
        // A new session without account replaces the old one, in memory and on disk.
        waitUntil(() -> app.session != null && app.session.getToken() != null && !token.equals(app.session.getToken()));
        assertNull(app.session.get("account_id"));
        assertNotEquals(token, ((d3.Session) StorageUtils.load(app, "session_info.ini")).getToken());

        // Delivering the deco intent to the open Main sends it on to Welcome.
        main.newIntent(deco);
        assertEquals(WelcomeActivity.class.getName(), started().getComponent().getClassName());
    }
}
