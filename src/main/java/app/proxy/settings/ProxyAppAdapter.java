/*
 * Feeds a RecyclerView with installed-app entries kept in a SortedList ordered by the given
 * comparator, so one app can be chosen for proxy exclusion. Changes to the SortedList are
 * forwarded as item-range notifications, which lets the view update only the affected rows.
 * updateItems merges a new app list in one batch. onBindViewHolder marks a row checked when its
 * package matches the current selection.
 */
package app.proxy.settings;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import app.ui.handlers.MultiActionClickListener;

import apps.AppEntry;

import bindings.ProxyAppExclusionRowItemBinding;

import com.selralor.EclipseVPN.R;

import java.util.Comparator;
import java.util.List;

public class ProxyAppAdapter extends RecyclerView.Adapter {

    /**
     * Sets the display order; the SortedList callback uses it for every comparison.
     */
    public final Comparator<AppEntry> comparator;
    /**
     * A placeholder entry that holds only the selected package name. It is null when nothing is
     * selected.
     */
    public AppEntry selectedItem = null;

    public ProxyAppAdapter(Comparator<AppEntry> comparator, String selectedPackageName) {
        this.comparator = comparator;

        // An empty package name means no selection; a null name would throw here.
        if (!selectedPackageName.equals("")) {
            this.selectedItem = new AppEntry(selectedPackageName, "", null, false);
        }
    }

    /**
     * Forwards each list change to the matching notify call. Rows count as the same item when
     * their packageName matches, and their content as unchanged when equals holds.
     */
    public final SortedList<AppEntry> sortedList = new SortedList<>(AppEntry.class, new SortedList.Callback() {
        @Override
        public int compare(Object o1, Object o2) {
            return comparator.compare((AppEntry) o1, (AppEntry) o2);
        }

        @Override
        public void onChanged(int position, int count) {
            ProxyAppAdapter.this.notifyItemRangeChanged(position, count, null);
        }

        @Override
        public void onInserted(int position, int count) {
            ProxyAppAdapter.this.notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            ProxyAppAdapter.this.notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            ProxyAppAdapter.this.notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return ((AppEntry) oldItem).equals((AppEntry) newItem);
        }

        @Override
        public boolean areItemsTheSame(Object item1, Object item2) {
            return ((AppEntry) item1).packageName.equals(((AppEntry) item2).packageName);
        }
    });

    @Override
    public int getItemCount() {
        return sortedList.size();
    }

    /**
     * Example: the list holds [A, B, C] and the new list is [B, D]. C and then A are removed, then
     * B and D are added, leaving [B, D] in comparator order.
     */
    public void updateItems(List<AppEntry> appEntries, boolean removeSelection) {
        // Batching merges the removals and additions into fewer notifications, sent at
        // endBatchedUpdates.
        sortedList.beginBatchedUpdates();
        // The loop walks backwards, so removing an entry does not shift the entries still to be
        // visited.
        for (int i = sortedList.size() - 1; i >= 0; i--) {
            AppEntry appEntry = sortedList.get(i);
            if (!appEntries.contains(appEntry)) {
                sortedList.remove(appEntry);
                // Also clear the selection when its entry is removed, if requested
                if (removeSelection && appEntry.equals(this.selectedItem)) {
                    this.selectedItem = null;
                }
            }
        }
        // SortedList matches entries by areItemsTheSame, so entries already present are replaced,
        // not duplicated.
        sortedList.addAll(appEntries);
        sortedList.endBatchedUpdates();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int defaultInt = ProxyAppExclusionRowItemBinding.DEFAULT_INT;
        DataBindingComponent bindingComponent = DataBindingUtil.getDefaultComponent();
        // The row is inflated through data binding with attachToParent set to false, because
        // RecyclerView attaches the view itself.
        ProxyAppExclusionRowItemBinding itemBinding = DataBindingUtil.inflate(inflater, R.layout.proxy_app_exclusion_row_item, parent, false, bindingComponent);
        return new ProxyAppAdapter.ProxyAppViewHolder(itemBinding);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ProxyAppViewHolder holder = (ProxyAppViewHolder) viewHolder;
        AppEntry appEntry = sortedList.get(position);
        holder.binding.setAppEntry(appEntry);
        holder.binding.executePendingBindings();

        // With a selection, this writes the match result into the entry itself, so only the entry
        // whose package matches the selection is marked. Without a selection, the entry's own
        // selected flag is shown as is.
        if (selectedItem != null) {
            appEntry.selected = holder.binding.appEntry.packageName.equals(selectedItem.packageName);
        }
        holder.binding.checkButton.setChecked(appEntry.selected);
    }

    public class ProxyAppViewHolder extends RecyclerView.ViewHolder {

        public static final int viewType = 0;

        /**
         * Bound row whose appEntry and checkButton are read in onBindViewHolder.
         */
        public ProxyAppExclusionRowItemBinding binding;

        /**
         * Gives code that holds only the view holder a way to reach the outer adapter.
         */
        public final ProxyAppAdapter adapter = ProxyAppAdapter.this;

        public ProxyAppViewHolder(ProxyAppExclusionRowItemBinding itemBinding) {
            super(itemBinding.getRoot());
            this.binding = itemBinding;
            // A click anywhere on the row goes to a MultiActionClickListener built with this
            // holder and mode 2.
            itemBinding.getRoot().setOnClickListener(new MultiActionClickListener(this, 2));
        }
    }
}
