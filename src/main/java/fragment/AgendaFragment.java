/*
 * Builds the agenda list from a copy of the application's news, one row per item with its label
 * and period, or an empty-news text when there are none. A row tap opens the item's details. After
 * the view is created, any item matching the pending notification id opens at once.
 */
package fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import d3.AlarmItem;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.AgendaDetailsActivity;

/** Agenda page: the news the app loaded; a tap, or a tapped reminder, opens the item's details. */
public class AgendaFragment extends Page {

    /**
     * A copy taken at bind, so row positions and onRow stay aligned even if the application's list
     * changes later.
     */
    private final ArrayList<AlarmItem> news = new ArrayList<>();

    @Override
    protected int getLayout() {
        return R.layout.f_list;
    }

    @Override
    protected void bind(View view) {
        // Cleared first because bind can run more than once; without it items would repeat and
        // positions would shift.
        news.clear();
        if (app().news != null) {
            news.addAll(app().news);
        }
        ArrayList<CharSequence[]> rows = new ArrayList<>();
        for (AlarmItem item : news) {
            rows.add(new CharSequence[] {item.getLabel(), period(item.getStartDate(), item.getEndDate())});
        }
        ((TextView) view.findViewById(R.id.pageEmpty)).setText(R.string.pagesNoNews);
        // A null action label means the rows have no action button.
        showRows((ListView) view.findViewById(R.id.pageList), view.findViewById(R.id.pageEmpty), rows, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A reminder opened from the notification bar shows its item; the details screen then
        // resets the pending id.
        for (int i = 0; i < news.size(); i++) {
            // Every item with a matching id is opened, not only the first.
            if (news.get(i).getId() == app().pendingNotificationId) {
                onRow(i, false);
            }
        }
    }

    @Override
    protected void onRow(int position, boolean action) {
        // onRow ignores the action flag; the chosen item goes to the details screen under
        // "agenda".
        open(AgendaDetailsActivity.class, "agenda", news.get(position));
    }
}
