/*
 * Binds a CategoryDataSet to text chips in a RecyclerView. Each bind reads the set's selected
 * position to choose a dark or light blue background, and a tap passes the chip's current position
 * to the listener. The adapter never changes the selection itself. The highlight only moves once
 * the owner updates the data set and the rows are bound again.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.magasinsu.app.R;
import listener.CategorySelectionListener;
import model.CategoryDataSet;

/** Category chips: the selected one is highlighted; a tap reports the chip's position. */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ChipHolder> {

    private final Context context;
    private final CategoryDataSet categories;
    /**
     * May stay null, and taps are then ignored. A listener set later also works for rows already
     * bound, because it is read at tap time.
     */
    private CategorySelectionListener listener;

    public CategoryAdapter(Context context, CategoryDataSet categories) {
        this.context = context;
        this.categories = categories;
    }

    public void setListener(CategorySelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public ChipHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChipHolder((TextView) LayoutInflater.from(context).inflate(R.layout.c_category, parent, false));
    }

    @Override
    public void onBindViewHolder(final ChipHolder holder, int position) {
        boolean selected = position == categories.getSelectedPosition();
        holder.chip.setText(categories.get(position).getName());
        holder.chip.setBackgroundColor(ContextCompat.getColor(context, selected ? R.color.colorblueDark : R.color.colorblueLight));
        holder.chip.setTextColor(ContextCompat.getColor(context, R.color.white));
        holder.chip.setOnClickListener(v -> {
            if (listener != null) {
                // The position is read at tap time, so it follows any moves since the bind. For a
                // row that is no longer in the adapter, RecyclerView gives NO_POSITION (-1).
                listener.onCategorySelected(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class ChipHolder extends RecyclerView.ViewHolder {
        final TextView chip;

        ChipHolder(TextView chip) {
            super(chip);
            this.chip = chip;
        }
    }
}
