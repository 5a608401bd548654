/*
 * Lets the user pick a store and returns it to the activity that opened this screen.
 * startWithMessage launches it for a result with request code 101, together with an optional title
 * and message. onCreate embeds a StoresListFragment with this activity set as its host.
 * onRetailSelected puts the chosen Retail under "retail", sets RESULT_OK and finishes. Going back
 * instead leaves the default canceled result.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import d3.Retail;

import fr.magasinsu.app.R;

import base.BaseActivity;

import fragment.StoresListFragment;

public class PickRetailActivity extends BaseActivity {

	public static void startDefault(BaseActivity activity) {
		// An empty title and an empty message make onCreate skip the startup message.
		startWithMessage(activity, "","");
	}

	public void onRetailSelected(Retail retail){
		Intent returnIntent = new Intent();
		returnIntent.putExtra("retail", retail);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	public static void startWithMessage(BaseActivity activity, String title, String msg) {
		Intent toRetailPick = new Intent(activity, PickRetailActivity.class);
		toRetailPick.putExtra("title", title);
		toRetailPick.putExtra("msg", msg);
		// The caller receives the chosen store in onActivityResult under request code 101.
		activity.startActivityForResult(toRetailPick, 101);
		activity.applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
	}

	private RelativeLayout backButtonLayout;
	private Retail retail;

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_pick_retail);

		backButtonLayout = findViewById(R.id.RelativeLayoutBtnBack);
		backButtonLayout.setVisibility(View.VISIBLE);
		backButtonLayout.setOnClickListener(this);

		int retailId = getIntent().getIntExtra("retailId", -1);
		String retailName = getIntent().getStringExtra("retailName");

		Bundle myBundle = new Bundle();
		myBundle.putBoolean("noMarginTop", true);
		myBundle.putSerializable("retail", retail);
		myBundle.putSerializable("type_show", 0);

		StoresListFragment fragment = StoresListFragment.newInstance(false, true, true, false, false, true, myBundle);
		fragment.setHostActivity(this);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.replace(R.id.RelativeLayoutFragment, fragment);
		transaction.commit();

		// An optional title and message are shown when the screen opens
		String title = this.getIntent().getExtras().getString("title", "");
		String msg = this.getIntent().getExtras().getString("msg", "");
		// The message is shown when either string is non-empty. For example, an empty title with a
		// non-empty message still calls showMessage.
		if (!(title.isEmpty() && msg.isEmpty()))
			showMessage(title, msg);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.RelativeLayoutBtnBack) {
			onBackPressed();
		}
	}

}
