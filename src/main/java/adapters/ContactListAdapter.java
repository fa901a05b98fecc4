package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import app.chat.room.RoomInviteItem;

import app.db.Jid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A filterable adapter for a list of room invite items, with selection support.
 */
public class ContactListAdapter extends BaseAdapter implements Filterable {
    /**
     * A {@link Filter} that keeps items whose text, or any word of it, starts with the constraint.
     */
    public class NameFilter extends Filter {
        /**
         * Runs on the filter's worker thread. The first call snapshots allItems into
         * filteredItems, and every later call filters that snapshot. Going from "an" back to "a"
         * therefore widens the list again instead of searching the narrowed one. A null or empty
         * constraint returns the whole snapshot.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // perform the filtering on a clone of all items
            final FilterResults results = new FilterResults();
            if (filteredItems == null) {
                synchronized (lock) {
                    // we need a copy of the original
                    // sequence so that we can
                    // apply multiple filters in
                    // succession
                    filteredItems = new ArrayList<>(allItems);
                }
            }
            if ((constraint == null) || (constraint.length() == 0)) {
                final ArrayList<RoomInviteItem> result;
                synchronized (lock) {
                    result = new ArrayList<>(filteredItems);
                }
                results.values = result;
                results.count = result.size();
            } else {
                final String constraintString = constraint.toString().toLowerCase(Locale.getDefault());
                final ArrayList<RoomInviteItem> tempValues;
                synchronized (lock) {
                    tempValues = new ArrayList<>(filteredItems);
                }
                int iTemCount = (tempValues != null) ? tempValues.size() : 0;
                final List<RoomInviteItem> newValues = new ArrayList<>();
                // find all items starting with this string
                for (int i = 0; i < iTemCount; i++) {
                    final RoomInviteItem value = tempValues.get(i);
                    // Matching ignores case in the default locale and uses the item's toString().
                    // Example: "Mary Jones" matches "jo" through its second word, but not "ones".
                    final String valueText = value.toString().toLowerCase(Locale.getDefault());
                    if (valueText.startsWith(constraintString)) {
                        newValues.add(value);
                    } else {
                        // no match - now try splitting on spaces
                        final String[] words = valueText.split(" ");
                        for (final String word : words) {
                            if (word.startsWith(constraintString)) {
                                newValues.add(value);
                                // we only want this item once
                                // regardless of how many words match
                                break;
                            }
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        /**
         * Runs on the main thread. The result replaces allItems, so getCount, getItem and indexes
         * passed to setItemSelected all refer to the filtered list. No results invalidates the
         * list instead of refreshing it.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            allItems = (List<RoomInviteItem>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * The object for synchronized copying of the item lists.
     */
    private final Object lock = new Object();
    private final LayoutInflater inflater;
    private final ArrayList<RoomInviteItem> selectedItems;
    private ArrayList<RoomInviteItem> filteredItems;
    private List<RoomInviteItem> allItems;
    private NameFilter filter;

    /**
     * Create a new adapter for displaying room invite items.
     *
     * @param context the context to use for inflating views.
     * @param items   the list of items to display.
     */
    public ContactListAdapter(Context context, List<RoomInviteItem> items) {
        // Copied so later changes to the caller's list do not reach the adapter.
        allItems = new ArrayList<>();
        allItems.addAll(items);
        selectedItems = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Get the number of selected items.
     *
     * @return the number of selected items.
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Get the {@link List} of selected objects.
     *
     * @return the current selection.
     */
    public List<RoomInviteItem> getSelectedItems() {
        // Live list, not a copy.
        return selectedItems;
    }

    @Override
    public int getCount() {
        return allItems.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new NameFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return allItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever a filter is applied.
        return position;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        final RoomInviteItem item = allItems.get(index);
        return item.getView(convertView, inflater, parent);
    }

    /**
     * Toggle the selection state of the {@link RoomInviteItem} at the specific index.
     *
     * @param index the index of the item to toggle.
     * @return true if the item is now selected; false otherwise.
     */
    public boolean toggleItem(int index) {
        return setItemSelected(index, true);
    }

    /**
     * Toggle the selection state of the {@link RoomInviteItem} at the specific index.
     *
     * @param index             the index of the item to toggle.
     * @param notifyDataChanged <code>true</code> if the data has currently changed, and views need to be refreshed;
     *                          <code>false</code> otherwise, if this call is part of broader refresh operation.
     * @return true if the item is now selected; false otherwise.
     */
    public boolean setItemSelected(int index, boolean notifyDataChanged) {
        // Always flips the item's own flag, and selectedItems follows it. The boolean argument
        // only controls the refresh.
        final RoomInviteItem selectedItem = allItems.get(index);
        final boolean isSelected = selectedItem.toggleSelected();
        if (isSelected) {
            selectedItems.add(selectedItem);
        } else {
            selectedItems.remove(selectedItem);
        }
        if (notifyDataChanged) {
            notifyDataSetChanged();
        }
        return isSelected;
    }

    /**
     * Keep only the selected items whose JID is among the given keys; an empty list clears the selection.
     *
     * @param keys the JIDs whose selected items are kept.
     */
    public void retainSelection(List<Jid> keys) {
        if (keys.isEmpty()) {
            for (RoomInviteItem item : selectedItems) {
                item.toggleSelected();
            }
            selectedItems.clear();
        } else {
            // Removing through the iterator avoids a ConcurrentModificationException. contains
            // compares users with Jid.equals.
            final Iterator<RoomInviteItem> iter = selectedItems.iterator();
            while (iter.hasNext()) {
                final RoomInviteItem item = iter.next();
                if (!keys.contains(item.getUser())) {
                    // not among the given keys; deselect it and remove it from the selected items
                    item.toggleSelected();
                    iter.remove();
                }
            }
        }
        notifyDataSetChanged();
    }
}
