/*
 * Lets the account holder search their e-receipts by date range, amount range and a guarantee
 * flag, and toggle the dematerialisation settings that gate the search. onResume calls refresh,
 * which resets the filters to defaults and the switches from app.account, then either runs search
 * or hides the progress indicator. search validates the inputs, sends an ExtraMap request and
 * passes the returned tickets to displayTickets, which interleaves month headers into the shared
 * tickets list behind TicketAdapter. Each switch listener syncs a copied Account with the server
 * and calls refresh afterwards, so the views must be bound in onCreate before any refresh runs.
 */
package fr.tallano.systemeu.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import d1.TrackingValues;

import d3.Account;
import model.ETicket;

import fr.magasinsu.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import base.BaseActivity;

import o4.ExtraMap;

import adapter.TicketAdapter;

import fragment.DatePickerFragment;

import b3.CallbackListener;

import t2.DeviceUtils;

import z2.AnalyticsTracker;
import z2.AppUtils;

/**
 * Activité qui affiche le liste des e-tickets
 */
public class MyETicketUActivity extends BaseActivity
{
    /*********************************************************************
     * VARIABLES                                                         *
     *********************************************************************/

    private ArrayList<Object> tickets = new ArrayList<>();

    // Dates de début et de fin de la recherche
    private Date startDate;
    /**
     * Both dates are reset by refresh and changed by the picker listeners, which keep startDate no
     * later than endDate; search refuses any other order.
     */
    private Date endDate;

    // Vues saisies par l'utilisateur
    private EditText minEditText;
    /**
     * Each field shows "..." when it has no value, and search treats any text that does not parse
     * as a number as no limit.
     */
    private EditText maxEditText;

    // Vues, case à cocher, etc.
    private View dematView;
    private Switch dematSwitch;
    /**
     * Shown in place of dematView when DeviceUtils.isDematMailMode() is true, and hidden
     * otherwise.
     */
    private View dematMailClientView;
    private Switch dematMailSwitch;
    private Switch dematClientSwitch;
    private TextView startDateView;
    private TextView endDateView;
    private TextView emptyView;
    /**
     * Visible only when the switch that gates the search in the current mode is on.
     */
    private View ticketsLayout;
    private Switch guarantySwitch;

    // Listes de tickets et adapter
    private ListView listView;
    /**
     * Reads the tickets list directly, so displayTickets refills that list and then notifies the
     * adapter instead of passing it new data.
     */
    private TicketAdapter adapter;

    /*********************************************************************
     * METHODES PUBLIQUES
     *********************************************************************/

    /**
     * Ouvre cette activité si le réseau est disponible, affiche une erreur sinon
     * @param activity Activité appelante
     */
    public static void start(BaseActivity activity) {
        // The network is checked before opening because refresh starts a server search as soon as
        // the screen resumes.
        if (!AppUtils.isNetworkAvailable(activity)) {
            activity.showMessage("", activity.getString(R.string.errorNoNetwork));
            return;
        }

        activity.startActivity(new Intent(activity, MyETicketUActivity.class));
    }

    /*********************************************************************
     * METHODES PRIVEES
     *********************************************************************/

    /**
     * Capitalise la première lettre d'une chaine de caractères
     * @param s Chaine de caractères
     * @return Chaine de caractères capitalisée si besoin
     */
    private String capitalize(String s) {
        if (s == null) {
            return s;
        } else {
            // Only the first character is upper-cased, e.g. a month label "mars" becomes "Mars";
            // the rest is kept as formatDate produced it.
            return s.substring(0, 1).toUpperCase() + s.substring(1);
        }
    }

