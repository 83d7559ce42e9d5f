/*
 * Backs the list with a SortedList whose callback forwards each insert, removal and change to this
 * adapter, so updateItems only edits the SortedList and the RecyclerView follows. Rows are bound
 * from the SortedList by position, and a tap changes the entry in place, so the entry handed to
 * the callback is the one the list holds.
 */
package apps;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import callbacks.ActivityCallback;

import com.selralor.EclipseVPN.R;

import java.util.Comparator;
import java.util.List;

/**
 * The split tunnel list: app entries in the comparator's order, each with a checkbox. A tap on a
 * row flips the entry's selected flag and hands the entry to the callback.
 */
public final class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    public final Comparator<AppEntry> comparator;
    public final ActivityCallback callback;

    /**
     * compare sets the order, areItemsTheSame matches the same app by package name, and
     * areContentsTheSame decides whether a matched row is redrawn.
     */
    public final SortedList<AppEntry> items = new SortedList<>(AppEntry.class,
            new SortedListAdapterCallback<AppEntry>(this) {
                @Override
                public int compare(AppEntry first, AppEntry second) {
                    return comparator.compare(first, second);
                }

                @Override
                public boolean areContentsTheSame(AppEntry oldItem, AppEntry newItem) {
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(AppEntry first, AppEntry second) {
                    return first.packageName.equals(second.packageName);
                }
            });

    public AppListAdapter(Comparator<AppEntry> comparator, ActivityCallback callback) {
        this.comparator = comparator;
        this.callback = callback;
    }

    /**
     * Shows exactly the given entries: those no longer among them are removed, then all are added.
     * The second argument is not read.
     */
    public void updateItems(List<AppEntry> appEntries, Object unused) {
        // Batching merges the removals and additions below into combined adapter notifications
        // sent at endBatchedUpdates.
        items.beginBatchedUpdates();
        // Walks from the end so that removing an entry doesn't shift the indices still to visit.
        for (int i = items.size() - 1; i >= 0; i--) {
            AppEntry appEntry = items.get(i);
            // contains uses AppEntry.equals, so an app whose label changed counts as gone and is
            // removed here.
            if (!appEntries.contains(appEntry)) {
                items.remove(appEntry);
            }
        }
        // Entries already shown are matched through the callback and replaced rather than added a
        // second time.
        items.addAll(appEntries);
        items.endBatchedUpdates();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.split_tunnel_row_item, parent, false);
        return new AppViewHolder(row);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        AppEntry appEntry = items.get(position);
        holder.appLabel.setText(appEntry.label);
        holder.appIcon.setImageDrawable(appEntry.icon);
        holder.checkBox.setChecked(appEntry.selected);
    }

    public final class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView appIcon;
        public final TextView appLabel;
        public final CheckBox checkBox;

        public AppViewHolder(View row) {
            super(row);
            appIcon = row.findViewById(R.id.appIcon);
            appLabel = row.findViewById(R.id.appLabel);
            checkBox = row.findViewById(R.id.checkBox);
            row.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The holder has no position while its row is being removed or before layout settles;
            // the tap is then ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            AppEntry appEntry = items.get(position);
            // selected plays no part in the comparator or in equals, so flipping it neither moves
            // the row nor triggers a redraw, which is why the checkbox is set by hand.
            appEntry.selected = !appEntry.selected;
            checkBox.setChecked(appEntry.selected);
            callback.onAppToggled(appEntry);
        }
    }
}
