/*
 * Hosts the app's main screen: five bottom tabs (home, store, card, lists, agenda), each backed by
 * a ContentFragment that keeps its own page stack, plus a header and a catalogue WebView that can
 * cover the content area. currentTab selects which tab fragment getCurrentFragment returns, and
 * most navigation, refresh and back handling goes through that lookup. Each show*Tab method
 * follows the same order: reset every tab's look, build a new tab fragment, replace it into the
 * container, highlight the tab, set currentTab and install a fresh cart callback. Server answers
 * reach onRequestResponse and onRequestFailed keyed by action id, while result codes from child
 * activities are kept in pendingAction until onResume switches tab. updateHeader rebuilds the
 * header from app.account and app.retail.
 */
package fr.tallano.systemeu.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;

import b3.CallbackListener;

import o4.ExtraMap;

import com.google.android.gms.maps.SupportMapFragment;

import r2.ConfirmDialog;
import dialog.QuitDialog;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.SystemeUApplication;

import fragment.AddProductFragment;
import fragment.AgendaTabFragment;
import fragment.CardFragment;
import fragment.CardTabFragment;
import fragment.ContentFragment;
import fragment.HomeTabFragment;
import fragment.InfoFragment;
import fragment.ListsTabFragment;
import fragment.LocationFragment;
import fragment.Page;
import fragment.PlainFragment;
import fragment.ProductDetailFragment;
import fragment.ProductListFragment;
import fragment.RetailFragment;
import fragment.StoreTabFragment;

import java.util.ArrayList;
import java.util.HashMap;

import listener.ThreeChoiceListener;
import v2.DialogListener;

import n2.AppLogger;

import d3.Account;
import model.Catalogue;
import model.Product;
import model.RemoteCard;
import d3.Retail;
import d3.ShoppingList;
import model.ShoppingListItems;
import d3.ShoppingLists;

import push.PushNotifier;

import d1.TrackingValues.NavigationSource;

import z2.AnalyticsTracker;
import z2.AppUtils;
import z2.StorageUtils;
import z2.NotificationUtils;
import utils.PushService;
import utils.SessionStarter;
import utils.TabSelectionListener;

/**
 * The activity is also the CallbackListener passed to many app requests, so its two callbacks
 * below branch on the numeric action id of the request that answered.
 */
public class MainActivity extends BaseActivity implements CallbackListener {
	/**
	 * Listener that refreshes the account and the card view
	 */
	private CallbackListener createCartCallback(){
		// A new listener is built on every call, and each show*Tab installs one with
		// app.setCartListener, so a response always checks whichever tab is current when it
		// arrives, not the tab that was current when the listener was built.
		return new CallbackListener() {
			
			// Failures are ignored here, so the header and the card page keep whatever account
			// data they showed before.
			@Override
			public void onRequestFailed(int nActionId, int nFailureId, String szMessage, int nRecordsRead, Object oMap) {
				
			}
			
			@Override
			public boolean onRequestResponse(int nActionId, Object oMap, int nTotalNbrRecords) {
        		// The same response map feeds both the Account and, when the account reports a
        		// remote card, the RemoteCard that is attached to it.
        		ExtraMap map = (ExtraMap) oMap;
        		Account account = new Account(map);
        		
        		if(account.hasRemoteCard()) {
        			RemoteCard remoteCard = new RemoteCard(map);
        			account.setRemoteCard(remoteCard);
        		}

				// The account is replaced before updateHeader runs, so the header shows the new
				// balance and name.
				app.setAccount(account);
				updateHeader();
				// Only the card tab's top CardFragment is refreshed in place; the other tabs build
				// new fragments when they are shown, which then read the updated app.account.
				if( getCurrentFragment() instanceof CardTabFragment) {
					Page page = getCurrentFragment().getCurrentPage();
					if(page instanceof CardFragment) {
						CardFragment cardPage = (CardFragment) page;
						cardPage.refreshCard(); // Update view
					}
				}
				
				return false;
			}
		};
	}

	/**
	 * Request code for the card registration screen started from the onCreate popup;
	 * onActivityResult treats result code 2008 under this code as a successful registration.
	 */
	private final static int INSCRIPTION_CARTE_REQUEST = 20;

	/**
	 * Tab fragments are rebuilt every time their tab is shown. Only storeFragment is set back to
	 * null, by resetTabs when leaving the store tab, so the others can still point to an earlier
	 * instance after their tab is left.
	 */
	private HomeTabFragment homeFragment;
	public StoreTabFragment storeFragment;
	private ListsTabFragment listsFragment;
	private AgendaTabFragment agendaFragment;
	public CardTabFragment cardFragment;
	
	private LinearLayout homeTabLayout;
	private LinearLayout storeTabLayout;
	private LinearLayout cardTabLayout;
	public LinearLayout listTabLayout;
	
	private RelativeLayout backButton;
	
	private RelativeLayout infoPersoButton;
	private View locationButton;
	private RelativeLayout separatorHeaderLayout;
	private LinearLayout clientBonusLayout;
	
	private View includeLayout;
	private TextView headerTitle;
	private TextView clientNameHeader;
	private TextView retailNameHeader;
	private TextView clientBonusHeader;			

	private TextView homeTabLabel;
	private TextView retailTabLabel;
	private TextView cardTabLabel;
	private TextView listTabLabel;
	private TextView agendaTabLabel;
	private LinearLayout personalInfoLayout;

	private LinearLayout agendaTab;
	private ImageView agendaTabIcon;
		
	/**
	 * Index read by getCurrentFragment: 0 home, 1 store, 2 card, 3 lists, 4 agenda; any other
	 * value makes it return null.
	 */
	public int currentTab = 0;		// Default currentTab : HOME
	public ImageView homeTabIcon;
	private ImageView retailTabIcon;
	private ImageView cardTabIcon;
	private ImageView listTabIcon;

	/**
	 * Hidden in onCreate; it is public so other code can show it.
	 */
	public View hiderLayout;
	private WebView catalogWebView;
	private LinearLayout contentLayout;
	
	/**
	 * guestMode drives the info/back button swap in setGuestMode and whether back at a tab root
	 * finishes the activity or opens QuitDialog. pickStoreMode and chooseRetailMode come from
	 * intent extras, and while either is set every onResume forces the store tab in guest mode.
	 */
	public boolean guestMode = false;
	public boolean pickStoreMode = false;
	public boolean chooseRetailMode = false;
	
	/**
	 * Starts at 0, so the setHeaderMode(-1) call in onCreate is seen as a change and binds the
	 * header TextViews.
	 */
	private int headerMode;
	/**
	 * Holds a result code from 2004 to 2007 received in onActivityResult until onResume opens the
	 * matching tab and resets it to -1.
	 */
	private int pendingAction = -1;
	
