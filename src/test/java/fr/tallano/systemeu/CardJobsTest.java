/*
 * Most tests log in, load the account's store, open a screen with start and act on its views. They
 * read the outcome from the showing dialog's message, the started intents, result codes and fields
 * of app.account. Server answers are awaited with waitUntil. Delayed work is run by later, which
 * advances the main looper's clock. The card tab is reached through tap because its listener
 * reacts to touch events. cardPage reads whichever page the card fragment shows now. Card numbers,
 * tickets, months and links are those of the server's data.
 */
package fr.tallano.systemeu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.AvantagesCardUActivity;
import fr.tallano.systemeu.activity.CardLandActivity;
import fr.tallano.systemeu.activity.ETicketPdfActivity;
import fr.tallano.systemeu.activity.EditCodePINActivity;
import fr.tallano.systemeu.activity.MainActivity;
import fr.tallano.systemeu.activity.MyETicketUActivity;
import fr.tallano.systemeu.activity.PersonalInformationActivity;
import fr.tallano.systemeu.activity.ReleveAvantageActivity;
import fr.tallano.systemeu.activity.SignUpStep3CardActivity;
import fr.tallano.systemeu.activity.WelcomeActivity;
import fr.tallano.systemeu.component_custom.EditFieldCustom;
import fragment.AddProductFragment;
import model.ETicket;
import model.Product;
import o4.ExtraMap;
import z2.AppUtils;
import z2.StorageUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Card, e-ticket and benefits jobs, run from their screens against the server's replacement. */
public class CardJobsTest extends AppTestBase {

    /** Logs in and loads the favourite store as the login screen does (305). */
    private void logInWithStore(String email) {
        logIn(email);
        // The account's retail id selects the store that atStore loads.
        atStore(app.account.getRetailId());
    }

