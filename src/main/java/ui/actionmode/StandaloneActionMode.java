/*
 * Backs an ActionMode with an ActionBarContextView and a MenuBuilder. The title, subtitle and
 * custom view live on the context view. The menu's selection and mode-change events come back
 * through this object and go to the callback. The callback's destroy handler is called once by
 * finish.
 */
package ui.actionmode;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class StandaloneActionMode
	extends ActionMode
	implements MenuBuilder.Callback {
	
	public Context context;
	public ActionBarContextView contextView;
	public ActionMode.Callback callback;
	/**
	 * Once set, further finish calls do nothing.
	 */
	public boolean finished;
	public boolean titleOptional2;

	public MenuBuilder menu;
	public WeakReference<View> customViewRef;
	
	public StandaloneActionMode (
		Context context,
		ActionBarContextView contextView,
		ActionMode.Callback callback,
		boolean isFocusable
	) {
		this.context = context;
		this.contextView = contextView;
		this.callback = callback;
		
		// 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM, so new items go on the bar when space allows.
		menu = new MenuBuilder(contextView.getContext())
			.setDefaultShowAsAction(1);
		// Routes menu events to onMenuItemSelected and onMenuModeChange.
		menu.setCallback(this);
		
		// Returned by isUiFocusable, not by isTitleOptional.
		titleOptional2 = isFocusable;
	}
	
	@Override
	public void finish() {
		if (finished)
			return;
		finished = true;
		callback.onDestroyActionMode(this);
	}

	@Override
	public Menu getMenu() {
		return menu;
	}

	@Override
	public MenuInflater getMenuInflater() {
		// A new inflater is built on each call.
		return new androidx.appcompat.view.SupportMenuInflater(contextView.getContext());
	}

	@Override
	public CharSequence getTitle() {
		return contextView.getTitle();
	}

	@Override
	public CharSequence getSubtitle() {
		return contextView.getSubtitle();
	}

	@Override
	public View getCustomView() {
		// Returns null when no view is set or the weakly held view has been collected.
		return customViewRef != null ? customViewRef.get() : null;
	}

	@Override
	public void invalidate() {
		callback.onPrepareActionMode(this, menu);
	}

	@Override
	public boolean isUiFocusable() {
		return titleOptional2;
	}

	@Override
	public void setTitle(int resId) {
		// Resolves the string resource and then sets it through the CharSequence overload.
		setTitle(context.getString(resId));
	}

	@Override
	public void setTitle(CharSequence title) {
		contextView.setTitle(title);
	}

	@Override
	public void setSubtitle(int resId) {
		setSubtitle(context.getString(resId));
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
		contextView.setSubtitle(subtitle);
	}

	@Override
	public void setCustomView(View view) {
		contextView.setCustomView(view);
		// Held weakly so the mode does not keep a detached view alive.
		customViewRef = view != null ? new WeakReference<>(view) : null;
	}
	
	@Override
	public void setTitleOptional(boolean titleOptional) {
		super.setTitleOptional(titleOptional);
		contextView.setTitleOptional(titleOptional);
	}

	@Override
	public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
		return callback.onActionItemClicked(this, item);
	}

	@Override
	public void onMenuModeChange(MenuBuilder menu) {
		// Re-prepares the menu through the callback before opening the overflow.
		invalidate();
		contextView.showOverflowMenu();
	}
}
