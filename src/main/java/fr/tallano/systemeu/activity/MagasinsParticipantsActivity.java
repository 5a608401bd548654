/*
 * Lists the retails taking part in an agenda item. The list is requested with the intent's newsId,
 * and the answer with code 502 maps each department number to that department's name and a
 * "retails" array. The answer is flattened into retailItems, which holds one section row per
 * department followed by its retails. filterRetails builds a new adapter from that list for each
 * search. Tapping any row that is not a section opens RetailDetailsActivity for that retail.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import b3.CallbackListener;

import d1.TrackingValues;

import fr.magasinsu.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import base.BaseActivity;
import o4.ExtraMap;

import p2.RetailAdapter;

import w2.RetailItem;

import z2.AnalyticsTracker;
import n2.AppLogger;

/**
 * MagasinsParticipantsActivity lists the retails taking part in an agenda item,
 * grouped by department, with a search field.
 */

public class MagasinsParticipantsActivity extends BaseActivity implements CallbackListener {
	private RelativeLayout backButtonLayout;
	private ListView listView;
	private RelativeLayout noResultLayout;
	private RetailAdapter adapter;
	private EditText searchField;
	/**
	 * This is built into analytics labels. A missing "agendalabel" extra leaves it null, and
	 * string concatenation prints that as "null".
	 */
	String agendaLabel = "";

	/**
	 * This stays null until the 502 answer arrives. Afterwards it holds the full unfiltered list,
	 * with each department's section row placed directly before its retails.
	 */
	private ArrayList<RetailItem> retailItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Layout
		setContentView(R.layout.a_magasin_participant);

		// Back button
		backButtonLayout = findViewById(R.id.RelativeLayoutBtnBack);
		backButtonLayout.setVisibility(View.VISIBLE);
		backButtonLayout.setOnClickListener(this);

		// The listview itself
		listView = findViewById(R.id.listViewRetails);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				ExtraMap retail = adapter.getItem(position);
				// Section rows are headers, so tapping them does nothing.
				if (!retail.getBoolean("section", false)) {
					AnalyticsTracker.trackEvent("12", "agenda::" + agendaLabel + "::magasins::" + retail.getString("name"), TrackingValues.NavigationSource.navigation);

					Intent i = new Intent(MagasinsParticipantsActivity.this, RetailDetailsActivity.class);

					i.putExtra("retailId", retail.getInteger("id"));
					i.putExtra("retailName", retail.getString("name"));
					startActivity(i);
					applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
				}
			}
		});

		// The search views
		searchField = findViewById(R.id.editTextSearch);
		noResultLayout = findViewById(R.id.noRetailTxt);
		noResultLayout.setVisibility(View.GONE);

		searchField.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) { }

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}

			// Empty text restores the full list, and two or more characters filter it. A single
			// character leaves the list as it was.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.toString().isEmpty()){
					filterRetails("");
				} else if (s.toString().length() >= 2) {
					filterRetails(s.toString());
				}
			}
		});

		// Retrieve parameters of the intent
		Intent i = getIntent();

		// A missing "newsId" extra defaults to -1 and is sent as "-1".
		String newsId = "" + i.getIntExtra("newsId", -1);
		agendaLabel = i.getStringExtra("agendalabel");

		AnalyticsTracker.trackScreen("agenda::" + agendaLabel + "::magasins", "12");
		app.loadParticipatingRetails(newsId, this);
	}

	// Keeps the retails whose department number or name matches, each group under its department section
	private void filterRetails(String request) {
		// Typing before the 502 answer has nothing to filter yet; the answer then shows the list.
		if (retailItems == null) return;
		// An empty request shows every section and retail unchanged.
		if (request.isEmpty()) {
			adapter = new RetailAdapter(this, retailItems);
		} else {
			AnalyticsTracker.trackScreen("agenda::" + agendaLabel + "::magasins::recherche", "12");
			ArrayList<RetailItem> retailItemsCopy =new ArrayList<RetailItem>();
			// lastSection records the last header added to the result. Each department's header is
			// therefore added once, just before its first matching retail, and departments with no
			// match get no header.
			RetailItem lastSection = new RetailItem(null,"","",true);
			RetailItem section = new RetailItem(null,"","",true);

			for (int j = 0; j < retailItems.size(); j++) {
				if (retailItems.get(j).getBoolean("section", false)) {
					section = retailItems.get(j);
				} else {
					// A retail matches when its department number equals the request exactly, or
					// its name contains the request regardless of case. For example, "35" keeps
					// every retail of department 35, while "ren" keeps only the names containing
					// it.
					if (retailItems.get(j).getString("dpt_number", "").equals(request) || retailItems.get(j).getString("name", "").toLowerCase().contains(request.toLowerCase())) {
						if(!lastSection.getString("dpt_number").equals(section.getString("dpt_number"))) {
							retailItemsCopy.add(section);
							lastSection = section;
						}
						retailItemsCopy.add(retailItems.get(j));
					}
				}
			}
			adapter = new RetailAdapter(this, retailItemsCopy);
		}

		listView.setAdapter(adapter);
		// An empty result, including an empty loaded list, shows the no-result view in place of an
		// empty list.
		if (adapter.getCount() == 0) {
			noResultLayout.setVisibility(View.VISIBLE);
		} else {
			noResultLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRequestFailed(int requestCode, int statusCode, String responseString, int extraCode, Object data) {
		AppLogger.log("debug", responseString);
		hideProgress();
		showMessage("", responseString);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onRequestResponse(final int requestCode, Object response, int extraCode){
		if (requestCode == 502) {
			ExtraMap dpts = (ExtraMap) response;
			ArrayList<RetailItem> items = new ArrayList<RetailItem>();
			ArrayList list = new ArrayList<Object>(Arrays.asList(dpts.keySet().toArray()));
			// Departments sorted by their number
			Collections.sort(list, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					try {
						return Integer.parseInt((String) lhs) > Integer.parseInt((String) rhs) ? 1 : -1;
					} catch (Exception e) {
						return 0;
					}
				}
			});
			for (Object dptNumber : list) {
				ExtraMap dpt = (ExtraMap) dpts.get(dptNumber);
				// Each department's "retails" array becomes rows that carry that department's
				// number and name, placed right after its section row.
				Object[] retailsDepartement = (Object[]) dpt.get("retails");
				RetailItem lineRetail = new RetailItem(null, "" + dptNumber, dpt.getString("name"), true);
				items.add(lineRetail);
				for(int i = 0 ; i < retailsDepartement.length ; i++) {
					lineRetail = new RetailItem((ExtraMap) retailsDepartement[i], "" + dptNumber, dpt.getString("name"), false);
					items.add(lineRetail);
				}
			}
			retailItems = items;
			// Once the list is loaded it is shown in full, whatever text is already in the search
			// field.
			filterRetails("");
		}

		return false;
	}

	/**
	 * These data-update callbacks from BaseActivity have no effect on this screen.
	 */
	@Override
	public void onCatalogueUpdated() {
	}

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
	public void onShoppingListsLoaded() {
	}

	@Override
	public void refreshHeader() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Back
		case R.id.RelativeLayoutBtnBack:
			// Back only defers to the default behaviour, which closes this screen.
			onBackPressed();
			break;
		}
	}
}