    /** The message of the dialog on screen, or null. */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null both when no dialog was ever shown and when the latest one was dismissed,
        // so a check after closing a dialog sees null.
        return dialog == null || !dialog.isShowing() ? null : text(dialog.findViewById(R.id.dialogMessage));
    }

    private String string(int id) {
        return app.getString(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static Bitmap barcode(View view) {
        // Reads the bitmap of an ImageView. The cast fails if the drawable is not a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    /** A finger's tap: the touch (seen by the tab listener) then the click. */
    private static void tap(View view) {
        // A DOWN at 0 ms and an UP at 10 ms at the same point. The idle then runs the click the
        // view posted on release.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(long millis) {
        // Advances the looper clock and runs the tasks that fall due within it. later(0) runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MainActivity cardTab(String email) {
        logInWithStore(email);
        MainActivity main = start(MainActivity.class);
        tap(main.findViewById(R.id.LinearLayoutCardU));
        // Drops what the main screen or the first tap started, so the next startedScreen call sees
        // only later starts.
        nextStarted();
        return main;
    }

    private static View cardPage(MainActivity main) {
        return main.cardFragment.getCurrentPage().getView();
    }

    private String startedScreen() {
        Intent next = nextStarted();
        // Implicit intents, such as a browser link, are reported by their data URI. Explicit ones
        // are reported by class name.
        return next == null ? null : next.getComponent() == null ? next.getData().toString() : next.getComponent().getClassName();
    }

    // ---- card

    @Test
    public void cardTabShowsNumberAndBarcodeAndASecondTapOpensTheFullScreenCard() {
        MainActivity main = cardTab(MARIE);
        // The barcode is drawn once the server answers, so the wait is for a non-null bitmap.
        waitUntil(() -> barcode(cardPage(main).findViewById(R.id.cardBarcode)) != null);
        // The 14-digit number is shown in groups of four, with the last group holding the
        // remaining two digits.
        assertEquals("8939 0000 0000 17", text(cardPage(main).findViewById(R.id.cardNumber)));

        tap(main.findViewById(R.id.LinearLayoutCardU));
        assertEquals(CardLandActivity.class.getName(), startedScreen());
    }

    @Test
    public void theCardPagesButtonsOpenTheCardScreens() {
        MainActivity main = cardTab(MARIE);
        int[] buttons = {R.id.btnPin, R.id.btnReleve, R.id.btnTickets, R.id.btnAdvantages};
        Class<?>[] screens = {EditCodePINActivity.class, ReleveAvantageActivity.class, MyETicketUActivity.class,
                AvantagesCardUActivity.class};
        // The arrays match by index. startedScreen consumes each start, so every iteration sees
        // only the start from its own button.
        for (int i = 0; i < buttons.length; i++) {
            cardPage(main).findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), startedScreen());
        }
    }

    @Test
    public void fullScreenCardShowsTheNumberAndTheServersBarcodeKeepsItAndClosesWith2001() {
        logInWithStore(MARIE);
        CardLandActivity land = start(CardLandActivity.class);
        assertEquals("8939 0000 0000 17", text(land.findViewById(R.id.textViewBarcode)));
        waitUntil(() -> app.card != null);
        // The barcode bitmap comes back 300 pixels wide. The same width is expected from the
        // stored copy below.
        assertEquals(300, barcode(land.findViewById(R.id.imageViewBarcode)).getWidth());
        // The server's barcode bytes are also kept in my_card.ini with the same length.
        assertEquals(app.card.length, ((byte[]) StorageUtils.load(app, "my_card.ini")).length);

        land.findViewById(R.id.tv_closed).performClick();
        // Closing sets result code 2001 and finishes the screen.
        assertEquals(2001, shadowOf(land).getResultCode());
        assertTrue(land.isFinishing());

        // Offline, the next opening shows the stored barcode.
        server.stop();
        // With the server stopped and app.card cleared, the screen can only show the copy read
        // from my_card.ini.
        app.card = null;
        land = start(CardLandActivity.class);
        assertEquals(300, barcode(land.findViewById(R.id.imageViewBarcode)).getWidth());
    }

    @Test
    public void withoutACardTheLoginPopupAddsOneFromMainAndShowsItOnTheCardTab() throws Exception {
        logInWithStore(PAUL);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from", "login"));
        // Opened from login with an account that has no card, the main screen shows the card
        // request popup.
        assertEquals(string(R.string.popinrenseignercarteu), message());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        Intent step = nextStarted();
        // The positive choice starts the card step with "from" set to "main".
        assertEquals("main", step.getStringExtra("from"));

        SignUpStep3CardActivity card = start(SignUpStep3CardActivity.class, step);
        ((EditFieldCustom) card.findViewById(R.id.PersInfoCardNum)).setFieldText("89390000000024");
        ((EditFieldCustom) card.findViewById(R.id.PersInfoBirthday)).setFieldText("02/07/1990");
        Forms.captcha(card);
        shadowOf(Looper.getMainLooper()).idle();
        card.findViewById(R.id.BtnAdd).performClick();
        waitUntil(card::isFinishing);
        // A successful add finishes with result 2008, and the account in the app already carries
        // the new card number.
        assertEquals(2008, shadowOf(card).getResultCode());
        assertEquals("89390000000024", app.account.getCard().getCardNumber());

        // Hands the step's result back to the main screen, as the system would on return.
        shadowOf(main).receiveResult(step, 2008, null);
        // Runs the tasks the result posted, which show the congratulation message and refresh the
        // card page.
        later(0);
        assertEquals(app.getString(R.string.bravomsg, "M", "Paul", "Martin"), message());
        assertEquals("8939 0000 0000 24", text(cardPage(main).findViewById(R.id.cardNumber)));
        // A new login reads the account from the server again, confirming that the server kept the
        // card.
        logIn(PAUL);
        assertEquals("89390000000024", app.account.getCardNumber());
    }

    @Test
    public void theLoginPopupsOtherChoicesWaitOrOpenTheOnlineRequest() {
        logInWithStore(PAUL);
        Intent fromLogin = new Intent(app, MainActivity.class).putExtra("from", "login");
        start(MainActivity.class, fromLogin);
        nextStarted(); // the permissions the main screen asks for
        // Reads the counter before the tap, so exactly one increment can be checked.
        long before = Forms.hits("popup_demande_carteu::plustard");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogNegative).performClick();
        // The "later" choice only closes the popup and starts nothing.
        assertNull(nextStarted());
        assertEquals(before + 1, Forms.hits("popup_demande_carteu::plustard"));
        // A second opening from login shows the popup again. Its neutral choice opens the online
        // request link.
        start(MainActivity.class, fromLogin);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogNeutral).performClick();
        assertEquals(string(R.string.URL_CREATE_ACCOUNT_ONLINE), startedScreen());
    }

    @Test
    public void giftsAreRedeemedWhenThePointsCoverThemElseAMessageSaysSo() {
        MainActivity main = cardTab(MARIE);
        ListView gifts = cardPage(main).findViewById(R.id.pageList);
        // The gift list fills when the server answers, with two rows expected.
        waitUntil(() -> gifts.getAdapter() != null && gifts.getAdapter().getCount() == 2);
        // Balance 12.50: the apron (6 points) can be had, the flask (15) cannot.
        gifts.getAdapter().getView(1, null, gifts).findViewById(R.id.rowAction).performClick();
        assertEquals(string(R.string.TextNotEnoughtPoints), message());
        // getView with a null convert view builds a new row whose action button carries the
        // adapter's click handler. For row 0 it opens AddProductFragment.
        gifts.getAdapter().getView(0, null, gifts).findViewById(R.id.rowAction).performClick();
        assertTrue(main.cardFragment.getCurrentPage() instanceof AddProductFragment);
    }

    @Test
    public void aPromoPriceAboveZeroIsWhatThePointsMustCover() {
        MainActivity main = cardTab(MARIE);
        ExtraMap promo = new ExtraMap();
        promo.put("price", 20.0);
        // A promo price of 0 is not above zero, so the 20-point price must be covered, which the
        // 12.50 balance cannot do.
        promo.put("promo_price", 0.0);
        main.redeemProduct(new Product(promo));
        assertEquals(string(R.string.TextNotEnoughtPoints), message());
        // A promo price of 12 is above zero and within 12.50, so the product is redeemed and
        // AddProductFragment opens.
        promo.put("promo_price", 12.0);
        main.redeemProduct(new Product(promo));
        assertTrue(main.cardFragment.getCurrentPage() instanceof AddProductFragment);
    }

    // ---- e-tickets

    /** Picks a date in the screen's date picker opened by the given view. */
    private static DatePickerDialog pick(MyETicketUActivity screen, int dateView, LocalDate day) {
        // The click shows the picker as a fragment dialog. executePendingTransactions makes it
        // show now, so getLatestDialog returns it.
        screen.findViewById(dateView).performClick();
        screen.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, hence the -1.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private static String day(LocalDate day) {
        // Uses the app's own formatter with "dd MMM yyyy", so the text matches what the date views
        // show.
        return AppUtils.formatDate(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()), "dd MMM yyyy");
    }

    /** The list as shown: month headers and ticket ids. */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // A ticket row is reported by its id and a month header by its string form.
            rows.append(row instanceof ETicket ? ((ETicket) row).get("id") : row).append(' ');
        }
        return rows.toString().trim();
    }

    private static String month(int daysAgo) {
        Date date = Date.from(LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant());
        String month = AppUtils.formatDate(date, "MMM yyyy");
        // Month headers start with a capital, so the first letter is raised to upper case.
        return month.substring(0, 1).toUpperCase() + month.substring(1);
    }

    private MyETicketUActivity tickets() {
        logInWithStore(MARIE);
        MyETicketUActivity screen = start(MyETicketUActivity.class);
        // The list is filled by the first server answer, so the wait is for a non-empty list.
        waitUntil(() -> !rows(screen.findViewById(R.id.listViewTickets)).isEmpty());
        return screen;
    }

    private static void search(MyETicketUActivity screen, String min, String max) {
        ((EditText) screen.findViewById(R.id.editTextEuroMin)).setText(min);
        ((EditText) screen.findViewById(R.id.editTextEuroMax)).setText(max);
        screen.findViewById(R.id.buttonSearch).performClick();
    }

    @Test
    public void eTicketsOfTheLastMonthThenASearchByDatesAndAmountsGroupedByMonth() {
        MyETicketUActivity screen = tickets();
        ListView list = screen.findViewById(R.id.listViewTickets);
        // Tickets 9001 and 9002 are 2 and 9 days old. A second month header appears only when 9
        // days ago falls in an earlier month: on the 5th of a month, two headers show.
        String recent = month(2) + " 9001 " + (month(9).equals(month(2)) ? "" : month(9) + " ");
        assertEquals(recent + "9002", rows(list));

        // Moves the start date 60 days back, so ticket 9003, which is 45 days old, falls within
        // the range.
        pick(screen, R.id.textViewStartDate, LocalDate.now().minusDays(60));
        search(screen, "20", "...");
        // The minimum of 20 leaves out 9002, and "..." sets no maximum.
        waitUntil(() -> rows(list).equals(month(2) + " 9001 " + month(45) + " 9003"));
        ((Switch) screen.findViewById(R.id.switchGuaranty)).setChecked(true);
        // With the guarantee switch on and amounts from 10 to 20, only 9002 remains.
        search(screen, "10", "20");
        waitUntil(() -> rows(list).equals(month(9) + " 9002"));
        search(screen, "1000", "...");
        // When no ticket matches, textViewEmpty shows and the list is empty.
        waitUntil(() -> screen.findViewById(R.id.textViewEmpty).getVisibility() == View.VISIBLE);
        assertEquals("", rows(list));
    }

    @Test
    public void amountsOutOfBoundsOrReversedAreRefusedAndAnEmptiedMinGetsItsPlaceholder() {
        MyETicketUActivity screen = tickets();
        // A minimum above the maximum is refused with a message before any request.
        search(screen, "30", "20");
        assertEquals(string(R.string.txtReceiptErrorMinMax), message());
        // -10000000 is below the allowed minimum and 10000000 above the allowed maximum. Each is
        // refused with its own message.
        search(screen, "-10000000", "...");
        assertEquals(string(R.string.txtLimitValueMin), message());
        search(screen, "...", "10000000");
        assertEquals(string(R.string.txtLimitValueMax), message());

        EditText min = screen.findViewById(R.id.editTextEuroMin);
        min.setText("");
        // Confirming an emptied minimum puts back the "..." placeholder. The maximum keeps the
        // last value typed.
        min.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("...", min.getText().toString());
        assertEquals("10000000", ((EditText) screen.findViewById(R.id.editTextEuroMax)).getText().toString());
    }

    @Test
    public void datesStayOrderedWithinAYearAndAtMostThreeYearsBack() {
        MyETicketUActivity screen = tickets();
        ListView list = screen.findViewById(R.id.listViewTickets);
        LocalDate today = LocalDate.now();
        pick(screen, R.id.textViewStartDate, today.minusDays(60));
        // An end date two years ahead is brought back to today, while the start date stays 60 days
        // back.
        pick(screen, R.id.textViewEndDate, today.plusYears(2));
        assertEquals(day(today), text(screen.findViewById(R.id.textViewEndDate)));
        assertEquals(day(today.minusDays(60)), text(screen.findViewById(R.id.textViewStartDate)));
        screen.findViewById(R.id.buttonSearch).performClick();
        waitUntil(() -> rows(list).endsWith("9003"));
        // The adjustment is silent: no dialog shows.
        assertNull(message());

        // The picker's earliest date is three years ago. Picking a start 600 days back moves the
        // end date to one year after it, keeping the range within a year, so ticket 9004 is found.
        long earliest = pick(screen, R.id.textViewStartDate, today.minusDays(600)).getDatePicker().getMinDate();
        assertEquals(today.minusYears(3), Instant.ofEpochMilli(earliest).atZone(ZoneId.systemDefault()).toLocalDate());
        assertEquals(day(today.minusDays(600).plusYears(1)), text(screen.findViewById(R.id.textViewEndDate)));
        screen.findViewById(R.id.buttonSearch).performClick();
        waitUntil(() -> rows(list).endsWith("9004"));
    }

    @Test
    public void paperlessSwitchesAreSentAndUndoneOnFailureOrOffline() {
        MyETicketUActivity screen = tickets();
        Switch demat = screen.findViewById(R.id.switchDemat);
        // The click sends the paperless choice, and the account changes only when the server
        // answers.
        demat.performClick();
        waitUntil(() -> !app.account.isDemat());
        // With paperless turned off, the e-ticket section is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.layoutETickets).getVisibility());
        Switch mail = screen.findViewById(R.id.switchTktDematMail);
        mail.performClick();
        waitUntil(() -> app.account.isDematMail());
        // A new login reads both choices back from the server.
        logIn(MARIE);
        assertFalse(app.account.isDemat());
        assertTrue(app.account.isDematMail());

        // With the server stopped, the switch flips at once and is turned back when the request
        // fails. The account flag is left unchanged.
        server.stop();
        demat.performClick();
        assertTrue(demat.isChecked());
        waitUntil(() -> !demat.isChecked());
        assertFalse(app.account.isDemat());
        // Offline, no request is sent: the no-network message shows and the switch stays off.
        offline();
        demat.performClick();
        assertEquals(string(R.string.errorNoNetwork), message());
        assertFalse(demat.isChecked());
    }

    @Test
    public void aScreenOpenedWithoutAccountJustCloses() {
        // Without an account, the screen finishes during setup.
        assertTrue(start(MyETicketUActivity.class).isFinishing());
    }

    // ---- e-ticket pages and PDF

    private ETicketPdfActivity ticketPages() {
        MyETicketUActivity screen = tickets();
        ListView list = screen.findViewById(R.id.listViewTickets);
        // Position 0 is a month header, so position 1 is ticket 9001.
        list.getAdapter().getView(1, null, list).performClick();
        return start(ETicketPdfActivity.class, nextStarted());
    }

    private static String shownPage(ETicketPdfActivity pages) {
        // getLastLoadData returns the HTML given to loadData, which contains the URL of the page
        // image.
        return shadowOf((WebView) pages.findViewById(R.id.webView)).getLastLoadData().data;
    }

    @Test
    public void ticketPagesBrowseAndThePdfOfTheShownPageIsDownloaded() {
        ETicketPdfActivity pages = ticketPages();
        assertTrue(shownPage(pages).contains("9001/1/show.png"));
        // The ticket has two pages: back is disabled on the first and next is disabled on the
        // last.
        assertFalse(pages.findViewById(R.id.btnBackPdf).isEnabled());
        pages.findViewById(R.id.btnNextPdf).performClick();
        assertTrue(shownPage(pages).contains("9001/2/show.png"));
        assertFalse(pages.findViewById(R.id.btnNextPdf).isEnabled());
        pages.findViewById(R.id.btnBackPdf).performClick();
        assertTrue(shownPage(pages).contains("9001/1/show.png"));
        // Returns to page 2, so the download is for the page shown.
        pages.findViewById(R.id.btnNextPdf).performClick();

        pages.findViewById(R.id.btnLoadPdf).performClick();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor row = downloads.query(new DownloadManager.Query());
        assertTrue(row.moveToFirst());
        DownloadManager.Request request = shadowOf(downloads).getRequest(row.getLong(row.getColumnIndex(DownloadManager.COLUMN_ID)));
        // The requested PDF is that of page 2 of ticket 9001.
        assertEquals("https://tickets.retailer.example/9001/2/show.pdf", shadowOf(request).getUri().toString());
        // While the download is still pending, 2 s pass without any message.
        later(2000);
        assertNull(message());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Advancing 500 ms lets the screen notice the new status and report success.
        later(500);
        assertEquals(string(R.string.txtDownloadReceiptSuccess), message());
    }

    @Test
    public void aFailedDownloadIsToldAndNoneStartsOffline() {
        ETicketPdfActivity pages = ticketPages();
        // The answer to the storage permission request (17) starts the download as the button does.
        pages.onRequestPermissionsResult(17, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor row = downloads.query(new DownloadManager.Query());
        row.moveToFirst();
        shadowOf(shadowOf(downloads).getRequest(row.getLong(row.getColumnIndex(DownloadManager.COLUMN_ID))))
                .setStatus(DownloadManager.STATUS_FAILED);
        later(500);
        assertEquals(string(R.string.txtDownloadReceiptFailed), message());

        offline();
        pages.findViewById(R.id.btnLoadPdf).performClick();
        assertEquals(string(R.string.errorNoNetwork), message());
        // Only the first request exists, so the offline click added none.
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    // ---- benefits

    @Test
    public void benefitsStatementShowsTheMonthsRowsAndItsDateAndOpensPersonalInformation() {
        logInWithStore(MARIE);
        ReleveAvantageActivity releve = start(ReleveAvantageActivity.class);
        LinearLayout months = releve.findViewById(R.id.listMonthReleve);
        // Three month rows are expected, with February at index 1.
        waitUntil(() -> months.getChildCount() == 3);
        View february = months.getChildAt(1);
        assertEquals("Février\n2025", text(february.findViewById(R.id.valueMonth)));
        // The earned, used and saved amounts, joined with spaces.
        assertEquals("3.10 5.00 4.25", text(february.findViewById(R.id.valueGagnes)) + " "
                + text(february.findViewById(R.id.valueUtilises)) + " " + text(february.findViewById(R.id.valueEconomies)));
        String today = AppUtils.formatDate(new Date(), "dd/MM/yyyy");
        assertEquals(string(R.string.daterelevetxt) + " " + today, text(releve.findViewById(R.id.dateActualisation)));

        releve.findViewById(R.id.relativeLayoutBtnInfoPerso).performClick();
        Intent personal = nextStarted();
        assertEquals(PersonalInformationActivity.class.getName(), personal.getComponent().getClassName());
        // Result code 2009 from the personal information screen makes the statement start
        // WelcomeActivity and finish.
        shadowOf(releve).receiveResult(personal, 2009, null);
        assertEquals(WelcomeActivity.class.getName(), startedScreen());
        assertTrue(releve.isFinishing());
    }

    @Test
    public void benefitsPageLoadsItsPageAndSendsForeignLinksToTheBrowser() {
        // Opens without any login or store loaded.
        AvantagesCardUActivity page = start(AvantagesCardUActivity.class);
        WebView web = page.findViewById(R.id.webViewAvantages);
        assertEquals("https://m.retailer.example/redirect/url/2", shadowOf(web).getLastLoadedUrl());
        String own = "https://" + string(R.string.tallano_domain) + "/avantages";
        // Links on the app's own domain stay in the web view: false means not overridden, and
        // nothing is started.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, own));
        assertNull(nextStarted());
        // Other links are handed to the browser, even when the app's domain appears only in the
        // query string.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.other.example/offre"));
        assertEquals("https://www.other.example/offre", startedScreen());
        String back = "https://www.other.example/?retour=" + string(R.string.tallano_domain);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back));
        assertEquals(back, startedScreen());
    }
}