    /**
     * @return Listener pour changer le status de la dématérialisation
     */
    private CompoundButton.OnCheckedChangeListener createDematListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // A copy is changed and sent, so app.account keeps its old value until the server
                // confirms the change.
                final Account account = new Account(app.account);
                account.setDemat(isChecked);
                if (AppUtils.isNetworkAvailable(app)) {
                    showProgress();
                    app.requestAccountSync(account, new CallbackListener()
                    {
                        public boolean onRequestResponse(int requestId, Object response, int status) {
                            // The flag is written to app.account only after success, and it is
                            // saved before refresh reads it back into the switches.
                            app.account.setDemat(isChecked);
                            app.saveAccount();
                            refresh();
                            return false;
                        }

                        public void onRequestFailed(int requestId, int status, String message, int level, Object response) {
                            // On failure the message is shown and refresh() resets the switch from
                            // the unchanged app.account, which undoes the user's toggle.
                            showMessage("", message);
                            refresh();
                        }
                    });
                } else {
                    // With no network nothing is sent, so the switch has to be put back by hand.
                    showMessage("", getString(R.string.errorNoNetwork));
                    // Remise de la valeur à l'origine afin d'éviter la basulte de l'interrupeur
                    dematSwitch.setOnCheckedChangeListener(null);
                    dematSwitch.setChecked(!isChecked);
                    // The listener is detached while the switch is reset, so setChecked does not
                    // fire this listener again and start another sync; a fresh listener is then
                    // attached.
                    dematSwitch.setOnCheckedChangeListener(createDematListener());
                }
            }
        };
    }

    /**
     * @return Listener de validation dans le champ du dernier prix saisi
     */
    private TextView.OnEditorActionListener createMaxEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty field gets the "..." placeholder back when the user validates from the
                // keyboard.
                if (maxEditText.getText().toString().isEmpty()) {
                    maxEditText.setText("...");
                }
                maxEditText.clearFocus();
                getWindow().getDecorView().clearFocus();
                // Returning false leaves the editor action to the default handling as well.
                AppUtils.hideKeyboard(MyETicketUActivity.this, maxEditText.getWindowToken());
                return false;
            }
        };
    }

    /**
     * @return Listener pour changement du focus du champ du dernier prix sasi
     */
    private View.OnFocusChangeListener createMaxFocusListener() {
        return new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                // The placeholder is cleared on focus so the user types into an empty field, and
                // it is restored when focus leaves with nothing typed.
                if (hasFocus && maxEditText.getText().toString().equals("...")) {
                    maxEditText.setText("");
                    AppUtils.showKeyboard(MyETicketUActivity.this, maxEditText);
                } else if (!hasFocus && maxEditText.getText().toString().equals("")) {
                    maxEditText.setText("...");
                }
            }
        };
    }

    /**
     * @return Listener de validation dans le champ du premier prix saisi
     */
    private TextView.OnEditorActionListener createMinEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (minEditText.getText().toString().isEmpty()) {
                    minEditText.setText("...");
                }
                minEditText.clearFocus();
                getWindow().getDecorView().clearFocus();
                AppUtils.hideKeyboard(MyETicketUActivity.this, minEditText.getWindowToken());
                return false;
            }
        };
    }

    /**
     * @return Listener pour changement du focus du champ du premier prix sasi
     */
    private View.OnFocusChangeListener createMinFocusListener() {
        return new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && minEditText.getText().toString().equals("...")) {
                    minEditText.setText("");
                    AppUtils.showKeyboard(MyETicketUActivity.this, minEditText);
                } else if (!hasFocus && minEditText.getText().toString().equals("")) {
                    minEditText.setText("...");
                }
            }
        };
    }

    /**
     * @return Listener pour afficer le chosisseur de date de fin
     */
    private View.OnClickListener createEndDateClickListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                // today is captured when the picker opens and is used as the upper bound for the
                // chosen end date.
                final Calendar today = Calendar.getInstance();
                final Calendar threeYearsAgo = Calendar.getInstance();
                threeYearsAgo.add(Calendar.YEAR, -3);

                DatePickerFragment dateFragment = new DatePickerFragment(
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                // Gestion de la date de fin
                                Calendar selected = Calendar.getInstance();
                                selected.set(year, month, day);
                                endDate = selected.getTime();

                                // A future date is pulled back to today.
                                if (endDate.after(today.getTime())) {
                                    endDate = today.getTime();
                                }

                                // An end before the start is raised to the start, so the range is
                                // never reversed.
                                if (endDate.before(startDate)) {
                                    endDate = startDate;
                                }
                                endDateView.setText(AppUtils.formatDate(endDate, "dd MMM yyyy"));

                                // Gestion de la date de début
                                selected.setTime(endDate);
                                selected.add(Calendar.MONTH, -12);
                                if (selected.getTime().after(startDate)) {
                                    startDate = selected.getTime();
                                    startDateView.setText(AppUtils.formatDate(startDate, "dd MMM yyyy"));
                                }
                            }
                        }, endDate);

                // On ne peut pas sélectionner de dates antérieures à il y a 3 ans
                dateFragment.setMinDate(threeYearsAgo.getTimeInMillis());
                // The picker opens on the current endDate; its minimum is set to three years back
                // just before it is shown.
                dateFragment.show(getFragmentManager(), "datePicker");
            }
        };
    }

    /**
     * @return Listener pour sélectionner le champ du prix maximal
     */
    private View.OnClickListener createMaxClickListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                maxEditText.requestFocus();
                AppUtils.showKeyboard(MyETicketUActivity.this, maxEditText);
                maxEditText.setSelection(maxEditText.getText().length());
            }
        };
    }

    /**
     * @return Listener pour sélectionner le champ du prix minimal
     */
    private View.OnClickListener createMinClickListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                minEditText.requestFocus();
                AppUtils.showKeyboard(MyETicketUActivity.this, minEditText);
                minEditText.setSelection(minEditText.getText().length());
            }
        };
    }

    /**
     * @return Listener pour lancer la recherche
     */
    private View.OnClickListener createSearchClickListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                search();
            }
        };
    }

    /**
     * @return Listener pour afficher le chosisseur de date de début
     */
    private View.OnClickListener createStartDateClickListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                // Three years back: both the picker minimum and the lower limit for the start date.
                final Calendar threeYearsAgo = Calendar.getInstance();
                threeYearsAgo.add(Calendar.YEAR, -3);

                DatePickerFragment dateFragment = new DatePickerFragment(
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                // Gestion de la date de début
                                Calendar selected = Calendar.getInstance();
                                selected.set(year, month, day);
                                startDate = selected.getTime();

                                // A start earlier than three years ago is raised to that limit.
                                if (startDate.before(threeYearsAgo.getTime())) {
                                    startDate = threeYearsAgo.getTime();
                                }

                                // A start after the end is lowered to the end, so the range is
                                // never reversed.
                                if (startDate.after(endDate)) {
                                    startDate = endDate;
                                }
                                startDateView.setText(AppUtils.formatDate(startDate, "dd MMM yyyy"));

                                // Gestion de la date de fin
                                selected.add(Calendar.MONTH, 12);
                                if (selected.getTime().before(endDate)) {
                                    endDate = selected.getTime();
                                    endDateView.setText(AppUtils.formatDate(endDate, "dd MMM yyyy"));
                                }
                            }
                        }, startDate);

                // On ne peut pas sélectionner de dates antérieures à il y a 3 ans
                dateFragment.setMinDate(threeYearsAgo.getTimeInMillis());
                // The picker opens on the current startDate.
                dateFragment.show(getFragmentManager(), "datePicker");
            }
        };
    }

    /**
     * @return Listener pour changer le status de la dématérialisation client
     */
    private CompoundButton.OnCheckedChangeListener createDematMailClientListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Same flow as the demat listener, but for the client demat flag: send a copy,
                // update and save app.account on success, and call refresh on either outcome.
                final Account account = new Account(app.account);
                account.setDematClient(isChecked);
                if (AppUtils.isNetworkAvailable(app)) {
                    showProgress();
                    app.requestAccountSync(account, new CallbackListener()
                    {
                        public boolean onRequestResponse(int requestId, Object response, int status) {
                            // refresh rereads this flag to decide whether tickets are loaded in
                            // demat mail mode.
                            app.account.setDematClient(isChecked);
                            app.saveAccount();
                            refresh();
                            return false;
                        }

                        public void onRequestFailed(int requestId, int status, String message, int level, Object response) {
                            showMessage("", message);
                            refresh();
                        }
                    });
                } else {
                    showMessage("", getString(R.string.errorNoNetwork));
                    // Remise de la valeur à l'origine afin d'éviter la basulte de l'interrupeur
                    dematClientSwitch.setOnCheckedChangeListener(null);
                    dematClientSwitch.setChecked(!isChecked);
                    // The listener is detached while the switch is reset, so setChecked does not
                    // fire another sync.
                    dematClientSwitch.setOnCheckedChangeListener(createDematMailClientListener());
                }
            }
        };
    }

    /**
     * @return Listener pour changer le status de la réception par mail
     */
    private CompoundButton.OnCheckedChangeListener createDematMailListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Same flow as the demat listener, but for the mail reception flag; this flag does
                // not decide whether tickets are searched.
                final Account account = new Account(app.account);
                account.setDematMail(isChecked);
                if (AppUtils.isNetworkAvailable(app)) {
                    showProgress();
                    app.requestAccountSync(account, new CallbackListener()
                    {
                        public boolean onRequestResponse(int requestId, Object response, int status) {
                            app.account.setDematMail(isChecked);
                            app.saveAccount();
                            refresh();
                            return false;
                        }

                        public void onRequestFailed(int requestId, int status, String message, int level, Object response) {
                            showMessage("", message);
                            refresh();
                        }
                    });
                } else {
                    showMessage("", getString(R.string.errorNoNetwork));
                    // Remise de la valeur à l'origine afin d'éviter la basulte de l'interrupeur
                    dematMailSwitch.setOnCheckedChangeListener(null);
                    dematMailSwitch.setChecked(!isChecked);
                    // The listener is detached while the switch is reset, so setChecked does not
                    // fire another sync.
                    dematMailSwitch.setOnCheckedChangeListener(createDematMailListener());
                }
            }
        };
    }

    /**
     * Configure le header de cette activité
     */
    private void setupHeader() {
        ((TextView) findViewById(R.id.textViewTitleHeader)).setText(R.string.HeadTICKETS);
        // The header views are found and the buttons wired before the account check, so they are
        // ready even when the screen closes at once.
        findViewById(R.id.imageView9).setVisibility(View.GONE);
        TextView clientBonusTv = (TextView) findViewById(R.id.textViewClientBonusHeader);
        TextView clientNameTv = (TextView) findViewById(R.id.textViewClientNameHeader);
        TextView retailName = (TextView) findViewById(R.id.textViewRetailNameHeader);

        RelativeLayout backButton = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        RelativeLayout infoPersoButton = (RelativeLayout) findViewById(R.id.relativeLayoutBtnInfoPerso);
        infoPersoButton.setVisibility(View.VISIBLE);
        infoPersoButton.setOnClickListener(this);

        // Without a logged-in account the activity finishes, and the name fields below, which read
        // app.account, are skipped.
        if (app.account == null) {
            finish();
            return;
        }

        // The greeting is the welcome string followed by civility, first name and last name,
        // joined by single spaces.
        String clientName = getString(R.string.TxtBienvenue) + " " + app.account.getCivility(this) + " " + app.account.getFirstName() + " " + app.account.getLastName();
        retailName.setText(app.retail.getName());
        clientNameTv.setText(clientName);
        clientBonusTv.setText(app.account.getBonusText());
    }

    /**
     * Rafrachi l'interface graphique avec les valeurs par défaut ou enregistrées dans l'objet
     * client
     */
    private void refresh() {
        // The default range runs from one month ago to now, e.g. a refresh opened mid-month
        // searches from the same day of the previous month.
        Calendar calendar = Calendar.getInstance();
        endDate = calendar.getTime();
        calendar.add(Calendar.MONTH, -1);
        startDate = calendar.getTime();
        startDateView.setText(AppUtils.formatDate(startDate, "dd MMM yyyy"));
        endDateView.setText(AppUtils.formatDate(endDate, "dd MMM yyyy"));

        // Filters go back to their placeholders and the guarantee switch to off on every refresh,
        // including after each switch sync.
        minEditText.setText("...");
        maxEditText.setText("...");
        guarantySwitch.setChecked(false);

        // Tickets are fetched only when the switch of the current mode is on (demat client in demat
        // mail mode, demat otherwise); otherwise this hides the loader started by a switch update.
        if (DeviceUtils.isDematMailMode() ? app.account.isDematClient() : app.account.isDemat()) {
            search();
        } else {
            hideProgress();
        }

        // The list shown before this refresh is cleared after search has been called.
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }

        // Only one of the two settings blocks is visible, depending on the device mode.
        dematView.setVisibility(DeviceUtils.isDematMailMode() ? View.GONE : View.VISIBLE);
        dematMailClientView.setVisibility(DeviceUtils.isDematMailMode() ? View.VISIBLE : View.GONE);

        // Each switch is set with its listener detached, so loading the account's values does not
        // start a server sync; a new listener is attached afterwards.
        dematSwitch.setOnCheckedChangeListener(null);
        dematSwitch.setChecked(app.account.isDemat());
        dematSwitch.setOnCheckedChangeListener(createDematListener());

        dematClientSwitch.setOnCheckedChangeListener(null);
        dematClientSwitch.setChecked(app.account.isDematClient());
        dematClientSwitch.setOnCheckedChangeListener(createDematMailClientListener());

        dematMailSwitch.setOnCheckedChangeListener(null);
        dematMailSwitch.setChecked(app.account.isDematMail());
        dematMailSwitch.setOnCheckedChangeListener(createDematMailListener());

        // Uses the switch values just loaded from app.account, so this matches the condition that
        // decided whether search ran.
        if (DeviceUtils.isDematMailMode() ? dematClientSwitch.isChecked() : dematSwitch.isChecked()) {
            ticketsLayout.setVisibility(View.VISIBLE);
        } else {
            ticketsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lance une recherche de tickets
     */
    private void search() {
        // Vérification de la cohérence des dates saisies
        if (startDate.after(endDate)) {
            showMessage("", getString(R.string.txtReceiptErrorDate));
            return;
        }

        // Vérification que les tickets recherchés ont été émis dans l'année précédente
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        calendar.add(Calendar.YEAR, -1);
        if (startDate.before(calendar.getTime())) {
            showMessage("", getString(R.string.txtReceiptErrorDateOneYear));
            return;
        }

        // Defaults used when a field does not parse, matching the string fallbacks sent to the
        // server.
        Double min = -9999999.99;
        Double max = 9999999.99;

        // Ajoute à la requête les montants minimum et maximum
        ExtraMap params = new ExtraMap();
        // The placeholder "..." fails Double.parseDouble, so the field is reset to "..." and
        // "-9999999.99" is sent; a value such as "12.5" is sent as typed.
        try {
            min = Double.parseDouble(minEditText.getText().toString());
            params.put("min_amount", minEditText.getText().toString());
        } catch (NumberFormatException e) {
            minEditText.setText("...");
            params.put("min_amount", "-9999999.99");
        }
        try {
            max = Double.parseDouble(maxEditText.getText().toString());
            params.put("max_amount", maxEditText.getText().toString());
        } catch (NumberFormatException e) {
            maxEditText.setText("...");
            params.put("max_amount", "9999999.99");
        }

        // Validation des montants
        if (min < -9999999.99) {
            showMessage("", getString(R.string.txtLimitValueMin));
            return;
        } else if (max > 9999999.99) {
            showMessage("", getString(R.string.txtLimitValueMax));
            return;
        } else if (min > max) {
            showMessage("", getString(R.string.txtReceiptErrorMinMax));
            return;
        }

        // Ajout des autres paramètres à la requête
        params.put("card_u_id", app.account.getCardUid());
        params.put("start_date", AppUtils.formatDate(startDate, "MM/dd/yyyy"));
        params.put("end_date", AppUtils.formatDate(endDate, "MM/dd/yyyy"));
        params.put("caution", guarantySwitch.isChecked());
        // Only the first page of at most 100 transactions is requested; no later page is fetched.
        params.put("offset", 0);
        params.put("limit", 100);

        // Lancement de la requête
        showProgress();
        app.searchTransactions(params, new CallbackListener()
        {
            // Each element of the "transactions" array is wrapped as an ETicket, with an empty
            // array passed as the fallback for that key.
            public boolean onRequestResponse(int requestId, Object response, int status) {
                ArrayList<ETicket> ticketList = new ArrayList<ETicket>();
                ExtraMap transactionsResponse = (ExtraMap)response;

                Object[] array = transactionsResponse.getArray("transactions", new Object[0]);
                for (int i = 0; i < array.length; ++i) {
                    ticketList.add(new ETicket((ExtraMap) array[i]));
                }

                // displayTickets also hides the progress indicator opened before the request.
                displayTickets(ticketList);
                return false;
            }

            // On failure the previous list stays on screen and only the server message is shown.
            public void onRequestFailed(int requestId, int status, String message, int level, Object response) {
                hideProgress();
                showMessage("", message);
            }
        });
    }

    /**
     * Affiche une liste de tickets dans la ListView
     * @param ticketList Liste des tickets du client
     */
    private void displayTickets(ArrayList<ETicket> ticketList) {
        // Remplit le tableau des tickets
        tickets.clear();
        // A month header string is added whenever a ticket's month differs from the one before it,
        // so the list mixes String headers and ETicket rows.
        if (ticketList.size() > 0) {
            String currentMonth = "";
            for (ETicket ticket : ticketList) {
                // The label uses the "MMM yyyy" pattern and is capitalised before comparing, so
                // consecutive tickets of the same month share one header.
                String month = AppUtils.formatDate(ticket.getDate(), "MMM yyyy");
                month = capitalize(month);
                if (!currentMonth.equals(month)) {
                    currentMonth = month;
                    tickets.add(month);
                }
                tickets.add(ticket);
            }
        }

        // Affichage ou non du TextView informant qu'aucun ticket n'a été trouvé
        emptyView.setVisibility(ticketList.size() > 0 ? View.GONE : View.VISIBLE);

        // Re-dimensionne la vue de la liste de tickets pour afficher celle-ci sans scrolling
        Resources resources = getResources();
        // Row heights come from dimension resources so the computed total matches the adapter's
        // row layouts.
        int ticketHeight = resources.getDimensionPixelSize(R.dimen.c_ticket_height);
        int dateHeight = resources.getDimensionPixelSize(R.dimen.c_ticket_month_height);
        // Rows minus tickets gives the header count; e.g. 3 tickets over 2 months give 5 rows, so
        // the height is 4 ticket heights plus 2 header heights, leaving one spare ticket height.
        int listViewHeight = ticketHeight * (ticketList.size() + 1) + ((tickets.size() - ticketList.size()) * dateHeight);
        // The list is given its full height so it does not scroll on its own.
        listView.getLayoutParams().height = listViewHeight;

        // Notifie le changement de données à l'adapter
        adapter.notifyDataSetChanged();
        // requestLayout makes the new height take effect.
        listView.requestLayout();

        hideProgress();
    }

    /*********************************************************************
     * METHODES PUBLIQUES OVERRIDES
     *********************************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rebuilds the header on return from another screen, so changes made there to the account
        // or store appear here.
        super.onActivityResult(requestCode, resultCode, data);
        setupHeader();
    }

    @Override
    public void onClick(View v) {
        // Back finishes directly rather than going through onBackPressed.
        switch (v.getId()) {
            case R.id.RelativeLayoutBtnBack:
                finish();
                break;
            case R.id.relativeLayoutBtnInfoPerso:
                openPersonalInformation();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_my_e_ticket_u);
        // Keeps the keyboard closed on entry, even though the layout contains the two amount
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Configuration du header
        setupHeader();

        // Liaison des views
        listView = (ListView) findViewById(R.id.listViewTickets);
        // The adapter and displayTickets share the same tickets list instance.
        adapter = new TicketAdapter(this, tickets);
        listView.setAdapter(adapter);

        startDateView = (TextView) findViewById(R.id.textViewStartDate);
        endDateView = (TextView) findViewById(R.id.textViewEndDate);
        minEditText = (EditText) findViewById(R.id.editTextEuroMin);
        maxEditText = (EditText) findViewById(R.id.editTextEuroMax);
        guarantySwitch = (Switch) findViewById(R.id.switchGuaranty);

        dematView = findViewById(R.id.dmatView);
        dematSwitch = (Switch) findViewById(R.id.switchDemat);
        dematMailClientView = findViewById(R.id.dematMailCLientView);
        dematMailSwitch = (Switch) findViewById(R.id.switchTktDematMail);
        dematClientSwitch = (Switch) findViewById(R.id.switchTktDematClient);
        emptyView = (TextView) findViewById(R.id.textViewEmpty);
        ticketsLayout = findViewById(R.id.layoutETickets);

        // Listeners
        minEditText.setOnEditorActionListener(createMinEditorActionListener());
        // The editor action and focus listeners together keep the "..." placeholder in sync with
        // whether the field holds a value.
        minEditText.setOnFocusChangeListener(createMinFocusListener());
        maxEditText.setOnEditorActionListener(createMaxEditorActionListener());
        maxEditText.setOnFocusChangeListener(createMaxFocusListener());

        // Each date view opens a picker seeded with its current date.
        startDateView.setOnClickListener(createStartDateClickListener());
        endDateView.setOnClickListener(createEndDateClickListener());
        // The euro labels move focus into their fields and place the cursor at the end of the
        // text.
        findViewById(R.id.textViewEuroMin).setOnClickListener(createMinClickListener());
        findViewById(R.id.textViewEuroMax).setOnClickListener(createMaxClickListener());
        findViewById(R.id.buttonSearch).setOnClickListener(createSearchClickListener());

        // Enlève le focus de quelque composant que ce soit
        getWindow().getDecorView().clearFocus();
    }

    @Override
    protected void onResume() {
        // refresh runs on every resume, so the filters and results are reset after returning from
        // any other screen.
        super.onResume();
        // refresh() depends on the views bound in onCreate and reloads all state from app.account.
        // Without an account the screen is already closing.
        if (!isFinishing()) refresh();
    }

    /**
     * Sends the header navigation event before opening the personal information screen.
     */
    public void openPersonalInformation()
    {
        // GAnalytics
        AnalyticsTracker.trackEvent("9", "header::acces_espaceu", TrackingValues.NavigationSource.navigation);
        startActivity( new Intent(this, PersonalInformationActivity.class) );
    }

    /**
     * These BaseActivity callbacks are not used by this screen.
     */
    @Override public void onScanDataUpdated() {}
    @Override public void onListDataUpdated() {}
    @Override public void onNewsUpdated() {}
    @Override public void onCatalogueUpdated() {}
    @Override public void onShoppingListsLoaded() {}
    @Override public void refreshHeader() {}
}
