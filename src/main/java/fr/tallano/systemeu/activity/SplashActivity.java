package fr.tallano.systemeu.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import b3.CallbackListener;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import d3.Account;
import d3.Retail;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.SystemeUApplication;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import n2.AppLogger;

import base.BaseActivity;

import o4.ExtraMap;

import q2.LocalStorage;

import r2.ConfirmDialog;

import t2.DeviceUtils;

import v2.DialogListener;

import z2.AnalyticsTracker;
import z2.AppUtils;
import z2.StorageUtils;
import z2.NotificationUtils;

public class SplashActivity extends BaseActivity implements Animation.AnimationListener, CallbackListener
{
	/** Timer that shows the no network dialog when the startup takes too long.*/
	private Timer timeoutTimer;

	/** Timer for automatically continuing the flow after splash screen.*/
	private Timer autoClickTimer;

	/** Flag indicating that the configuration request has completed.*/
	private boolean configLoaded = false;

	/** Info package for this application.*/
	private PackageInfo packageInfo;

	/** Host of the deep link the activity was started with.*/
	private String schemeHost = "";

	/** Notification id read from intent.*/
	private int notificationId = -1;

	/** Flag to mark if application update is required.*/
	public boolean updateRequired;

	/** Flag that needs to be switched before continuing from onResume.*/
	private boolean resumeReady;

	private Animation flareAnimation1;
	private Animation flareAnimation2;
	private Animation flareAnimation3;
	private Animation flareAnimation4;
	private Animation flareAnimation5;
	private Animation flareAnimation6;
	private Animation logoAnimation;

	/** Account object, holding information about user after successful login.*/
	private Account account;

	@Override
	public void onScanDataUpdated(){
	}

	@Override
	public void onListDataUpdated(){
	}

	@Override
	public void onNewsUpdated(){
	}

	/**
	 * Initial point for starting everything.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((SystemeUApplication) getApplication()).splashTimeout = 10;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);

		// When another activity already sits below this one in its task, the splash closes at
		// once. The existing stack is shown and startup does not run a second time.
		if (!isTaskRoot()) {
			finish();
			return;
		}

		showVersion();
		
		app.loadAccount();
		if (!this.app.hasAccount()) {
			StorageUtils.save(this, null, "shopping_list.ini");
		}

		/** Get current version info for this app.*/
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			this.app.initialize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		/** Extract notification id from the extra info from the intent.*/
		if (getIntent().hasExtra("notification_id")) {
			notificationId = getIntent().getIntExtra("notification_id", -1);
		}
		AnalyticsTracker.trackScreen("accueil::lancement", "1");

