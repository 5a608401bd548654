/*
 * bind builds the whole card page from the application state: the account, its card, the stored
 * barcode bytes, the card banner and the gifts catalogue. With no card it shows either a sign-in
 * or a card-registration invitation and stops there. With a card it shows the number, barcode,
 * balance and card buttons, plus a gifts list whose action button redeems through MainActivity.
 * When the barcode is missing it is fetched from the server, stored in the application, and the
 * page binds again.
 */
package fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import b3.CallbackListener;
import d3.Account;
import d3.Banner;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.SystemeUApplication;
import fr.tallano.systemeu.activity.AvantagesCardUActivity;
import fr.tallano.systemeu.activity.CardLandActivity;
import fr.tallano.systemeu.activity.EditCodePINActivity;
import fr.tallano.systemeu.activity.MainActivity;
import fr.tallano.systemeu.activity.MyETicketUActivity;
import fr.tallano.systemeu.activity.NewCodePINActivity;
import fr.tallano.systemeu.activity.OffersWebviewActivity;
import fr.tallano.systemeu.activity.ProductsExcluActivity;
import fr.tallano.systemeu.activity.ReleveAvantageActivity;
import fr.tallano.systemeu.activity.SignUpStep3CardActivity;
import fr.tallano.systemeu.activity.WelcomeActivity;
import model.Product;
import o4.ExtraMap;
import model.RemoteCard;
import z2.AppUtils;

/**
 * Card page. Without an account it invites to sign in, without a card to register one; with a
 * card it shows the number and barcode (a tap opens the full-screen card), the balance, the
 * card's screens, the card banner and the gifts to redeem with points.
 */
public class CardFragment extends Page {

    /** Request code under which MainActivity gets the card registration's result (2008). */
    private static final int CARD_REGISTRATION = 20;

    /**
     * Filled in step with the rows in bind, so a row position is also the index of its product.
     */
    private final ArrayList<Product> gifts = new ArrayList<>();

    public static void openExclusivePromos(Activity activity) {
        activity.startActivity(new Intent(activity, ProductsExcluActivity.class));
    }

    public void refreshCard() {
        refresh();
    }

    public void showCardRegistration() {
        Intent intent = new Intent(getActivity(), SignUpStep3CardActivity.class);
        intent.putExtra("from", "main");
        // Started from the activity, not the fragment, so the result goes to MainActivity's
        // onActivityResult under code 20.
        requireActivity().startActivityForResult(intent, CARD_REGISTRATION);
    }

    /** A locked card gets its first PIN code, any other card a changed one. */
    public void showPinCode() {
        // needsPinCode picks between setting a first PIN and changing an existing one.
        open(app().account.needsPinCode() ? NewCodePINActivity.class : EditCodePINActivity.class, null, null);
    }

    public void showFidelity() {
        open(ReleveAvantageActivity.class, null, null);
    }

