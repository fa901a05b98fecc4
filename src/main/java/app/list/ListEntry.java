package app.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row of a list screen (contacts, chats, room members, news ...): it makes or rebinds its own
 * view, and rows of one view type can reuse each other's views.
 */
public interface ListEntry {
    View getView(View convertView, LayoutInflater inflater, ViewGroup parent);

    int getViewType();
}