		flareAnimation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_and_scale);
		flareAnimation1.setDuration(416);

		flareAnimation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_and_scale);
		flareAnimation2.setDuration(416);

		flareAnimation3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_and_scale);
		flareAnimation3.setDuration(416);

		flareAnimation4 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_and_scale);
		flareAnimation4.setDuration(416);

		flareAnimation5 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_and_scale);
		flareAnimation5.setDuration(416);
		
		flareAnimation6 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_and_scale);
		flareAnimation6.setDuration(416);

		logoAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
		logoAnimation.setStartOffset(1000);
		logoAnimation.setDuration(2500);

		flareAnimation1.setAnimationListener(this);
		flareAnimation2.setAnimationListener(this);
		flareAnimation3.setAnimationListener(this);
		flareAnimation4.setAnimationListener(this);
		flareAnimation5.setAnimationListener(this);
		flareAnimation6.setAnimationListener(this);
		logoAnimation.setAnimationListener(this);

		findViewById(R.id.imageViewFlarre01).startAnimation(flareAnimation1);
		findViewById(R.id.lauyotLogo).startAnimation(logoAnimation);

		findViewById(R.id.layoutContent).setOnClickListener(this);

		autoClickTimer = new Timer();

		// This runs on the Timer thread, so the click is posted to the UI thread.
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run(){
				/* Post a task on the UI thread */
				runOnUiThread(new Runnable() {
					@Override
					public void run(){
						findViewById(R.id.layoutContent).performClick();
					}
				});
			}
		};

		LocalStorage localStorage = new LocalStorage(getApplicationContext());
		try {
			localStorage.createDatabase();
		} catch (IOException e) {
			e.printStackTrace();
		}
		/* Schedule the auto click after 3.5s */
		autoClickTimer.schedule(timerTask, 3500);

		if(getIntent() != null){
			if(getIntent().getExtras() != null){
				// This removes the notification that launched the app, if the intent names one.
				if(getIntent().getExtras().get("notification_id") != null)
					NotificationUtils.cancelNotification(getApplicationContext(), getIntent().getExtras().getInt("notification_id"));
			}
		}

		/* Check to see if the application is behind maintenance by making a request to Firebase resources.*/
		checkMaintenance();

		/* Initialize the timer that prevents the application is being stuck on splash.*/
		startTimeoutTimer();
	}

	@Override
	public void onCatalogueUpdated(){
	}

	@Override
	public void onShoppingListsLoaded(){
	}

	@Override
	public void refreshHeader(){
	}

	/**
	 * Requests the favourite store of the current user if one is set, otherwise opens the main page.
	 */
	private void fetchUserData(){
		// A retail id of -1 means there is no favourite store, so Main opens without a store request.
		if (app.account.getRetailId() != -1) app.fetchRetail(String.valueOf(app.account.getRetailId()), this);
		else openMainActivity();
	}

	/**
	 * Shows a message that splash cannot continue because of the network problems.
	 */
	private void showNoNetworkDialog(){
		this.app.loadAccount();
		Dialog errorDialog = new ConfirmDialog("", getString(R.string.errorNoNetworkSplash), "", getString(R.string.button_ok), this, new DialogListener() {
			@Override
			public void onCancel(){
			}

			@Override
			public void onPositive(){
				/**
				 * Whenever button is selected following flow for application is used:
				 * 1. If application had been logged in then Main activity should be started.
				 * 2. Otherwise, Start the Welcome activity with delay so it is re-created properly.
				 */
				if (app.account != null) {
					Intent i = new Intent(SplashActivity.this, MainActivity.class);
					// toCard is added only when the account holds a card.
					if (app.account.getCard() != null) {
						i.putExtra("toCard", true);
					}
					startActivity(i);
					finish();
					applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
				} else {
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run(){
							Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
							startActivity(intent);
							finish();
							applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
						}
					}, 100);
				}
			}
		});

		// Showing a dialog for an activity that is finishing can fail, so the dialog is skipped in
		// that case.
		if (!isFinishing()) {
			errorDialog.show();
		}
	}

	/**
	 * Identifies if the application is behind maintenance by making a request to Firebase resources.
	 */
	private void checkMaintenance(){
		try {
			DeviceUtils.getInstance().fetchConfig().addOnCompleteListener(SplashActivity.this, new OnCompleteListener<Boolean>() {
				@Override
				public void onComplete(Task<Boolean> task){
					// Maintenance opens only when task.isSuccessful() holds and the maintenance flag is set.
					// In every other case startup continues.
					if (task.isSuccessful() && DeviceUtils.isMaintenanceMode()) {
						MaintenanceActivity.start(SplashActivity.this);
					} else {
						/**
						 * Continue with the application startup when no maintenance is flagged.
						 */
						continueStartup();
					}
				}
			});
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Displays the current application version in the label.
	 */
	private void showVersion(){
		String versionName = AppUtils.getVersionName(this);
		((TextView) findViewById(R.id.text_version)).setText(versionName);
	}

	/**
	 * A timer after which the no network dialog is shown.
	 * The timer is set based on the time returned by the DeviceUtils class.
	 */
	private void startTimeoutTimer(){
		long timeout = DeviceUtils.getTimeoutSeconds();

		timeoutTimer = new Timer();

		TimerTask timerTask = new TimerTask() {
			@Override
			public void run(){
				/* Post a task on the UI thread */
				runOnUiThread(new Runnable() {
					@Override
					public void run(){
						showNoNetworkDialog();
					}
				});
			}
		};
		// The timeout is given in seconds; for example, 10 becomes a 10000 ms delay. The timer
		// thread cannot touch views, so the task posts to the UI thread.
		timeoutTimer.schedule(timerTask, TimeUnit.SECONDS.toMillis(timeout));
	}

	/**
	 * Opens application page on the "Play Store".
	 */
	private void openStore(){
		final String appPackageName = getPackageName();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	/**
	 * Continuation of the splash process - Downloading configurations, account data, retails.
	 */
	private void continueStartup(){
		// The result comes back through the callbacks below as request code 1.
		this.app.requestStoreConfig(this);
	}

	/**
	 * Verif current version
	 */
	private void checkAppVersion(){
		if (!AppUtils.isNetworkAvailable(SplashActivity.this)) {
			showNoNetworkDialog();
		} else {
			try {
				String version = packageInfo.versionName;
				SharedPreferences sharedPreferences = getSharedPreferences("shared_preference_first_connect", Context.MODE_PRIVATE);
				int major = sharedPreferences.getInt("major", 0);
				int minor = sharedPreferences.getInt("minor", 0);
				int revision = sharedPreferences.getInt("revision", 0);
				// Versions are compared part by part as numbers, so 1.10.0 comes after 1.9.0. On
				// first run the stored 0.0.0 comes before a versionName such as "2.3.1", so 2, 3
				// and 1 are stored. A name with fewer than three dot parts throws before commit,
				// so nothing is written and the catch below swallows it.
				String[] versionParts = version.split("\\.");
				int compare = Integer.compare(major, Integer.parseInt(versionParts[0]));
				if (compare == 0) compare = Integer.compare(minor, Integer.parseInt(versionParts[1]));
				if (compare == 0) compare = Integer.compare(revision, Integer.parseInt(versionParts[2]));
				if (compare < 0) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putInt("major", Integer.parseInt(versionParts[0]));
					editor.putInt("minor", Integer.parseInt(versionParts[1]));
					editor.putInt("revision", Integer.parseInt(versionParts[2]));
					editor.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Nothing past the network and version bookkeeping runs until a config callback has
			// set configLoaded. While updateRequired is set, the update dialog decides what
			// happens next.
			if (configLoaded) {
				if (updateRequired)
					return;

				this.app.loadAccount();
				account = app.account;

				//if activity started as deeplink with the app scheme, remember its host
				try {
					// A missing data Uri or scheme throws here and is logged. schemeHost then
					// stays empty. The scheme must equal "magasinsu" exactly.
					Uri data = getIntent().getData();
					String scheme = data.getScheme();
					String host = data.getHost();
					if (scheme.equals("magasinsu")) {
						schemeHost = host;
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppLogger.log("scheme", e.toString());
				}
				if (account != null) {
					this.app.requestAccountDetails(SplashActivity.this);
				} else {
					if (notificationId != -1) {
						Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
						prepareNavigation();
						app.pendingNotificationId = notificationId;
						startActivity(intent);
						applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
						finish();
						return;
					}

					if (!schemeHost.isEmpty()) {
						Intent i = new Intent(SplashActivity.this, MainActivity.class);
						prepareNavigation();
						i.putExtra("guest", true);
						if (!schemeHost.isEmpty())
							i.putExtra("schemeHost", schemeHost);
						i.setData(getIntent().getData());
						startActivity(i);
						applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
						finish();
					} else {
						startActivity(new Intent(this, WelcomeActivity.class));
						finish();
						applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
					}
				}
			}
		}
	}

	/**
	 * Open the Main activity
	 */
	public void openMainActivity(){
		Intent i = new Intent(SplashActivity.this, MainActivity.class);
		// The notification id is stored on the application and also passed as newsId.
		if (notificationId != -1) {
			app.pendingNotificationId = notificationId;
			i.putExtra("newsId", notificationId);
		}
		prepareNavigation();

		if (!schemeHost.isEmpty())
			i.putExtra("schemeHost", schemeHost);
		i.setData(getIntent().getData());

		if (this.app.retail == null) {
			i.putExtra("chooseNewRetail", true);
		}

		startActivity(i);
		applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
		finish();
	}

	@Override
	public void onRequestFailed(int requestCode, int resultCode, String message, int wsReturnCode, Object resultObj){

		// Failure codes: a config failure (1) still sets configLoaded and continues startup. A
		// retail failure (305) clears and saves the retail. Code 400 drops the account and goes to
		// Welcome. Code 1999 reacts only to an SSL handshake failure, which forces a mandatory
		// update. Any other failure opens Main.
		switch (requestCode) {
			case 1:
				this.app.loadAccount();
				configLoaded = true;
				checkAppVersion();
				break;
			case 305:
				this.app.retail = null;
				this.app.saveRetail();
				openMainActivity();
				break;
			case 400:
				this.app.setAccount(null);
				Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
				startActivity(intent);
				finish();
				applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
				break;
			case 1999:

				if (resultObj instanceof SSLHandshakeException) {
					updateRequired = true;
					ExtraMap updateInfo = new ExtraMap();
					updateInfo.put("mandatory", true);
					showUpdateDialog(updateInfo);
				}
				break;

			default:
				openMainActivity();
				break;
		}
	}

	@Override
	public boolean onRequestResponse(int requestCode, Object responseData, int wsReturnCode){
		AppLogger.log("tets", "RESULT = " + responseData);

		// A config success (1) is saved before the retail and account are reloaded from it, and
		// only then is the version checked. The method always returns false.
		switch (requestCode) {
			case 1:
				this.app.setConfigState(3, this.app);
				configLoaded = true;
				app.configDownloaded = true;
				this.app.saveConfig(responseData);
				this.app.requestRetailInfo(this.app.retail, this.app);

				if (app.account != null) {
					this.app.refreshAccount();
				}

				checkAppVersion();
				break;

			case 305:
				ExtraMap map = (ExtraMap) responseData;
				// A map with an "error" key clears the retail. openMainActivity then adds
				// chooseNewRetail because retail is null.
				if (map.get("error") != null) {
					this.app.retail = null;
				} else {
					this.app.retail = new Retail(map);
				}
				this.app.saveRetail();
				openMainActivity();
				break;

			case 404:
				this.app.setAccountFromResponse(responseData);
				fetchUserData();
				break;

			case 1999:
				ExtraMap updateInfo = (ExtraMap) responseData;
				// Only a true "toto" flag triggers the update dialog. That map is passed on for
				// its description and mandatory values.
				boolean updateAvailable = updateInfo.getBoolean("toto", false);

				if (updateAvailable) {
					updateRequired = true;
					showUpdateDialog(updateInfo);
				}
				break;
		}
		return false;
	}


	/**
	 * Asks the user to update the application
	 */
	public void showUpdateDialog(ExtraMap map){
		// The timeout stops while the dialog waits for the user, so no no-network dialog comes over it.
		if (timeoutTimer != null)
			timeoutTimer.cancel();

		// When the map has no description, the optional-update text is shown.
		String versionEncodedMessage = map.getString("description", getString(R.string.VersionOptionalUpdateMessage));
		if (!map.getBoolean("mandatory", false)) {
			BaseActivity.showConfirmDialog(this, "", versionEncodedMessage, getString(R.string.TextDownloadYes), getString(R.string.TextDownloadLater), new DialogListener() {
				@Override
				public void onCancel(){
					// Choosing "later" clears the flag, starts the timeout again and reruns the
					// version check, so startup carries on.
					updateRequired = false;
					startTimeoutTimer();
					checkAppVersion();
				}

				@Override
				public void onPositive(){
					openStore();
					finish();
				}
			});
		} else {
			// A mandatory update offers only the store, and the splash closes afterwards.
			showAlertWithAction("", versionEncodedMessage, new Runnable() {
				@Override
				public void run(){
					openStore();
					finish();
				}
			});
		}
	}

	/**
	 * Cancels the pending timers when the activity finishes.
	 */
	@Override
	public void finish(){
		// Cancelling the timers keeps the timeout dialog and the auto-click from firing after
		// leaving. A task already posted to the UI thread can still run, which is why
		// showNoNetworkDialog checks isFinishing.
		super.finish();

		if (timeoutTimer != null)
			timeoutTimer.cancel();

		if (autoClickTimer != null)
			autoClickTimer.cancel();
	}

	@Override
	public void onAnimationStart(Animation animation){
	}

	@Override
	public void onAnimationEnd(Animation animation){

		// The flares form a chain: only flare 1 is started in onCreate, and each end starts the
		// next one, in the order 01, 02, 12, 03, 04, 05. Six flares of 416 ms each take 2496 ms.
		// The logo waits 1000 ms and runs 2500 ms, so it ends at 3500 ms, when the auto-click
		// fires.
		if (flareAnimation1.equals(animation)) {
			findViewById(R.id.imageViewFlarre01).setVisibility(View.VISIBLE);
			findViewById(R.id.imageViewFlarre02).startAnimation(flareAnimation2);
		} else if (flareAnimation2.equals(animation)) {
			findViewById(R.id.imageViewFlarre02).setVisibility(View.VISIBLE);
			findViewById(R.id.imageViewFlarre12).startAnimation(flareAnimation3);
		} else if (flareAnimation3.equals(animation)) {
			findViewById(R.id.imageViewFlarre12).setVisibility(View.VISIBLE);
			findViewById(R.id.imageViewFlarre03).startAnimation(flareAnimation4);
		} else if (flareAnimation4.equals(animation)) {
			findViewById(R.id.imageViewFlarre03).setVisibility(View.VISIBLE);
			findViewById(R.id.imageViewFlarre04).startAnimation(flareAnimation5);
		} else if (flareAnimation5.equals(animation)) {
			findViewById(R.id.imageViewFlarre04).setVisibility(View.VISIBLE);
			findViewById(R.id.imageViewFlarre05).startAnimation(flareAnimation6);
		} else if (flareAnimation6.equals(animation)) {
			findViewById(R.id.imageViewFlarre05).setVisibility(View.VISIBLE);
		} else if (logoAnimation.equals(animation)) {
			findViewById(R.id.lauyotLogo).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation){
	}

	@Override
	protected void onResume(){
		super.onResume();

		// An intent carrying EXIT=true closes the splash on resume.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			finish();
		}
		if (!updateRequired && resumeReady) {
			checkAppVersion();
		}
	}

	@Override
	public void onBackPressed(){
	}
}
