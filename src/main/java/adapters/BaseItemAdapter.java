package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.list.ListEntry;

import java.util.List;

/**
 * ListView adapter over list entries that draw their own rows: each entry supplies its view and its
 * view type, so one adapter serves news items, contacts and room members alike.
 */
public class BaseItemAdapter<T extends ListEntry> extends BaseAdapter {

    protected final List<T> items;
    private final LayoutInflater inflater;
    private final int viewTypeCount;

    /**
     * The list is kept, not copied; viewTypeCount is how many distinct view types the entries give.
     */
    public BaseItemAdapter(Context context, List<T> items, int viewTypeCount) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.viewTypeCount = viewTypeCount;
    }

    /**
     * Replaces the entries with the given ones and redraws the list.
     */
    public void setData(List<T> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position).getView(convertView, inflater, parent);
    }
}
