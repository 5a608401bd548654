/*
 * Fills the home page from values held by the application: two banners, a promotions button and
 * the catalogue rows. bind copies the catalogues into a field in row order, so onRow can map a row
 * position back to its catalogue. A row tap opens the catalogue's products. The row button opens
 * the promo web view for the chosen store.
 */
package fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import d3.Banner;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.SystemeUApplication;
import fr.tallano.systemeu.activity.MainActivity;
import fr.tallano.systemeu.activity.OffersWebviewActivity;
import fr.tallano.systemeu.activity.ProductsEtractsActivity;
import model.Catalogue;

/**
 * Home page: the home banners (a tap opens their link), the store's promotions, and the store's
 * catalogues (a tap opens their products, "Feuilleter" the promo web view).
 */
public class HomeFragment extends Page {

    /**
     * Kept parallel to the rows built in bind: entry i is the catalogue behind row i.
     */
    private final ArrayList<Catalogue> catalogues = new ArrayList<>();

    @Override
    protected int getLayout() {
        return R.layout.f_home;
    }

    @Override
    protected void bind(View view) {
        SystemeUApplication app = app();
        showBanner((ImageView) view.findViewById(R.id.bannerLeft), app.homeLeftBanner);
        showBanner((ImageView) view.findViewById(R.id.bannerRight), app.homeRightBanner);
        // The promotions screen lists the card-bonus catalogue's offers for the chosen store.
        View promotions = view.findViewById(R.id.btnPromotions);
        // Hidden unless both the catalogue and the store are present.
        promotions.setVisibility(app.catalogueBonus != null && app.retail != null ? View.VISIBLE : View.GONE);
        promotions.setOnClickListener(v -> open(ProductsEtractsActivity.class, null, null));
        // Cleared first so a refresh replaces the rows instead of appending to the old ones.
        catalogues.clear();
        ArrayList<CharSequence[]> rows = new ArrayList<>();
        if (app.catalogueTracts != null) {
            for (Catalogue catalogue : app.catalogueTracts) {
                catalogues.add(catalogue);
                // The subtitle is the catalogue's period, which is empty when either date is
                // missing.
                rows.add(new CharSequence[] {catalogue.getTitle(), period(catalogue.getStartDate(), catalogue.getEndDate())});
            }
        }
        // The button label is passed only when the host is MainActivity, because the button's path
        // in onRow casts the host to MainActivity.
        showRows((ListView) view.findViewById(R.id.pageList), view.findViewById(R.id.pageEmpty), rows,
                getActivity() instanceof MainActivity ? getString(R.string.pagesBrowse) : null);
    }

    @Override
    protected void onRow(int position, boolean action) {
        Catalogue catalogue = catalogues.get(position);
        if (action) {
            ((MainActivity) requireActivity()).showPromoWebView(catalogue, app().retail);
        } else {
            open(ProductsEtractsActivity.class, "catalogue", catalogue);
        }
    }

    private void showBanner(ImageView image, final Banner banner) {
        // A missing banner, or one without image_url, hides its image and gets no click listener.
        String imageUrl = banner == null ? null : banner.getString("image_url");
        image.setVisibility(imageUrl != null ? View.VISIBLE : View.GONE);
        if (imageUrl != null) {
            app().imageLoader.load(imageUrl, image);
            // banner is declared final so the lambda can read its url when the image is tapped.
            image.setOnClickListener(v -> OffersWebviewActivity.start(host(), banner.getString("url")));
        }
    }
}
