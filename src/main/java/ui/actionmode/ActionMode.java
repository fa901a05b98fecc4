/*
 * An abstract contextual action mode. Subclasses supply the menu, the title, the subtitle and a
 * custom view. A Callback is told when the mode is created, prepared, clicked and destroyed. The
 * tag and title-optional flag are plain public fields, kept in the base class behind getters and
 * setters.
 */
package ui.actionmode;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public abstract class ActionMode {
	
	public abstract void finish();
	
	public abstract Menu getMenu();
	
	public abstract MenuInflater getMenuInflater();
	
	public abstract CharSequence getTitle();
	
	public abstract CharSequence getSubtitle();
	
	public abstract View getCustomView();
	
	public abstract void invalidate();
	
	public abstract boolean isUiFocusable();
	
	public abstract void setTitle(int title);
	
	public abstract void setTitle(CharSequence title);
	
	public abstract void setSubtitle(int subtitle);
	
	public abstract void setSubtitle(CharSequence subtitle);
	
	public abstract void setCustomView(View view);
	
	/**
	 * The tag is an arbitrary caller object that the mode only stores.
	 */
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public Object getTag() {
		return tag;
	}
	
	/**
	 * Subclasses may override this to apply the flag to their view, and they should still call
	 * super so isTitleOptional stays correct.
	 */
	public void setTitleOptional(boolean titleOptional) {
		this.titleOptional = titleOptional;
	}
	
	public boolean isTitleOptional() {
		return titleOptional;
	}
	
	public Object tag;
	
	public boolean titleOptional;
	
	/**
	 * Each handler receives the mode itself, so one callback can serve several modes.
	 */
	public interface Callback {
		boolean onCreateActionMode(ActionMode mode, Menu menu);
		boolean onPrepareActionMode(ActionMode mode, Menu menu);
		boolean onActionItemClicked(ActionMode mode, MenuItem item);
		void onDestroyActionMode(ActionMode mode);
	}
}
