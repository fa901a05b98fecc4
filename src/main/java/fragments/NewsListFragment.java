/*
 * Shows a news list and forwards every item click to the host activity, which must implement
 * AdapterView.OnItemClickListener, or attaching fails with a ClassCastException.
 */
package fragments;

import app.resources.LayoutIds;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

public class NewsListFragment extends ListFragment
{
	private AdapterView.OnItemClickListener listListener;

	// ==================== Fragment ==========================

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			listListener = (AdapterView.OnItemClickListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity + " must implement ListListener!");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this fragment instance across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(LayoutIds.fragment_news_list, container, false);
	}

	// ================= List Listener ============================

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Passes the click straight through with the original list, view, position and id.
		listListener.onItemClick(l, v, position, id);
	}

}