	/**
	 * Clears the current tab's page stack and hides the catalogue WebView, then sets all five tabs
	 * back to the unselected icon, background and title colour; each show*Tab highlights its own
	 * tab only after this call.
	 */
	private void resetTabs() {
		if ( getCurrentFragment() != null ) {
			hideWebView();
			getCurrentFragment().clearStack();
			getSupportFragmentManager().beginTransaction().commit();
		}
		
		// When leaving the store tab its stack is cleared and the reference dropped, so the next
		// showStoreTab starts from a new fragment; any exception is only printed.
		if ( getCurrentFragment() instanceof StoreTabFragment ) {
			try {
				storeFragment.clearStack();
				storeFragment = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			
		homeTabIcon.setImageResource(R.drawable.menu1_accueil);
		retailTabIcon.setImageResource(R.drawable.menu2_magasin);
		cardTabIcon.setImageResource(R.drawable.menu3_carte_u);
		agendaTabIcon.setImageResource(R.drawable.menu4_agenda);
		listTabIcon.setImageResource(R.drawable.menu5_listes);
		
		homeTabLayout.setBackgroundResource(R.color.colorBotTabBackground);
		storeTabLayout.setBackgroundResource(R.color.colorBotTabBackground);
		cardTabLayout.setBackgroundResource(R.color.colorBotTabBackground);
		agendaTab.setBackgroundResource(R.color.colorBotTabBackground);
		listTabLayout.setBackgroundResource(R.color.colorBotTabBackground);		

		homeTabLabel.setTextColor(getResources().getColor(R.color.colorBotTabTitle));		// Changer ici la couleur de la tabs
		retailTabLabel.setTextColor(getResources().getColor(R.color.colorBotTabTitle));
		cardTabLabel.setTextColor(getResources().getColor(R.color.colorBotTabTitle));
		agendaTabLabel.setTextColor(getResources().getColor(R.color.colorBotTabTitle));
		listTabLabel.setTextColor(getResources().getColor(R.color.colorBotTabTitle));
	}

    /**
     * A negative brightness is WindowManager's value for following the system setting, which the
     * non-card tabs pass as -1; the card tab passes 1 for full brightness. FLAG_KEEP_SCREEN_ON is
     * added on every call and never removed by this method.
     */
    public static void setScreenBrightness(Activity activity, float brightness)
    {
        try
        {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.screenBrightness = brightness;
            lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            activity.getWindow().setAttributes(lp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	private void showInclude() {
		includeLayout.setVisibility(View.VISIBLE);
	}
	
	/** Popup inviting to create a PIN code */
	private void showPinCreationPopup() {
		
		if(AppUtils.isNetworkAvailable(this)){
			
			AnalyticsTracker.trackScreen("carte_u::pinu::popup", "3");
			
			ConfirmDialog popup = new ConfirmDialog(getString(R.string.TextNew), getString(R.string.TextNewText), getString(R.string.TextCancel), getString(R.string.TextLabelBtnOK), MainActivity.this, new DialogListener() {
				@Override
				public void onCancel() {
					AnalyticsTracker.trackEvent("3", "carteu::popup_creer_codepin::annuler", NavigationSource.navigation);
				}
				
				@Override
				public void onPositive() {
					
					AnalyticsTracker.trackEvent("3", "carteu::popup_creer_codepin::continuer", NavigationSource.navigation);
					
					Intent defineCodePinActivity = new Intent(MainActivity.this, NewCodePINActivity.class);
					startActivity(defineCodePinActivity);
		    		applyTransition(R.anim.translate_right_1,R.anim.translate_right_2);
				}
			});
			popup.show();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void redeemProduct(Product product) {
		if ( app.account != null) {
				// Si le compte client existe, on va chercher le prix.
				float balance = Float.parseFloat(app.account.getBalance());
				String priceKey = "";
				if (product.containsKey("promo_price") == false || !(product.getFloat("promo_price").floatValue() > 0))
					priceKey = "price";
				else {
					priceKey = "promo_price";
				}
				float amount = product.getFloat(priceKey);
				if (balance < amount) {
					showMessage(null, getResources().getString(R.string.TextNotEnoughtPoints));

				} else  {
					AddProductFragment frag = new AddProductFragment(
							product);
					ContentFragment contentFrag = getCurrentFragment();
					if(contentFrag != null) {
						contentFrag.push(frag);
					}
				}
		}
	}
	
	/**
	 * Pops one entry from the current tab fragment's child back stack, so a current tab fragment
	 * must exist, then calls clearState.
	 */
	public void popChildFragments() {
		getCurrentFragment().getChildFragmentManager().popBackStack();
		clearState();
	}

	public ContentFragment getCurrentFragment(){
    	switch(currentTab) {
    	case 0:
    		return homeFragment;
    	case 1:
    		return storeFragment;
    	case 2:
    		return cardFragment;
    	case 3:
    		return listsFragment;
    	case 4:
    		return agendaFragment;
    	default:
    		return null;
    	}
	}
	
	/**
	 * Searches home, store, card and lists by page name in that order, and the first match wins.
	 * The agenda fragment is not searched, so an agenda page or an unknown page gives -1.
	 */
	public int findFragmentIndex(Page page) {
		if( homeFragment != null && homeFragment.containsPage(page.pageName) ) {
			return 0;
		} 
		if( storeFragment != null && storeFragment.containsPage(page.pageName) ) {
			return 1;
		}
		if( cardFragment != null && cardFragment.containsPage(page.pageName) ) {
			return 2;
		}
		if( listsFragment != null && listsFragment.containsPage(page.pageName) ) {
			return 3;
		}
		return -1;
	}

	public void openWelcome() {
		Intent intent = new Intent(this, WelcomeActivity.class);
		startActivity(intent);
		applyTransition(R.anim.translate_right_1,R.anim.translate_right_2);
	}
	
	public void hideBackButton() {
		backButton.setVisibility(View.GONE);
	}
	
	public void hideInclude() {
		includeLayout.setVisibility(View.GONE);
	}
	
	public void hideLocationButton() {
		locationButton.setVisibility(View.GONE);
	}

	public void hideInfoButton() {
		infoPersoButton.setVisibility(View.GONE);
	}
	
	/**
	 * include2 is shown by showSecondInclude and onRetailLoaded, and hidden by onRetailError and
	 * by the flows that force the store tab in guest mode.
	 */
	public void hideSecondInclude(){
		findViewById(R.id.include2).setVisibility(View.GONE);
	}

	/**
	 * Shows the normal content again, hides the WebView and loads an empty URL into it; resetTabs
	 * and onBackPressed both close the catalogue this way.
	 */
	public void hideWebView() {
		contentLayout.setVisibility(View.VISIBLE);
		catalogWebView.setVisibility(View.GONE);
		catalogWebView.loadUrl("");
	}
	
	/**
	 * Lie les vues de l'entete selon le mode (-1 : vues de l'entete, sinon aucune)
	 * @param newMode
	 */
	public void setHeaderMode(int newMode) {
		// Calling it again with the current mode changes nothing. Any mode other than -1 leaves
		// the three header TextViews null, so header code that uses them requires mode -1.
		if ( headerMode != newMode ) {
			if ( newMode == -1 ) {
				clientBonusHeader = (TextView) findViewById(R.id.textViewClientBonusHeader);
				clientNameHeader = (TextView) findViewById(R.id.textViewClientNameHeader);
				retailNameHeader = (TextView) findViewById(R.id.textViewRetailNameHeader);
			} else {
				clientBonusHeader = null;
				clientNameHeader = null;
				retailNameHeader = null;
			}
			headerMode = newMode;
		}
	}

	/** Manage deep link */
	public void handleDeepLink() {
		// The params are consumed once: pendingParams is cleared at the end whether or not a
		// scheme matched.
		if(app.pendingParams != null){
			ExtraMap params = app.pendingParams;
			// A missing scheme gives "", which matches none of the checks below. The checks are
			// independent ifs, and at most one can match a given string.
			String scheme = params.getString("scheme","");
			if(scheme.equals("magasinsu://MesExclusPromos")){
				CardFragment.openExclusivePromos(this);
			}
			// Opens the promotions first and then starts the product detail activity, so the
			// detail screen is started after the promotions.
			if(scheme.equals("magasinsu://MesExclusPromosDetail")){
				CardFragment.openExclusivePromos(this);
				Intent i = new Intent(this,ProductDetailsActivity.class);
				i.putExtra("product", params.getObject("product"));
				startActivity(i);
			}
			if(scheme.equals("magasinsu://Etract")){
				Intent i = new Intent(this,ProductsEtractsActivity.class);
				// app.pendingParams is the same map as params here, since it is only cleared after
				// all checks.
				i.putExtra("catalogue", app.pendingParams.getObject("catalogue"));
				startActivity(i);
			}
			// Starts the catalogue products activity and then the product detail activity with
			// both product and catalogue, so the detail is launched second, on top.
			if(scheme.equals("magasinsu://EtractDetail")){
				Intent i = new Intent(this,ProductsEtractsActivity.class);
				i.putExtra("catalogue", app.pendingParams.getObject("catalogue"));
				startActivity(i);
				Intent j = new Intent(this,ProductDetailsEtractActivity.class);
				j.putExtra("product", params.getObject("product"));
				j.putExtra("catalogue", params.getObject("catalogue"));
				startActivity(j);
			}
		}
		app.pendingParams = null;
	}

	/**
	 * Compares the full scheme string; onCreate builds it by adding the prefix to the schemeHost
	 * extra. Unknown schemes do nothing. Card-related schemes show the card tab first and then
	 * post their page change 800 ms later on homeTabIcon, after the card tab's fragment
	 * transaction has had time to run; if the top page is still not a CardFragment by then,
	 * nothing is shown.
	 */
	public void handleScheme(String scheme){
		if(scheme.equals("magasinsu://StoreLocator")){
			showStoreTab();
		}
		if(scheme.equals("magasinsu://AccueilMaCarteU")){
			showCardTab();
		}
		if(scheme.equals("magasinsu://MonAgenda")){
			showAgenda();
		}
		if(scheme.equals("magasinsu://MesListes")){
			showListsTab();
		}
		// Without an account the welcome screen opens; an account without a card gets the
		// registration page; an account with a card only gets the card tab.
		if(scheme.equals("magasinsu://EnregistrerMaCarte")){
			showCardTab();
			if(app.account == null){
				openWelcome();
			} else {
				if( app.account.getCard() == null ){
					
					homeTabIcon.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(cardFragment.getCurrentPage() instanceof CardFragment) {
								CardFragment f = (CardFragment) cardFragment.getCurrentPage();
								f.showCardRegistration();
							}
						}
					}, 800);						
				}
			}
		}
		if(scheme.equals("magasinsu://MesExclusPromos")){
			CardFragment.openExclusivePromos(this);
		}
		// Like the registration scheme, except that an account with a card gets the PIN code page.
		// Any exception thrown on the way is swallowed.
		if(scheme.equals("magasinsu://CodePersonnelCarteU")){
			try {
				showCardTab();					
				if(app.account == null){
					openWelcome();
				} else {
					if( app.account.getCard() != null ){
						homeTabIcon.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(cardFragment.getCurrentPage() instanceof CardFragment) {
									CardFragment f = (CardFragment) cardFragment.getCurrentPage();
									f.showPinCode();
								}
							}
						}, 800);
					} else {
						homeTabIcon.postDelayed(new Runnable() {
								@Override
								public void run() {
									if(cardFragment.getCurrentPage() instanceof CardFragment) {
										CardFragment f = (CardFragment) cardFragment.getCurrentPage();
										f.showCardRegistration();
									}
								}
							}, 800);						
					}
				}		
			} catch(Exception e) {
				// nothing
			}
		}			
		
	}
	
	/**
	 * Change the header user, retailer
	 */
	public void updateHeader() {
		
		// Returns early while the activity is finishing, so late network callbacks do not touch
		// views that are going away.
		if(isFinishing()){
			return;
		}

		// The first block runs only when setHeaderMode(-1) has bound the header views. There are
		// four cases: neither account nor retail hides the personal block; account only shows the
		// welcome line and balance with the retail name hidden; retail only shows the retailer
		// name; both show everything.
		if ( clientNameHeader != null && retailNameHeader != null ) {
			if ( app.retail == null && app.account == null ) {
				// Client and retailer are empty
				personalInfoLayout.setVisibility(View.GONE);
			} else {
				personalInfoLayout.setVisibility(View.VISIBLE);
				if( app.account != null && app.retail == null){
					retailNameHeader.setText("");
					retailNameHeader.setVisibility(View.INVISIBLE);
					// The welcome line joins a string resource, the civility, and the first and
					// last names decoded by Html.fromHtml; string concatenation turns each Spanned
					// into plain text, so only the decoded characters remain.
					clientNameHeader.setText(getString(R.string.TxtBienvenue) + " " + app.account.getCivility(this.getApplicationContext()) + " " + Html.fromHtml(app.account.getFirstName()) + " " + Html.fromHtml(app.account.getLastName()));
					clientNameHeader.setVisibility(View.VISIBLE);
					clientBonusHeader.setText(app.account.getBalance());
					clientBonusLayout.setVisibility(View.VISIBLE);
					separatorHeaderLayout.setVisibility(View.VISIBLE);
				} else {
					if( app.account == null && app.retail != null) {
						retailNameHeader.setText(app.retail.getName());
						retailNameHeader.setVisibility(View.VISIBLE);
						clientNameHeader.setText("");
						clientNameHeader.setVisibility(View.INVISIBLE);
						clientBonusHeader.setText("");
						clientBonusLayout.setVisibility(View.INVISIBLE);
						separatorHeaderLayout.setVisibility(View.INVISIBLE);
					} else {
						retailNameHeader.setText(app.retail.getName());
						retailNameHeader.setVisibility(View.VISIBLE);
						clientNameHeader.setText(getString(R.string.TxtBienvenue) + " " + app.account.getCivility(this.getApplicationContext()) + " " + Html.fromHtml(app.account.getFirstName()) + " " + Html.fromHtml(app.account.getLastName()));
						clientNameHeader.setVisibility(View.VISIBLE);
						clientBonusHeader.setText(app.account.getBalance());
						clientBonusLayout.setVisibility(View.VISIBLE);
						separatorHeaderLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		// Runs even when the block above was skipped, and overrides its bonus visibility: an
		// account without a card hides the balance and separator even if they were just made
		// visible, and one with a card shows them with the current balance.
		if(app.account != null) {
			if( app.account.getCard() == null ){
				clientBonusLayout.setVisibility(View.INVISIBLE);
				separatorHeaderLayout.setVisibility(View.INVISIBLE);
			} else {
				clientBonusLayout.setVisibility(View.VISIBLE);
				separatorHeaderLayout.setVisibility(View.VISIBLE);
				clientBonusHeader.setText(app.account.getBalance());
			}
		}
		
	}
	
	/**
	 * Renvoie le magasin choisi et ferme l'activite
	 * @param retail
	 */	
	public void returnRetailResult(Retail retail) {
		// Returns the chosen retailer to the caller with result code 20 and closes the activity;
		// finish also removes the retail map fragment.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("retail", retail);
		setResult(20,returnIntent);
		this.finish();
	}
	
	/**
	 * Select retail
	 */
	public void selectRetail(Retail retail) {
		// Stores and persists the retailer, switches to the home tab, leaves guest mode so the
		// info button comes back, shows include2, then refreshes the header with the new retailer
		// name.
		app.retail = retail;
		app.saveRetail();
		showHomeTab();
		setGuestMode(false);
		showSecondInclude();
		updateHeader();
	}	 

	/**
	 * Select the guest mode and show/hide the info and back buttons
	 */
	public void setGuestMode(boolean guestMode) {
		// The info button and back button are swapped: guest mode shows back and hides info,
		// normal mode does the reverse.
		this.guestMode = guestMode;
		if ( guestMode ) {
			infoPersoButton.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
		} else {
			infoPersoButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onRequestFailed(int nActionId, int nFailureId, String szMessage, int nRecordsRead, Object oMap) {
		
		// Progress is hidden for every failure, including action ids that have no case below.
		hideProgress();
    	switch(nActionId) {
		    case 305:
		    	// Only online and in guest mode is the saved retailer cleared; the alert's action
		    	// then reopens the store tab in guest mode without include2 or the back button so
		    	// another store can be picked. Offline, or outside guest mode, the failure is
		    	// ignored.
		    	if ( AppUtils.isNetworkAvailable(this) && guestMode == true ) {
					app.retail = null;
					app.saveRetail();
					showAlertWithAction("", getString(R.string.TextRetailClose), new Runnable() {
						
						@Override
						public void run() {
							showStoreTab();
							setGuestMode(true);
							hideSecondInclude();
							hideBackButton();
						}
					});
				}
		    	break;
			// Failure of the scanned-code lookup (the 308 request answered in onRequestResponse):
			// online it reports the code as not found, offline it shows the shopping-list
			// no-connection message.
			case 308:
				if (NotificationUtils.isNetworkAvailable(app) == true)
					showMessage(getResources().getString(R.string.TextInformation), getResources().getString(R.string.TextEanNotFound));
				else {
					showMessage("", getResources().getString(R.string.TextNoConnexionShoopingList));
				}
				break;
		    default:
			    break;
    	}
	}

	@Override
	public boolean onRequestResponse(int nActionId, Object oMap, int nTotalNbrRecords) {
		switch(nActionId) {
			case 308: {
				// The product is parsed from the response before the UI work, and the views and
				// fragment changes are then done inside runOnUiThread.
				final Product scannedProduct = app.parseProduct(oMap);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgress();
						if (scannedProduct != null) {
							// A product with images opens inside the tab as a
							// ProductDetailFragment, carrying the source list when opened from a
							// product list; one without images goes through
							// app.addProductToList. A null result only hides the progress.
							if (scannedProduct.getPictures() != null && scannedProduct.getPictures().length > 0) {
								Bundle bundle = new Bundle();
								bundle.putSerializable("product", scannedProduct);
								ProductDetailFragment detailFragment = new ProductDetailFragment(true);
								// When the scan was started from a product list, that list's
								// source list is given to the detail page.
								if (getCurrentFragment().getCurrentPage() instanceof ProductListFragment) {
									detailFragment.setShoppingList(((ProductListFragment) getCurrentFragment().getCurrentPage()).getSourceList());
								}
								detailFragment.setArguments(bundle);
								getCurrentFragment().push(detailFragment);
							} else {
								Page page = getCurrentFragment().getCurrentPage();
								// The current page's origin is passed along with the product to
								// app.addProductToList.
								app.addProductToList(MainActivity.this, scannedProduct, page.getOrigin());
							}
						}
					}
				});
				break;
			}
			case 413: {
				ExtraMap map = (ExtraMap) oMap;
				// The PIN-active flag is stored whatever the mode. The creation popup appears only
				// outside pick-store and guest modes, for an account with a card, when the PIN is
				// active and the account reports that it still needs one.
				app.setPinCodeActive(map.getBoolean("active", false));
				if (!pickStoreMode && !guestMode) {
					Account account = app.account;
					if (account != null && account.getCard() != null && app.isPinCodeActive() && app.account.needsPinCode()) {
						showPinCreationPopup();
					}
				}
				break;
			}
			// Moves a locally saved list to the server. Example: local lists [A, B], response
			// list_libelle B with list_id 42: each product of B is sent to list 42, then B is
			// removed and the file is saved as [A]. Matching is on the exact label.
			case 601: {
				ExtraMap map = (ExtraMap) oMap;
				ArrayList locals = (ShoppingLists) StorageUtils.load(this, "shopping_list.ini");
				for (int i = 0; i < locals.size(); i++) {
					if (((ShoppingList) locals.get(i)).getLabel().equals(map.getString("list_libelle"))) {
						ArrayList products = (ShoppingListItems) ((ShoppingList) locals.get(i)).get("list_products");
						for (int j = 0; j < products.size(); j++) {
							app.sendAddToShoppingList(app.account, map.getString("list_id"), (ExtraMap) products.get(j), this);
						}
						locals.remove(i);
						StorageUtils.save(this, locals, "shopping_list.ini");
					}
				}
				break;
			}
			default:
				break;
		}
		return false;
	}

	public void showAgenda() {

        // Same sequence as the other tabs, with brightness back to the system value. loadRoot is
        // called right after commit, which only schedules the fragment transaction.
        showInclude();
        setScreenBrightness(this, -1);
        
        hideBackButton();
    	showLocationButton();
		
    	resetTabs();
    	agendaFragment = new AgendaTabFragment();
    	FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
    	  
    	trans.replace( R.id.RelativeLayoutFragment, agendaFragment );
    	trans.commit();
    	agendaFragment.loadRoot();

		headerTitle.setVisibility(View.VISIBLE);
		headerTitle.setText(R.string.HeadAGENDA);
		agendaTabIcon.setImageResource(R.drawable.menu4_agenda_actif);
		agendaTabLabel.setTextColor(getResources().getColor(R.color.colorBotTabTitleSelect));
		agendaTab.setBackgroundResource(R.color.colorBotTabBackground);
    	
    	// The divider have to disappear
		View divider = findViewById(R.id.dividerBot);
		// Here dividerBot stays visible and imageView9 is hidden; only the home tab shows both,
		// and the lists tab hides only imageView9.
		divider.setVisibility(View.VISIBLE);
		divider = findViewById(R.id.imageView9);
		divider.setVisibility(View.GONE);
		
		// currentTab is updated only after the new fragment is committed, so getCurrentFragment
		// inside resetTabs still returned the previous tab.
		currentTab = 4;
		app.setCartListener(createCartCallback());
	}
	
	public void showBackButton() {
		// The back and location buttons are never shown together: this hides the location button,
		// and showLocationButton hides the back button.
		backButton.setVisibility(View.VISIBLE);
		hideLocationButton();
		showInclude();
	}

	@Override
	public void finish() {
		// The retail map fragment is removed from the fragment manager, if present, before the
		// normal finish; returnRetailResult, failed retailer picks and back presses in guest mode
		// all finish through here.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_retail);
		if (mapFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
		}
		super.finish();
	}

	@Override
	public void onRetailSelected(Retail retail) {
		// With an account, its retailer id is updated and an account sync is sent with this
		// activity as the callback. The retailer is then stored, its info requested with app as
		// the callback and its opening checked. The current tab's stack is replaced by a
		// RetailFragment, so a current tab fragment is required.
		Account account = app.account;
		if (account != null) {
			account.setRetailId(retail.getId());
			app.requestAccountSync(account, this);
		}
		app.setRetail(retail);
		app.requestRetailInfo(app.retail, app);
		app.checkRetailOpening();
		ContentFragment frag = getCurrentFragment();
		frag.clearStack();
		frag.push(RetailFragment.newInstance(false, true, true, true));
		updateHeader();
	}
	
	public void showCardTab() {		
		showInclude();

		hideBackButton();
    	showLocationButton();
    
		// Only the card tab sets full brightness; every other tab passes -1 to go back to the
		// system level.
		setScreenBrightness(this, 1);
		
    	resetTabs();
    	cardFragment = new CardTabFragment();
    	FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
    	
    	trans.replace( R.id.RelativeLayoutFragment, cardFragment);
    	trans.commit();
    	cardFragment.loadRoot();
    	
		headerTitle.setVisibility(View.VISIBLE);
		headerTitle.setText(R.string.HeadCARTE_U);

		cardTabIcon.setImageResource(R.drawable.menu3_carte_u_actif);
		cardTabLabel.setTextColor(getResources().getColor(R.color.colorBotTabTitleSelect));
		cardTabLayout.setBackgroundResource(R.color.colorBotTabBackground);
		
		// The divider have to disappear
		View divider = findViewById(R.id.dividerBot);
		divider.setVisibility(View.VISIBLE);
		divider = findViewById(R.id.imageView9);
		divider.setVisibility(View.GONE);
		currentTab = 2;
		app.setCartListener(createCartCallback());
	}
	
	/**
	 * Hides the content and shows the WebView. The catalogue's URL name has hyphens replaced by
	 * slashes, so "x-y" becomes the path segments x/y. With a retailer, its code goes into the
	 * path; without one, a national path is used. A null catalogue leaves the URL empty.
	 */
	public void showPromoWebView(Catalogue catalogue, Retail retail) {
		contentLayout.setVisibility(View.GONE);
		catalogWebView.setVisibility(View.VISIBLE);
		String url = "";
		if ( catalogue != null && retail != null ) {
			String catalogNameUrl = catalogue.getUrlName().replace("-", "/");
			url = "https://promos.retailer.example/index-promo.html#/cata/" + retail.getCode() + "/" + catalogNameUrl + "/first" + "/webview";
		} else if ( catalogue != null && retail == null ) {
			url = "https://promos.retailer.example/index-promo.html#/cata/National/" + catalogue.getUrlName().replace("-", "/") + "/first" + "/webview";
		}
		
		catalogWebView.loadUrl(url);

	}
	
	public void showHomeTab() {
		showInclude();
		// showLocationButton also hides the back button, so the home tab needs no separate
		// hideBackButton call.
		showLocationButton();	

		setScreenBrightness(this,-1);
		
		resetTabs();			
		homeFragment = new HomeTabFragment();
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.RelativeLayoutFragment, homeFragment);
		trans.commit();
		homeFragment.loadRoot();
		
		headerTitle.setVisibility(View.VISIBLE);
		headerTitle.setText(R.string.HeadACCUEIL);

		homeTabIcon.setImageResource(R.drawable.menu1_accueil_actif);
		homeTabLabel.setTextColor(getResources().getColor(R.color.colorBotTabTitleSelect));
		homeTabLayout.setBackgroundResource(R.color.colorBotTabBackground);
		
		// The divider have to appear
		View divider = findViewById(R.id.dividerBot);
		divider.setVisibility(View.VISIBLE);
		divider = findViewById(R.id.imageView9);
		divider.setVisibility(View.VISIBLE);
		currentTab = 0;
		app.setCartListener(createCartCallback());
	}
	
	public void showLocationButton() {
		locationButton.setVisibility(View.VISIBLE);
		hideBackButton();
		showInclude();
	}
	
	/*
	 * Méthode qui ouvre un fragment du localisateur
	 */
	public void openLocation(){	
		// The location page is pushed onto the current tab and the header include hidden;
		// onBackPressed keeps the include hidden while the first page tag is still a
		// LocationFragment.
		setScreenBrightness(this, -1);
		getCurrentFragment().push(new LocationFragment());		
		hideInclude();

	}
	
	public void showListsTab() {
        // Brightness is reset even on the early return. Tapping the lists tab while already on it
        // keeps its current stack instead of rebuilding it.
        setScreenBrightness(this, -1);
        if (getCurrentFragment() instanceof ListsTabFragment) {
            // Deja sur l'onglet Mes Listes
            return;
        }
        
        showInclude();
        hideBackButton();
        showLocationButton();
		
		resetTabs();
		listsFragment = new ListsTabFragment();
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.RelativeLayoutFragment, listsFragment);
		trans.commit();
		
		listsFragment.loadRoot();
		
		headerTitle.setVisibility(View.VISIBLE);
		headerTitle.setText(R.string.HeadMES_LISTES);

		listTabIcon.setImageResource(R.drawable.menu5_listes_actif);
		listTabLabel.setTextColor(getResources().getColor(R.color.colorBotTabTitleSelect));
		listTabLayout.setBackgroundResource(R.color.colorBotTabBackground);
		
		currentTab = 3;
		// The divider have to disappear
		View divider = findViewById(R.id.imageView9);
		divider.setVisibility(View.GONE);
		app.setCartListener(createCartCallback());
	}
	
	public void openPersonalInfo() {
		showInclude();
		Intent intent = new Intent(this, PersonalInformationActivity.class);
		// Request code 21 has no branch of its own in onActivityResult, so on return only the
		// result-code switch and the header refresh apply.
		startActivityForResult(intent, 21);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The request-code branch runs first, then the result-code switch below runs for every
		// result, then the header is refreshed. Returning from the retailer picker (101) without
		// RESULT_OK finishes this activity. With RESULT_OK the returned map becomes the retailer
		// and its info is fetched only when online.
		if ( requestCode == 101 ) {
			if ( RESULT_OK == resultCode ) {
				// Return a retailer
				app.retail = new Retail((HashMap<String, Object>) data.getSerializableExtra("retail"));
				app.saveRetail();
				// Verification de la connexion internet
				if ( AppUtils.isNetworkAvailable(this) ) {
					app.requestRetailInfo(app.retail, app);
				} 
			} else {
				finish();
			}
		} else if ( requestCode == 2002 ) {
	        // A scan with request and result both 2002 is handled here; the switch below handles a
	        // 2002 result only for request 2001, so the code is not processed twice. A null code
	        // returns early and skips the header refresh.
	        if(resultCode == 2002) {
	        	hideProgress();
	            String code = (String) data.getExtras().get("SCAN_RESULT");
	            if(code == null) {
	                return;
	            }
	            
	            showProgress();
	            app.handleCode(code,this);
	        }   
		} else if (requestCode == INSCRIPTION_CARTE_REQUEST){
			if(resultCode == 2008){
				// A zero-delay post makes showCardTab run after this callback returns, while the
				// congratulation message is shown at once using the account's civility and names.
				final Handler handler = new Handler();
	    		handler.postDelayed(new Runnable() {					
					@Override
					public void run() {							
						showCardTab();
					}
				}, 0);
				AnalyticsTracker.trackScreen("carte_u::enregistrer_carte::popupok", "3");
				showMessage(getString(R.string.bravo), getString(R.string.bravomsg, app.account.getCivility(this),app.account.getFirstName(),app.account.getLastName()));
			}
		}
		
		// 2000 unlocks full-sensor orientation. 2002 from request 2001 shows the code in a toast
		// and processes it. 2003 is dropped without calling super. 2004 to 2007 are kept for
		// onResume, which opens home, store, card or lists respectively. Any other result goes to
		// BaseActivity.
		switch( resultCode ) {
		case 2000:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			break;
		case 2002:
	        String code = (String) data.getExtras().get("SCAN_RESULT");
	        if(code == null) {
	            return;
	        }
	        if(requestCode == 2001) {	            		            	
	            Toast.makeText(getApplicationContext(), code, Toast.LENGTH_LONG).show();
	            showProgress();
	            app.handleCode(code,this);
	        }
            break;
        case 2003:
            break;
        case 2004:
        case 2005:
        case 2006:
        case 2007:
            this.pendingAction = resultCode;
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
		}
		
		// Update header
		updateHeader();
	}	
	
	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {

		ContentFragment frag=null;
		
		// An open catalogue WebView takes the back press first: it steps back in its history, and
		// at its first page it is closed.
		if(catalogWebView.getVisibility() == View.VISIBLE){
			if(catalogWebView.canGoBack()){
				catalogWebView.goBack();
			} else {
				hideWebView();
			}				
			return;
		}
		
		frag = getCurrentFragment();

		if(frag != null) {
			// goBack reports whether the tab popped a page. After a pop, an info page or a first
			// page tag from LocationFragment keeps the header include hidden; otherwise the
			// include returns and the home and store tabs get their location or info buttons back.
			if(frag.goBack()) {
				if ( getCurrentFragment().getCurrentPage() instanceof InfoFragment ) {
					hideInclude();
					return;
				}
				if ( getCurrentFragment().getPageTags().get(0).contains(LocationFragment.class.getSimpleName()) ) {
					hideInclude();
					return;
				}
				showInclude();

				if( getCurrentFragment() instanceof HomeTabFragment ){
					showLocationButton();
				}				
				
				if ( getCurrentFragment() instanceof StoreTabFragment ) {
					hideBackButton();
					showLocationButton();
					showInfoButton();
				}		
				return;
			}
			
			// At a tab root, or with no tab fragment, guest mode leaves directly, while a
			// signed-in or normal user is asked to confirm through QuitDialog.
			if ( guestMode == true ) {
		          finish();
		        } else {
		            new QuitDialog(this).show();
		        }
		} else {
			if ( guestMode == true ) {
	          finish();
	        } else {
	            new QuitDialog(this).show();
	        }
		}
	}  

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		AppLogger.log("Test", "onRestoreInstanceState : " + savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View view) {
		// Routes header and footer clicks. Each footer tab records an analytics event and hides
		// the back button before showing its tab. Ids not listed go to BaseActivity.
		switch(view.getId()) {
		case R.id.RelativeLayoutBtnBack:
			onBackPressed();
			break;
		case R.id.RelativeLayoutBtnLocation:
			openLocation();
			break;
		case R.id.LinearLayoutHome:
			AnalyticsTracker.trackEvent("9", "footer::accueil", NavigationSource.navigation);
			hideBackButton();
			showHomeTab();						// On remet les differents Tabs a 0 et affiche le Tab actif
	
			break;
		case R.id.LinearLayoutMyPosition:
			AnalyticsTracker.trackEvent("9", "footer::magasin", NavigationSource.navigation);
			hideBackButton();
			// Falls through on purpose so the footer store tab and the LayoutInfo view both end in
			// showStoreTab.
			showLocationButton();
			// fall through
		case R.id.LayoutInfo:
			showStoreTab();
			break;
		case R.id.LinearLayoutCardU:
			AnalyticsTracker.trackEvent("9", "footer::carteu", NavigationSource.navigation);
			hideBackButton();
			showCardTab();
			break;
		case R.id.LinearLayoutMyList:
			AnalyticsTracker.trackEvent("9", "footer::listes", NavigationSource.navigation);
			hideBackButton();
			showListsTab();
			break;
		case R.id.LinearLayoutAgenda:
			AnalyticsTracker.trackEvent("9", "footer::agenda", NavigationSource.navigation);
			hideBackButton();
			showAgenda();
		    break;
		case R.id.relativeLayoutBtnInfoPerso:
			
			// With an account the personal information screen opens for a result; without one the
			// welcome screen opens instead.
			if(app.hasAccount() == true) {
				AnalyticsTracker.trackEvent("9", "header::acces_espaceu", NavigationSource.navigation);
				openPersonalInfo();
			} else {
				Intent intent = new Intent(this, WelcomeActivity.class);
				startActivity(intent);
				applyTransition(R.anim.translate_right_1,R.anim.translate_right_2);
			}
			break;
		default:
			super.onClick(view);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		// The SessionStarter is created before any view is bound, right after the content view is
		// set.
		new SessionStarter(app); 
		initLayout();
		
		new TabSelectionListener(this){
			@Override
			public void onTabSelected(int tabIndex) {
				// Only a second tap on the card tab while it is already current acts here: an
				// account with a card opens CardLandActivity with the slide transition.
				if(tabIndex == 2 && currentTab == 2){
					// On est sur le onglet Carte U, et on click dessus, on affiche le lanrscape :
					// Premier check : Est ce que le client a une carte ?
					if(app.account != null && app.account.getCard() != null){
						Intent activityIntent = new Intent(MainActivity.this, CardLandActivity.class);
			    		startActivity(activityIntent);
			    		applyTransition(R.anim.translate_right_1,R.anim.translate_right_2);
					}
				}
			}
		};
		
		// Must run before any header refresh, since updateHeader and showRetailHeader write to the
		// TextViews it binds.
		setHeaderMode(-1); // Initialiser l'entete.

		includeLayout = findViewById(R.id.include);

		homeTabLayout = (LinearLayout) findViewById(R.id.LinearLayoutHome);
		homeTabLayout.setOnClickListener(this);
		storeTabLayout = (LinearLayout) findViewById(R.id.LinearLayoutMyPosition);
		storeTabLayout.setOnClickListener(this);
		cardTabLayout = (LinearLayout) findViewById(R.id.LinearLayoutCardU);
		cardTabLayout.setOnClickListener(this);
		listTabLayout = (LinearLayout) findViewById(R.id.LinearLayoutMyList);
		listTabLayout.setOnClickListener(this);
		agendaTab = (LinearLayout) findViewById(R.id.LinearLayoutAgenda);
		agendaTab.setOnClickListener(this);
		
		headerTitle = (TextView) findViewById(R.id.textViewTitleHeader);
		personalInfoLayout = (LinearLayout) findViewById(R.id.linearLayoutPersonalInfo);
		separatorHeaderLayout = (RelativeLayout) findViewById(R.id.relativeLayoutSeparatorHeader);
		clientBonusLayout = (LinearLayout) findViewById(R.id.linearLayoutClientBonus);

		backButton = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
		locationButton = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnLocation);
		// Both buttons start hidden; showHomeTab below turns the location button on.
		backButton.setVisibility(View.GONE);
		locationButton.setVisibility(View.GONE);
		backButton.setOnClickListener(this);
		locationButton.setOnClickListener(this);

		infoPersoButton = (RelativeLayout) findViewById(R.id.relativeLayoutBtnInfoPerso);
		infoPersoButton.setVisibility(View.VISIBLE);		
		infoPersoButton.setOnClickListener(this);
		
		homeTabIcon = (ImageView) findViewById(R.id.ImageViewTabHome);
		retailTabIcon = (ImageView) findViewById(R.id.ImageViewTabRetail);
		cardTabIcon = (ImageView) findViewById(R.id.ImageViewTabCardU);
		listTabIcon = (ImageView) findViewById(R.id.ImageViewTabMyList);
		agendaTabIcon = (ImageView) findViewById(R.id.ImageViewTabAgenda);
		
		homeTabLabel = (TextView) findViewById(R.id.TextViewTabHome);
		retailTabLabel = (TextView) findViewById(R.id.TextViewTabRetail);
		cardTabLabel = (TextView) findViewById(R.id.TextViewTabCardU);
		listTabLabel = (TextView) findViewById(R.id.TextViewTabMyList);
		agendaTabLabel = (TextView) findViewById(R.id.TextViewTabAgenda);

		// Hider layout, post choose
		hiderLayout = findViewById(R.id.HiderLayout);
		hiderLayout.setVisibility(View.GONE);
		contentLayout = (LinearLayout) findViewById(R.id.systemUContentLayout);
		catalogWebView = (WebView) findViewById(R.id.catalogWebView);
		WebSettings webSettings = catalogWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		// The client stops loading one specific signup resource, and treats any URL containing the
		// close marker as a request to close the WebView, doing the same steps as hideWebView.
		// shouldOverrideUrlLoading returns false for those two URLs so they load inside the
		// WebView, where onLoadResource catches them; every other URL gets the default handling.
		catalogWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				if (url.equals("https://www.retailer.example/portal/national/signup?action=preadhesion&pagedepart=card_benefits")  ) {
					view.stopLoading();
				} else if (url.contains("redirect#mobile_action=close")) { // fermer la WebView
					contentLayout.setVisibility(View.VISIBLE);
					catalogWebView.setVisibility(View.GONE);
					catalogWebView.loadUrl("");
				} else {
					super.onLoadResource(view, url);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.equals("https://www.retailer.example/portal/national/signup?action=preadhesion&pagedepart=card_benefits")) {

					return false;

				} else if (url.contains("redirect#mobile_action=close")) {

					return false;

				}

				return super.shouldOverrideUrlLoading(view, url);
			}

		});
		// The WebView starts hidden and the home tab is shown before the intent extras are read,
		// so the guest and pick-store modes set below take effect in onResume.
		hideWebView();

