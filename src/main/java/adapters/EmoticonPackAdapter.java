/*
 * Shows a list of emoticon pack entries, each of which builds its own row view from the shared
 * inflater; setItems swaps the whole list with a single change notification.
 */
package adapters;

import app.contacts.EmoticonPackEntry;

import app.resources.LayoutIds;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class EmoticonPackAdapter extends ArrayAdapter<EmoticonPackEntry> {
    private final LayoutInflater inflater;

    public EmoticonPackAdapter(final Context ctx) {
        super(ctx, LayoutIds.emoticon_pack_entry_view);
        inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<EmoticonPackEntry> entryList) {
        // Turning off auto-notify keeps clear() and each add() from refreshing the list;
        // ArrayAdapter's notifyDataSetChanged() below turns it back on.
        setNotifyOnChange(false);
        clear();
        // A null list leaves the adapter empty.
        if (entryList != null)
            for (EmoticonPackEntry item : entryList) 
                add(item);
        notifyDataSetChanged();
    }

    @NotNull
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final EmoticonPackEntry item = getItem(position);
        return item.getView(convertView, inflater, parent);
    }
}
