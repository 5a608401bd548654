/*
 * Shows one catalogue product in detail. onCreate binds every view and rebuilds a Catalogue and a
 * ProductModel from the serialized HashMap extras "catalogue" and "product". It then fills in the
 * catalogue title and date range, and calls showProduct and then refreshHeader. showProduct writes
 * the model's texts, prices, colors and picture lists into the views and wires the add button to
 * openAddProduct, which hands the product to the application's list-adding logic with
 * pendingParams prepared. refreshHeader reflects the retail and account objects held on the shared
 * application, onClick routes the back, personal-info and legal-notice taps, and of the request
 * callbacks only the failure one acts.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b3.CallbackListener;

import d1.TrackingValues.NavigationSource;

import model.Catalogue;
import model.Product;
import model.ProductModel;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.SystemeUApplication;

import n2.AppLogger;

import base.BaseActivity;

import o4.ExtraMap;

import z2.AnalyticsTracker;

import java.util.Date;
import java.util.HashMap;

public class ProductDetailsEtractActivity extends BaseActivity implements CallbackListener {
   private RelativeLayout backButton;
   /**
    * Package-visible; built in onCreate from the "catalogue" extra and put into pendingParams by
    * openAddProduct, so onCreate must have run before the add button can work.
    */
   Catalogue catalogue;
   private TextView clientBonusHeader;
   private LinearLayout clientBonusLayout;
   private TextView clientNameHeader;
   private ImageView cardImage;
   private RelativeLayout datePeriodLayout;
   private TextView datePeriodText;
   private TextView descriptionText;
   private TextView discountDescriptionText;
   private TextView ecoDescriptionText;
   private RelativeLayout infoPersoButton;
   private TextView labelAfterPrice;
   private TextView labelBeforePrice;
   private TextView lotPriceDescriptionText;
   private LinearLayout personalInfoLayout;
   private RelativeLayout priceLayout;
   private TextView priceLabel;
   /**
    * Read from the "is_promo" extra (default false); it only decides which screen the legal-notice
    * tap opens.
    */
   private boolean isPromo = false;
   private RelativeLayout mentionsLegalesLayout;
   private TextView mecanicLabelSecondary;
   private RelativeLayout addLayout;
   private TextView mechanicLabelText;
   private ImageView productImage;
   private GridLayout otherPictsLayout;
   private RelativeLayout leftLayout;
   private LinearLayout pictsLayout;
   private RelativeLayout rightLayout;
   private RelativeLayout separatorHeader;
   private TextView retailNameHeader;
   private TextView crossedPrice;
   private TextView lotPriceNote;
   private TextView mecanicDescription;
   private TextView weightPrice;
   private RelativeLayout mechanicLayout;
   private RelativeLayout mechanicDivider;
   private TextView lotPrice;
   private RelativeLayout bottomLayout;
   private TextView mecanicLabel;
   private LinearLayout vsasLayout;
   private TextView nameText;

    /**
     * Expects onCreate to have bound the views and every string getter of productModel to return
     * non-null, since results are compared with equals or isEmpty directly. Several views are
     * null-checked before setText, but their visibility and color calls that follow are not.
     */
    private void showProduct(final ProductModel productModel)
    {
      // The screen name is built from the product name; the second argument is passed through
      // unchanged.
      AnalyticsTracker.trackScreen("promotions::produit::produit "+productModel.getName(), "13");

      if (mecanicDescription != null)
        mecanicDescription.setText(Html.fromHtml(productModel.getSummaryHtml()));
      if (nameText != null)
        nameText.setText(productModel.getName());
      if (descriptionText != null)
        descriptionText.setText(Html.fromHtml(productModel.getDescription().replace("\r\n", "<br/>").replace("\n", "<br/>")));
      if (priceLabel != null)
      {
        // Price colors are fixed to red on yellow on every call, whatever colors the model
        // carries.
        priceLabel.setTextColor(getResources().getColor(R.color.colorRed));
        labelAfterPrice.setTextColor(getResources().getColor(R.color.colorRed));
        labelBeforePrice.setTextColor(getResources().getColor(R.color.colorRed));
        priceLayout.setBackgroundColor(getResources().getColor(R.color.colorYellow));

        priceLabel.setText(productModel.getPriceLabel());

        // INVISIBLE rather than GONE, so an empty price label hides the block but keeps its space
        // in the layout.
        if(productModel.getPriceLabel().equals(""))
            priceLayout.setVisibility(View.INVISIBLE);
          else
            priceLayout.setVisibility(View.VISIBLE);
      }
      if (labelAfterPrice != null)
        labelAfterPrice.setText(productModel.getLabelAfterPrice());
      if (labelBeforePrice != null)
        labelBeforePrice.setText(productModel.getLabelBeforePrice());
      if (mecanicLabel != null)
        mecanicLabel.setText(Html.fromHtml(productModel.getSummaryHtml()));
      if (mecanicLabelSecondary != null)
        mecanicLabelSecondary.setText(productModel.getMechanicText());
      // The secondary mechanic label always ends hidden, although its text is set just above.
      mecanicLabelSecondary.setVisibility(View.GONE);
      if (mechanicLabelText != null)
        mechanicLabelText.setText(productModel.getMechanicText());
      // Either an empty mechanic text or the model's no-mechanic flag is enough to hide both the
      // label and its container.
      if ((productModel.getMechanicText().isEmpty()) || (productModel.isNoMechanic()))
      {
        mechanicLabelText.setVisibility(View.GONE);
        mechanicLayout.setVisibility(View.GONE);
      }
      else
      {
        mechanicLabelText.setVisibility(View.VISIBLE);
        mechanicLayout.setVisibility(View.VISIBLE);
      }
      // The match is an exact, case-sensitive string comparison: both colors must equal this
      // lower-case hex, so "#00828C" or only one matching color falls through to red.
      if ((productModel.getPrimaryColor().equals("#00828c")) && (productModel.getSecondaryColor().equals("#00828c")))
      {
        mechanicDivider.setBackgroundColor(Color.parseColor("#00828c"));
        mechanicLabelText.setTextColor(Color.parseColor("#00828c"));
      }
      else
      {
        mechanicDivider.setBackgroundColor(getResources().getColor(R.color.colorRed));
        mechanicLabelText.setTextColor(getResources().getColor(R.color.colorRed));
      }
      if (lotPrice != null)
        lotPrice.setText(productModel.getLotPrice());
      if (weightPrice != null)
        weightPrice.setText(productModel.getWeightPrice());
      if (lotPriceNote != null)
        lotPriceNote.setText(productModel.getLotPriceNote());
      // The lot price note is shown only when it has text.
      if (productModel.getLotPriceNote().isEmpty())
        lotPriceNote.setVisibility(View.GONE);
      else
        lotPriceNote.setVisibility(View.VISIBLE);
      if (lotPriceDescriptionText != null)
        lotPriceDescriptionText.setText(productModel.getLotPriceDescription());
      if (productModel.getLotPriceDescription().isEmpty()) {
        lotPriceDescriptionText.setVisibility(View.GONE);
      } else {
        lotPriceDescriptionText.setVisibility(View.GONE);
      }
      if (discountDescriptionText != null)
        discountDescriptionText.setText(productModel.getDiscountDescription());
      // The discount text is set but kept hidden; it still matters further down, where it decides
      // whether the card image appears.
      discountDescriptionText.setVisibility(View.GONE);
      if (ecoDescriptionText != null)
        ecoDescriptionText.setText(productModel.getEcoDescription());
      // The eco text is likewise set and always hidden.
      ecoDescriptionText.setVisibility(View.GONE);
      if (crossedPrice != null)
        crossedPrice.setText(productModel.getCrossedPrice());
      // The period row is shown only for a non-empty period; otherwise the whole row is removed
      // with GONE.
      if (!productModel.getDatePeriod().isEmpty())
      {
        datePeriodLayout.setVisibility(View.VISIBLE);
        if (datePeriodText != null)
          datePeriodText.setText(productModel.getDatePeriod());
      }
      else
      {
        datePeriodLayout.setVisibility(View.GONE);
      }
      // Each picture list is rebuilt only when non-empty: the container is cleared and one
      // inflated row is added per URL. With an empty list the container is left as it was.
      if (!productModel.getPictures().isEmpty())
      {
        pictsLayout.removeAllViews();
        for (int i = 0; i < productModel.getPictures().size(); i++)
        {
          // With a null parent the root's layout_* attributes from the row XML are not applied;
          // the container supplies default layout params on addView.
          View pictView = getLayoutInflater().inflate(R.layout.c_pict, null, false);
          ImageView pictImage = (ImageView)pictView.findViewById(R.id.ivPicture);
          // Here app is the inherited field; the local variable of the same name is declared only
          // further down.
          app.imageLoader.load(productModel.getPictures().get(i), pictImage);
          pictsLayout.addView(pictView);
        }
      }
      if (!productModel.getVsas().isEmpty())
      {
        vsasLayout.removeAllViews();
        for (int i = 0; i < productModel.getVsas().size(); i++)
        {
          View vsaView = getLayoutInflater().inflate(R.layout.c_vsas, null, false);
          ImageView vsaImage = (ImageView)vsaView.findViewById(R.id.ivPicture);
          TextView vsaLabel = (TextView)vsaView.findViewById(R.id.tvLabel);
          app.imageLoader.load(productModel.getVsas().get(i), vsaImage);
          // The labels list may be shorter than the image list. Any exception while reading a
          // label, such as an index past its end, gives an empty label instead: with 3 images and
          // 2 labels, the third row gets "".
          try {
            vsaLabel.setText(productModel.getVsasLabels().get(i));
          } catch (Exception e) {
            vsaLabel.setText("");
          }
          vsasLayout.addView(vsaView);
        }
      }
      // The extra-pictures grid also drives the bottom section, which is shown only when there is
      // at least one extra picture.
      if (!productModel.getOtherPictures().isEmpty())
      {
        otherPictsLayout.removeAllViews();
        for (int i = 0; i < productModel.getOtherPictures().size(); i++)
        {
          View otherPictView = getLayoutInflater().inflate(R.layout.c_other_pict, null, false);
          ImageView otherPictImage = (ImageView)otherPictView.findViewById(R.id.ivPicture);
          app.imageLoader.load(productModel.getOtherPictures().get(i), otherPictImage);
          otherPictsLayout.addView(otherPictView);
        }
        bottomLayout.setVisibility(View.VISIBLE);
      }
      else
      {
        bottomLayout.setVisibility(View.GONE);
      }
      // From here on, app means the application singleton and shadows the inherited field for the
      // rest of the method.
      SystemeUApplication app = SystemeUApplication.getInstance();
      if (productImage != null)
        app.imageLoader.load(productModel.getImageUrl(), productImage);
      // The backgrounds must be GradientDrawable instances for this cast. Color.parseColor throws
      // IllegalArgumentException on an unrecognized color string, and an empty color falls back to
      // white.
      GradientDrawable leftDrawable = (GradientDrawable)leftLayout.getBackground();
      if (!productModel.getPrimaryColor().isEmpty())
        leftDrawable.setColor(Color.parseColor(productModel.getPrimaryColor()));
      else
        leftDrawable.setColor(Color.parseColor("#FFFFFF"));
      GradientDrawable rightDrawable = (GradientDrawable)rightLayout.getBackground();
      if (!productModel.getSecondaryColor().isEmpty())
        rightDrawable.setColor(Color.parseColor(productModel.getSecondaryColor()));
      else
        rightDrawable.setColor(Color.parseColor("#FFFFFF"));
      // Hidden first, so only the else-if below can make the card image visible.
      cardImage.setVisibility(View.GONE);

      // The card image is hidden when the primary color is empty, when the primary is "#FFFFFF"
      // and the secondary is empty, or when the secondary is "#FFFFFF". Otherwise it shows only
      // with a non-empty discount description. Example: primary "#FF0000", secondary "#00FF00" and
      // discount "x" shows it, while the same with secondary "#FFFFFF" hides it. "#ffffff" does
      // not count as white here.
      if ((productModel.getPrimaryColor().isEmpty()) || ((productModel.getPrimaryColor().equals("#FFFFFF")) && (productModel.getSecondaryColor().isEmpty())) || (productModel.getSecondaryColor().equals("#FFFFFF")))
      {
        cardImage.setVisibility(View.GONE);
      } else if (!productModel.getDiscountDescription().equals(""))
       cardImage.setVisibility(View.VISIBLE);

      // The listener captures this productModel, so calling showProduct again replaces it with one
      // bound to the new model.
      addLayout.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          ProductDetailsEtractActivity.this.openAddProduct(productModel.getProduct());
        }
      });
    }

  /**
   * Marks the product with is_etract and stores scheme, product and catalogue in a fresh
   * pendingParams map before addProductToList runs. Any earlier pending entries are dropped.
   */
  public void openAddProduct(Product product)
  {
    AnalyticsTracker.trackEvent("13", "ajout-produit::fiche", NavigationSource.action);
    product.put("is_etract", true);
    app.pendingParams = new ExtraMap();
    app.pendingParams.put("scheme", "magasinsu://EtractDetail");
    app.pendingParams.put("product", product);
    app.pendingParams.put("catalogue", catalogue);
    app.addProductToList(this, product, null);
  }

  /**
   * Picks one of four states from app.retail and app.account. The name block runs only when both
   * header text views exist, but the card-number check after it always runs and can override the
   * bonus and separator visibility set here.
   */
  public void refreshHeader()
  {
    if ((retailNameHeader != null) && (clientNameHeader != null)) {
      // Neither retail nor account: the whole personal-info block is removed.
      if ((this.app.retail == null) && (this.app.account == null))
      {
        this.personalInfoLayout.setVisibility(View.GONE);
      }
      else
      {
        this.personalInfoLayout.setVisibility(View.VISIBLE);
        if ((this.app.account != null) && (this.app.retail == null))
        {
          this.retailNameHeader.setText("");
          this.retailNameHeader.setVisibility(View.INVISIBLE);
          // Each name goes through Html.fromHtml and is then concatenated, so any markup is
          // reduced to plain text in the greeting.
          this.clientNameHeader.setText(getString(R.string.TxtBienvenue) + " " + this.app.account.getCivility(getApplicationContext()) + " " + Html.fromHtml(this.app.account.getFirstName()) + " " + Html.fromHtml(this.app.account.getLastName()));
          this.clientNameHeader.setVisibility(View.VISIBLE);
          this.clientBonusHeader.setText(this.app.account.getBonusText());
          this.clientBonusLayout.setVisibility(View.VISIBLE);
          this.separatorHeader.setVisibility(View.VISIBLE);
        } else if ((this.app.account == null) && (this.app.retail != null)) {
          this.retailNameHeader.setText(this.app.retail.getName());
          this.retailNameHeader.setVisibility(View.VISIBLE);
          this.clientNameHeader.setText("");
          this.clientNameHeader.setVisibility(View.INVISIBLE);
          this.clientBonusHeader.setText("");
          this.clientBonusLayout.setVisibility(View.INVISIBLE);
          this.separatorHeader.setVisibility(View.INVISIBLE);
        } else {
          this.retailNameHeader.setText(this.app.retail.getName());
          this.retailNameHeader.setVisibility(View.VISIBLE);
          this.clientNameHeader.setText(getString(R.string.TxtBienvenue) + " " + this.app.account.getCivility(getApplicationContext()) + " " + Html.fromHtml(this.app.account.getFirstName()) + " " + Html.fromHtml(this.app.account.getLastName()));
          this.clientNameHeader.setVisibility(View.VISIBLE);
          this.clientBonusHeader.setText(this.app.account.getBonusText());
          this.clientBonusLayout.setVisibility(View.VISIBLE);
          this.separatorHeader.setVisibility(View.VISIBLE);
        }
      }
    }if (this.app.account != null)
    {
      // An account without a card number always ends with the bonus and separator invisible, even
      // when the branch above made them visible. With a card, the bonus text is written again.
      if (this.app.account.getCardNumber() == null)
      {
        this.clientBonusLayout.setVisibility(View.INVISIBLE);
        this.separatorHeader.setVisibility(View.INVISIBLE);
      }
      else
      {
        this.clientBonusLayout.setVisibility(View.VISIBLE);
        this.separatorHeader.setVisibility(View.VISIBLE);
        this.clientBonusHeader.setText(this.app.account.getBonusText());
      }
    }
  }

  @Override
  public void onClick(View view)
  {
    Intent intent = null;
    switch (view.getId())
    {
    case R.id.RelativeLayoutBtnBack:
      onBackPressed();
      break;
    case R.id.relativeLayoutBtnInfoPerso:
      // With an account, the personal-information screen opens with no custom transition. Without
      // one, the welcome screen opens with the slide transition.
      if (this.app.hasAccount())
      {
        AnalyticsTracker.trackEvent("9", "header::acces_espaceu", NavigationSource.navigation);
        startActivity(new Intent(this, PersonalInformationActivity.class));
        break;
      }
      intent = new Intent(this, WelcomeActivity.class);
      startActivity(intent);
      applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
      break;
    case R.id.layoutMentionsLegales:
      // Promo products open the legal-notices screen; all others open the general information
      // screen.
      if (isPromo) intent = new Intent(this, MentionsLegalesActivity.class);
      else {
        intent = new Intent(this, InformationsActivity.class);
      }
      startActivity(intent);
      applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The layout must contain every id looked up below. The back, info and legal-notice lookups
    // are used at once without null checks.
    setContentView(R.layout.a_product_details_etract);

    backButton = ((RelativeLayout)findViewById(R.id.RelativeLayoutBtnBack));
    backButton.setVisibility(View.VISIBLE);
    backButton.setOnClickListener(this);

    infoPersoButton = ((RelativeLayout)findViewById(R.id.relativeLayoutBtnInfoPerso));
    infoPersoButton.setVisibility(View.VISIBLE);
    infoPersoButton.setOnClickListener(this);

    priceLayout = ((RelativeLayout)findViewById(R.id.layoutPrice));

    mentionsLegalesLayout = ((RelativeLayout)findViewById(R.id.layoutMentionsLegales));
    mentionsLegalesLayout.setOnClickListener(this);

    clientBonusHeader = ((TextView)findViewById(R.id.textViewClientBonusHeader));
    clientNameHeader = ((TextView)findViewById(R.id.textViewClientNameHeader));
    retailNameHeader = ((TextView)findViewById(R.id.textViewRetailNameHeader));
    bottomLayout = ((RelativeLayout)findViewById(R.id.layoutBottom));
    datePeriodLayout = ((RelativeLayout)findViewById(R.id.layoutDatePeriod));
    datePeriodText = ((TextView)findViewById(R.id.tvDatePeriod));
    pictsLayout = ((LinearLayout)findViewById(R.id.layoutPicts));
    vsasLayout = ((LinearLayout)findViewById(R.id.layoutVsas));
    otherPictsLayout = ((GridLayout)findViewById(R.id.layoutOther));
    personalInfoLayout = ((LinearLayout)findViewById(R.id.linearLayoutPersonalInfo));
    separatorHeader = ((RelativeLayout)findViewById(R.id.relativeLayoutSeparatorHeader));
    clientBonusLayout = ((LinearLayout)findViewById(R.id.linearLayoutClientBonus));
    weightPrice = ((TextView)findViewById(R.id.tvWeigthPrice));
    lotPriceNote = ((TextView)findViewById(R.id.tvDescriptionLotPrice));
    nameText = ((TextView)findViewById(R.id.textViewName));
    descriptionText = ((TextView)findViewById(R.id.textViewDescription));
    lotPriceDescriptionText = ((TextView)findViewById(R.id.textViewLotPriceDescription));
    discountDescriptionText = ((TextView)findViewById(R.id.textViewDiscountDescription));
    ecoDescriptionText = ((TextView)findViewById(R.id.textViewEcoDescription));
    labelAfterPrice = ((TextView)findViewById(R.id.tvLabelAfterPrice));
    labelBeforePrice = ((TextView)findViewById(R.id.tvLabelBeforePrice));
    TextView textViewPrice = (TextView)findViewById(R.id.textViewPrice);
    TextView textViewDate = (TextView)findViewById(R.id.textViewDate);
    // Bound to the same view id as mecanicLabel below, so showProduct writes the summary HTML
    // twice into one TextView.
    mecanicDescription = ((TextView)findViewById(R.id.tvMecanicLabel));
    addLayout = ((RelativeLayout)findViewById(R.id.layoutAdd));
    productImage = ((ImageView)findViewById(R.id.imageProduct));
    cardImage = (((ImageView)findViewById(R.id.imgCarte)));
    mechanicLayout = ((RelativeLayout)findViewById(R.id.layoutMechanic));
    mechanicLabelText = ((TextView)findViewById(R.id.tvLabelMechanic));
    mechanicDivider = ((RelativeLayout)findViewById(R.id.dividerMechanic));
    mecanicLabel = ((TextView)findViewById(R.id.tvMecanicLabel));
    mecanicLabelSecondary = (TextView)findViewById(R.id.tvMecanicLabel2);
    priceLabel = (TextView)findViewById(R.id.tvLabelPrice);
    crossedPrice = (TextView)findViewById(R.id.tvCrossedPrice);
    lotPrice = (TextView)findViewById(R.id.tvLotPrice);
    leftLayout = ((RelativeLayout)findViewById(R.id.layoutLeft));
    rightLayout = ((RelativeLayout)findViewById(R.id.layoutRight));

    // Both extras must be serializable HashMaps; the raw casts leave key and value types
    // unchecked.
    catalogue = new Catalogue((HashMap)getIntent().getSerializableExtra("catalogue"));
    isPromo = getIntent().getBooleanExtra("is_promo", false);

    ((TextView)findViewById(R.id.titleCatalogue)).setText(catalogue.getTitle());
    Date startDate = catalogue.getStartDate();
    Date endDate = catalogue.getEndDate();
    ((TextView)findViewById(R.id.dateCatalogue)).setText(String.format(getBaseContext().getResources().getString(R.string.TextDateDuAu), DateFormat.format(" dd/MM/yyyy ", startDate).toString(), DateFormat.format(" dd/MM/yyyy", endDate).toString()));
    ProductModel productModel = new ProductModel((HashMap)getIntent().getSerializableExtra("product"));
    // showProduct runs before refreshHeader. Neither depends on the other's output; both need
    // every view field assigned above.
    showProduct(productModel);
    refreshHeader();
  }

  /**
   * No response is handled here: every request result is reported as not consumed.
   */
  @Override
  public boolean onRequestResponse(int requestId, Object data, int status){
    return false;
  }

  @Override
  public void onRequestFailed(int requestId, int errorCode, String message, int status, Object data)
  {
    // A failed request is logged, any progress indicator is hidden, and the server message is
    // shown with an empty title.
    AppLogger.log("debug", message);
    hideProgress();
    showMessage("", message);
  }

  /**
   * These update hooks of the listener interface do nothing on this screen.
   */
  @Override
  public void onScanDataUpdated() {
  }

  @Override
  public void onListDataUpdated() {
  }

  @Override
  public void onNewsUpdated() {
  }

  @Override
  public void onCatalogueUpdated() {
  }

  @Override
  public void onShoppingListsLoaded() {
  }
}
