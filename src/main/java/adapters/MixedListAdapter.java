/*
 * Supplies rows of browser items to a list view, where each item builds its own row view and
 * reports its own view type. setItems replaces the contents and puts a single shared header item
 * in front whenever the new list is non-empty, then notifies observers. getView and
 * getItemViewType pass the call on to the item at that position.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.chat.room.AbstractBrowserItem;
import app.chat.room.BrowserPath;

import app.resources.LayoutIds;

import java.util.ArrayList;
import java.util.List;

public class MixedListAdapter extends BaseAdapter {
	
 	private final LayoutInflater inflater;
 	/**
 	 * Holds either nothing or the header at index 0 followed by the caller's items, so the header
 	 * never appears alone.
 	 */
 	private final List<AbstractBrowserItem> items = new ArrayList<AbstractBrowserItem>();
	private boolean headerVisible = false;
    
	@Deprecated
	private final HeaderItem header = new HeaderItem(null, null);

	/**
	 * The private constructor means only code in this file can create the marker tag that header
	 * rows carry.
	 */
	public static final class HeaderTag { private HeaderTag() { } }
   
	@Deprecated
	public static final class HeaderItem extends AbstractBrowserItem {

		public HeaderItem(CharSequence title, BrowserPath path) {
			super(title,path);
		}

		@Override
		public int getViewType() {
			return -1;
		}

		@Override
		public View getView(View view, LayoutInflater inflater, ViewGroup collection) {
			// The header layout is inflated only when no view is offered for reuse; a reused view
			// is returned as it is.
			if (view == null) {
				view = inflater.inflate(LayoutIds.room_browser_header, collection, false);
				view.setTag(new HeaderTag());
			} else {
				HeaderTag tag = (HeaderTag)view.getTag();	
			}
			return view;
		}
	}

	private final View emptyView;
    
    public MixedListAdapter(Context ctx, View emptyView) {
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.emptyView = emptyView;
    }

    public void setItems(List<AbstractBrowserItem> items) {
    	// A null or empty list leaves zero rows and no header; a list of three items gives a count
    	// of four.
    	if (items == null || items.size() == 0) {
    		this.items.clear();
    	} else {
    		this.items.clear();
    		this.items.add(header);
    		this.items.addAll(items);
    	}
        this.notifyDataSetChanged();
    }

	@Deprecated
	public void setHeaderVisible(boolean isActing) {
		this.headerVisible = false;
		this.notifyDataSetChanged();
	}

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so a row's id changes whenever the items before it change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	return items.get(position).getView(convertView, inflater, parent);
    }


    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public int getViewTypeCount() {
    	return 5;
    }
    
}