    @Override
    protected int getLayout() {
        return R.layout.f_card;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void bind(View view) {
        SystemeUApplication app = app();
        Account account = app.account;
        RemoteCard card = account == null ? null : account.getCard();
        TextView message = view.findViewById(R.id.cardMessage);
        // The message shows whenever there is no card; its text depends on whether there is an
        // account at all.
        message.setVisibility(card == null ? View.VISIBLE : View.GONE);
        message.setText(account == null ? R.string.pagesLoginCard : R.string.pagesNoCard);
        // With no card exactly one of the sign-in and register buttons is visible; with a card
        // neither is.
        show(view, R.id.btnCardLogin, account == null, v -> open(WelcomeActivity.class, null, null));
        show(view, R.id.btnCardRegister, account != null && card == null, v -> showCardRegistration());
        view.findViewById(R.id.layoutCard).setVisibility(card == null ? View.GONE : View.VISIBLE);
        // Without a card nothing below is bound.
        if (card == null) {
            return;
        }
        View.OnClickListener openCard = v -> open(CardLandActivity.class, null, null);
        TextView number = view.findViewById(R.id.cardNumber);
        number.setText(AppUtils.formatCardNumber(card.getCardNumber()));
        number.setOnClickListener(openCard);
        // As on the full-screen card: the account's barcode, else the stored bytes, else those
        // the server makes for the number (408), stored in turn.
        Bitmap barcode = account.getBarcodeBitmap();
        // loadCard is asked to fill the application's stored barcode bytes before they are
        // checked.
        if (barcode == null) {
            app.loadCard();
        }
        // Stored bytes are decoded here; only when none are stored is the server asked.
        if (barcode == null && app.card != null) {
            barcode = BitmapFactory.decodeByteArray(app.card, 0, app.card.length);
        } else if (barcode == null) {
            // On success the bytes are stored and the page binds again, and that second bind then
            // finds them; a failure is ignored and the barcode stays empty.
            app.requestBarcode(card.getCardNumber(), new CallbackListener() {
                public void onRequestFailed(int code, int status, String message, int extra, Object o) {
                }

                public boolean onRequestResponse(int code, Object response, int extra) {
                    byte[] bytes = ((ExtraMap) response).getBytes("barcode");
                    if (bytes != null) {
                        app.card = bytes;
                        app.saveCard();
                        refresh();
                    }
                    return false;
                }
            });
        }
        ImageView barcodeView = view.findViewById(R.id.cardBarcode);
        // A null bitmap leaves the image empty until the request ends and the page binds again.
        barcodeView.setImageBitmap(barcode);
        barcodeView.setOnClickListener(openCard);
        ((TextView) view.findViewById(R.id.cardBalance)).setText(
                getString(R.string.pagesPoints, account.getBalance()) + "  " + account.getBonusText());
        show(view, R.id.btnReleve, true, v -> showFidelity());
        show(view, R.id.btnTickets, true, v -> MyETicketUActivity.start(host()));
        show(view, R.id.btnPin, true, v -> showPinCode());
        show(view, R.id.btnAdvantages, true, v -> open(AvantagesCardUActivity.class, null, null));
        // The exclusive promos button shows only when the bonus catalogue is loaded.
        show(view, R.id.btnExclu, app.catalogueBonus != null, v -> openExclusivePromos(requireActivity()));
        final Banner banner = app.cardBanner;
        ImageView bannerView = view.findViewById(R.id.cardBanner);
        // The banner shows only with an image URL; its visibility then decides whether the image
        // is loaded and the tap wired.
        bannerView.setVisibility(banner != null && banner.getString("image_url") != null ? View.VISIBLE : View.GONE);
        if (bannerView.getVisibility() == View.VISIBLE) {
            app.imageLoader.load(banner.getString("image_url"), bannerView);
            bannerView.setOnClickListener(v -> OffersWebviewActivity.start(host(), banner.getString("url")));
        }
        // The gifts catalogue carries the products the points can pay for.
        gifts.clear();
        ArrayList<CharSequence[]> rows = new ArrayList<>();
        // Each entry of the catalogue's "products" array is cast to a Map, so an entry of any
        // other type fails here.
        Object[] products = app.catalogueGifts == null ? null : app.catalogueGifts.getArray("products");
        for (int i = 0; products != null && i < products.length; i++) {
            Product gift = new Product((Map<String, ?>) products[i]);
            gifts.add(gift);
            rows.add(new CharSequence[] {gift.getName(), getString(R.string.pagesPoints, AddProductFragment.points(gift))});
        }
        // A fresh unattached view serves as the empty view, so an empty gifts list shows nothing.
        // The redeem label is given only inside MainActivity, because onRow casts to it.
        showRows((ListView) view.findViewById(R.id.pageList), new View(requireContext()), rows,
                getActivity() instanceof MainActivity ? getString(R.string.pagesRedeem) : null);
    }

    @Override
    protected void onRow(int position, boolean action) {
        // Only the action button redeems; a plain row tap does nothing.
        if (action) {
            ((MainActivity) requireActivity()).redeemProduct(gifts.get(position));
        }
    }

    /**
     * Sets visibility and listener together; the listener is set even when the view is hidden.
     */
    private static void show(View page, int id, boolean visible, View.OnClickListener listener) {
        View view = page.findViewById(id);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.setOnClickListener(listener);
    }
}
