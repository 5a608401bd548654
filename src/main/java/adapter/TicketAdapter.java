/*
 * Shows a mixed list of month headers and e-tickets. getItemViewType sends String items to the
 * header layout and everything else to the ticket layout, where it is cast to ETicket. A ticket
 * row shows its date, its amount when one is given, and its store name. Tapping it builds one page
 * and one title for each entry of the ticket's urls array and starts ETicketPdfActivity with them.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import base.BaseActivity;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.ETicketPdfActivity;
import model.ETicket;
import z2.AppUtils;

/**
 * E-ticket list: a String is a month header, an ETicket a ticket row (date and amount, store);
 * a tap on a ticket opens its pages ("urls") in the ticket viewer.
 */
public class TicketAdapter extends ArrayAdapter<Object> {

    public TicketAdapter(Context context, ArrayList<Object> items) {
        super(context, 0, items);
    }

    @Override
    public int getViewTypeCount() {
        // There are two layouts, so the list only hands getView a recycled row of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof String ? 0 : 1;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        Object item = getItem(position);
        if (item instanceof String) {
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.c_ticket_month, parent, false);
            }
            ((TextView) row).setText((String) item);
            return row;
        }
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.c_ticket, parent, false);
        }
        // Any item that is not a String must be an ETicket, or this cast throws.
        final ETicket ticket = (ETicket) item;
        final String day = AppUtils.formatDate(ticket.getDate(), "dd/MM/yyyy");
        // With an amount of 12.5, the title reads the day followed by " - 12,50 €", the French
        // locale giving the decimal comma. With no amount, only the day is shown.
        Float amount = ticket.getFloat("amount");
        ((TextView) row.findViewById(R.id.rowTitle)).setText(amount == null ? day : day + " - " + String.format(Locale.FRANCE, "%.2f €", amount));
        ((TextView) row.findViewById(R.id.rowSubtitle)).setText(ticket.getString("retail_name", ""));
        row.setOnClickListener(v -> openTicket(ticket, day));
        return row;
    }

    /** Each page of the ticket is titled with the ticket's day. */
    private void openTicket(ETicket ticket, String day) {
        Object[] urls = ticket.getArray("urls");
        if (urls == null || urls.length == 0) {
            // A ticket without pages does nothing on tap.
            return;
        }
        String[] pages = new String[urls.length];
        String[] titles = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            pages[i] = String.valueOf(urls[i]);
            titles[i] = getContext().getString(R.string.pagesTicketOf, day);
        }
        // The adapter's context must be a BaseActivity, or this cast fails.
        ETicketPdfActivity.start((BaseActivity) getContext(), pages, titles);
    }
}