		showHomeTab();
			
		onLayoutReady();

		Intent arg = getIntent();
		// Each extra overwrites its mode flag only when present, so a missing extra keeps the
		// default false.
		if(arg.hasExtra("guest")) {
			this.guestMode = arg.getBooleanExtra("guest", false);
		}

		if(arg.hasExtra("pickStore")) {
			this.pickStoreMode = arg.getBooleanExtra("pickStore", false);
		}
		if(arg.hasExtra("chooseNewRetail")) {
			this.chooseRetailMode = arg.getBooleanExtra("chooseNewRetail", false);
		}
		
		app.attachActivity(this);

		// Arriving from login with no saved retailer shows the retailer-closed alert, whose action
		// opens the store tab in guest mode; useGuest is then false so the card request popup
		// below is skipped.
		boolean useGuest = true;
		if(getIntent().hasExtra("from") && getIntent().getStringExtra("from").equals("login") && app.retail == null) {
			showAlertWithAction("", getString(R.string.TextRetailClose), new Runnable() {
				@Override
				public void run() {
					showStoreTab();
					setGuestMode(true);
					hideBackButton();
					hideLocationButton();
					hideSecondInclude();
				}
			});
			useGuest = false;
		}

		
		// The card request popup needs all of: no login-without-retailer case, not pick-store, not
		// guest, no rate-me prompt due, an account whose card is missing or has an empty number,
		// and launch from login. Later only records an event, yes starts card registration for
		// INSCRIPTION_CARTE_REQUEST, and the third button opens the online card request page in
		// the browser.
		if ( useGuest == true && pickStoreMode == false && guestMode == false && SystemeUApplication.shouldShowRateMe(this) == false ) {			
			if(app.account != null && (app.account.getCard() == null || "".equals(app.account.getCard().getCardNumber()))) {
				if(getIntent().hasExtra("from") && getIntent().getStringExtra("from").equals("login")) {
					AnalyticsTracker.trackScreen("carte_u::popup_carteu", "3");
					ConfirmDialog demandecarteU = new ConfirmDialog("",
							getString(R.string.popinrenseignercarteu), getString(R.string.TextViewPlusTard), getString(R.string.TextLabelBtnYes), getString(R.string.TextJeDemandeMaCarte),
							this, new ThreeChoiceListener() {

								@Override
								public void onNegative() {
									AnalyticsTracker.trackEvent("3", "accueil::popup_demande_carteu::plustard", NavigationSource.navigation);
								}

								@Override
								public void onPositive() {
									AnalyticsTracker.trackEvent("3", "accueil::popup_demande_carteu::oui", NavigationSource.navigation);
									Intent intent = new Intent(MainActivity.this,SignUpStep3CardActivity.class);
									intent.putExtra("from","main");
									startActivityForResult(intent, INSCRIPTION_CARTE_REQUEST);
									applyTransition(R.anim.translate_right_1,R.anim.translate_right_2);
								}

								@Override
								public void onNeutral() {
									AnalyticsTracker.trackEvent("3", "accueil::popup_demande_carteu::demandercarte", NavigationSource.navigation);
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.URL_CREATE_ACCOUNT_ONLINE)));
									startActivity(browserIntent);
								}
							});
					demandecarteU.show();

				}
			}
		}

		// The card's lookup answers 413: whether its PIN code is active (PIN creation popup).
		if (app.account != null && app.account.getCard() != null) {
			app.requestCardLookup(app.account.getCardNumber(), this);
		}

		// Handling intents
		String scheme = arg.getStringExtra("schemeHost");
		if (scheme != null){
			// The extra holds only the scheme's identifier, so the prefix is added to match the
			// strings in handleScheme; for example "MonAgenda" opens the agenda tab.
			handleScheme("magasinsu://" + scheme); // juste l'identifiant du scheme
		}
		
		if (arg.getData() != null) {
			String schemeData = getIntent().getData().toString();
			// A data URI containing "fidelite" opens the fidelity page only for an account with a
			// non-empty card number, again 800 ms after the card tab is shown.
			if(schemeData.contains("fidelite") && app.account != null && app.account.getCardNumber().length() > 0) {
				showCardTab();
				homeTabIcon.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(cardFragment.getCurrentPage() instanceof CardFragment) {
							CardFragment f = (CardFragment) cardFragment.getCurrentPage();
							f.showFidelity();
						}
					}
				}, 800);
			} else if(schemeData.contains("promo")) {
				// For a "promo" URI, after 800 ms and only if the home tab is still current and
				// the catalogues are loaded, the catalogue whose id equals the URI's id query
				// parameter opens in the WebView when online; the loop stops at the first match.
				homeTabIcon.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(getCurrentFragment() instanceof HomeTabFragment && app.catalogueTracts != null) {
							String catalogueId = getIntent().getData().getQueryParameter("id");
							for(Catalogue cat : app.catalogueTracts){
								if(cat.getId().equals(catalogueId)){
									if ( NotificationUtils.isNetworkAvailable(app) == true )
										showPromoWebView(cat, app.retail);
									else
										showMessage(getResources().getString(R.string.TextAttention), getResources().getString(R.string.PopupConnectionKO));									
									break;
								}
							}
						}
					}
				}, 800);
			}
		}
		
		// A pending notification id other than -1 replaces the home tab with the agenda tab.
		if(app.pendingNotificationId != -1) {
			showAgenda();
		}
		
		// Online, retailer info is requested with app as the callback; offline, only the locally
		// stored shopping list is loaded.
		if(AppUtils.isNetworkAvailable(this) == true)
			app.requestRetailInfo(app.retail, app);

		else{
			app.loadShoppingList();
		}

        // Data refresh, header refresh, local list sync and push registration run last, after
        // every tab switch above.
        app.refreshData();
        refreshHeader();
        
        syncShoppingList();    
		
        PushService.getInstance(this).register();
	}
	
	public void syncShoppingList(){
		// Needs an account. Each locally saved list is sent for sync by its name with this
		// activity as the callback. A missing file loads as null and is skipped, and an exception
		// on one list is swallowed so the remaining lists are still sent.
		if(app.account != null){
			ShoppingLists locals=(ShoppingLists) StorageUtils.load(this, "shopping_list.ini");
			if(locals != null)
			{
				for(int i=0; i < locals.size(); i++){
					try {
						ShoppingList list = (ShoppingList) locals.get(i);
						app.requestShoppingListSync(app.account, list.getString("name"), this);
					} catch(Exception e) {}
				}
			}
		}
	}

	public void showInfoButton() {
		showInclude();
		infoPersoButton.setVisibility(View.VISIBLE);
	}

	public void showStoreTab() {
        // Same tab sequence as the others; storeFragment was set to null by resetTabs only if the
        // store tab was the one being left.
        showInclude();
        hideBackButton();
        showLocationButton();

        setScreenBrightness(this, -1);
		
		resetTabs();
		
		storeFragment = new StoreTabFragment();
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.RelativeLayoutFragment, storeFragment);
		trans.commit();
		storeFragment.loadRoot();
	
		headerTitle.setVisibility(View.VISIBLE);
		headerTitle.setText(R.string.HeadMON_MAGASIN);

		retailTabIcon.setImageResource(R.drawable.menu2_magasin_actif);
		retailTabLabel.setTextColor(getResources().getColor(R.color.colorBotTabTitleSelect));
		storeTabLayout.setBackgroundResource(R.color.colorBotTabBackground);

		// The divider have to disappear
		View divider = findViewById(R.id.dividerBot);
		divider.setVisibility(View.VISIBLE);
		divider = findViewById(R.id.imageView9);
		divider.setVisibility(View.GONE);
		
		currentTab = 1;
		app.setCartListener(createCartCallback());
	}
	
	public void showRetailHeader(Retail retail) {
		// Shows the retailer name alone, the same way as the retailer-only case of updateHeader;
		// it requires the header views bound by setHeaderMode(-1).
		personalInfoLayout.setVisibility(View.VISIBLE);
		retailNameHeader.setText(retail.getName());
		retailNameHeader.setVisibility(View.VISIBLE);
		clientNameHeader.setText("");
		clientNameHeader.setVisibility(View.INVISIBLE);
		clientBonusHeader.setText("");
		clientBonusLayout.setVisibility(View.INVISIBLE);
		separatorHeaderLayout.setVisibility(View.INVISIBLE);
		
	}
	
	@Override
	protected void onRetailLoaded() {
		// include2 appears only when a retailer is set and the screen is not picking or choosing a
		// store; onRetailError hides it again.
		if ( pickStoreMode == false && chooseRetailMode == false ) {
			if(app.retail != null)
				showSecondInclude();
		}
	}
	
	public void showSecondInclude(){
		findViewById(R.id.include2).setVisibility(View.VISIBLE);
	}
	
	@Override
    protected void onRetailError(int code) {
		hideSecondInclude();
	}
	
	@Override
	public void onScanDataUpdated() {
		// Only the current tab fragment is refreshed; the other tabs get new data when they are
		// rebuilt on selection. The list, catalogue and shopping-list callbacks below do the same.
		ContentFragment frag=getCurrentFragment();
		if(frag != null) {
			frag.refresh();
		}
	}

	@Override
	public void refreshHeader() {
		updateHeader();
	}

	@Override
	public void onListDataUpdated() {		
		ContentFragment frag=getCurrentFragment();
		if(frag != null) {
			frag.refresh();
		}
	}

	@Override
	public void onCatalogueUpdated() {
		ContentFragment frag=getCurrentFragment();
		if(frag != null) {
			frag.refresh();
		}
	}

	@Override
	public void onNewsUpdated() {

	}

	@Override
	public void onShoppingListsLoaded() {
		ContentFragment frag=getCurrentFragment();
		if(frag != null) {
			frag.refresh();
		}
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The activity's own intent is not replaced here, so getIntent in onResume still returns
		// the launching intent, and its toCard extra is read from that.
		super.onNewIntent(intent);
		app.requestRetailInfo(app.retail, app);
		
		app.refreshData();
		refreshHeader();
		
		if(intent != null){
			// The "deco" extra clears the stored state and opens the welcome screen.
			if(intent.getBooleanExtra("deco", false)){
				clearState();
		    	Intent i = new Intent(this, WelcomeActivity.class);
				startActivity(i);
				applyTransition(R.anim.translate_right_1,R.anim.translate_right_2);
			}
	
			if (intent.getBooleanExtra("fromNotif",false) == true) {

				// The message id is read with Integer.valueOf, so a null or non-numeric id throws;
				// the exception is swallowed and the open is not recorded.
				String messageId = intent.getStringExtra("_mId");
				String dispatchId = intent.getStringExtra("_dId");
				try {
					if (PushService.isEnabled()) {
						PushNotifier.getInstance().markOpened(Integer.valueOf(messageId), dispatchId);
					}
				} catch (Exception e) {
				}
			}
			if(intent.getAction() != null) {
				if (intent.getAction().equals("intent_action_account_created")) {
					refreshHeader();
					String message;
					// The pending account is consumed here, so its name is used in one success
					// message only; without it the generic text is shown.
					if (app.pendingAccount != null) {
						message = app.pendingAccount.getCivility(app) + " " + app.pendingAccount.getFirstName() + " " + app.pendingAccount.getLastName() + ", " + getString(R.string.TextCreateAccountOKmessage);
						app.pendingAccount = null;
					} else {
						message = getString(R.string.TextCreateAccountOKmessage);
					}
					showMessage(getString(R.string.TextCreateAccountOK), message);
				}
			}
		}
		// Runs last, after every other intent case, and clears app.pendingParams.
		handleDeepLink();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requires a current tab fragment, which onCreate provides by showing the home tab. A
		// PlainFragment on top skips the header refresh.
		if (!(getCurrentFragment().getCurrentPage() instanceof PlainFragment)) {
			refreshHeader();
		}
		// Each pending action is cleared to -1 after use, so the later checks cannot match in the
		// same pass and a later resume does not switch tabs again.
		if (pendingAction == 2004) {
			showHomeTab();
			pendingAction = -1;
		} else if (pendingAction == 2005) {
			showStoreTab();
			pendingAction = -1;
		}
		if (pendingAction == 2006) {
			showCardTab();
			pendingAction = -1;
		}
        if (pendingAction == 2007) {
            showListsTab();
            pendingAction = -1;
        }

		// The extra is removed once the card tab is shown, so a later resume keeps the user's tab.
		if(getIntent().getBooleanExtra("toCard",false)){
			try {
				showCardTab();
				getIntent().removeExtra("toCard");
			} catch(Exception e){
				// Fragment non ajoute
			}
		}
		
		// The retailer is reloaded from storage before the checks; in guest mode with no retailer
		// the picker opens with a welcome message and the screen stays in guest mode.
		app.loadRetail();
		if ( guestMode == true && app.retail == null ) {
			PickRetailActivity.startWithMessage(this, getString(R.string.TextWelcome), getString(R.string.PopupTextSelectRetail));
			AnalyticsTracker.trackScreen("accueil::popup_choixmagasin","1");
			setGuestMode(true);
			
		}
		
		if(app.retail != null) {
			app.checkRetailOpening(); // Check opened / closed
		}
		// Either store-choice mode forces the store tab in guest mode without include2 on every
		// resume, and chooseRetailMode also shows the message asking to pick another store.
		if ( pickStoreMode == true || chooseRetailMode == true ) {
			showStoreTab(); setGuestMode(true); hideSecondInclude();
			if ( chooseRetailMode == true ) {
				showMessage("", getResources().getString(R.string.PopUpShopFermePickOne));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
		
}
