/*
 * Shows one news item: its title as the header, its subtitle as the time, and its description
 * parsed by ColorParser and formatted by ViewUtils. newInstance stores the three strings as
 * arguments. onCreateView reads them back from saved state, or else from the arguments, and
 * onViewCreated puts them into the views. updateView(NewsItem) replaces the held strings and
 * redraws, and onSaveInstanceState saves whatever is current, so a replaced item survives
 * recreation.
 */
package fragments;

import app.resources.AttrIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.news.NewsItem;

import app.db.ViewUtils;
import app.db.ThemeUtils;

import text.ColorParser;

public class NewsViewerFragment extends Fragment
{
	private static final String EXTRA_TITLE = "extra_title";
	private static final String EXTRA_MESSAGE = "extra_message";
	private static final String EXTRA_TIME = "extra_time";

	private ImageView iconView;
	private TextView headerView;
	private TextView timeView;
	private TextView textView;
	private String timeString;
	private String title;
	private String messageBody;

	public static NewsViewerFragment newInstance(NewsItem newsItem)
	{
		NewsViewerFragment i = new NewsViewerFragment();

		Bundle b = new Bundle();
		b.putString(EXTRA_TITLE, newsItem.getTitle());
		b.putString(EXTRA_MESSAGE, newsItem.getDescription());
		b.putString(EXTRA_TIME, newsItem.getSubtitle());
		i.setArguments(b);

		return i;
	}

	// ======================== Fragment Methods ==========================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(LayoutIds.fragment_news_viewer, container, false);

		iconView = v.findViewById(ViewIds.icon);
		headerView = v.findViewById(ViewIds.header);
		timeView = v.findViewById(ViewIds.timestamp);
		textView = v.findViewById(ViewIds.text);

		// Saved state is used first so that content set later through updateView(NewsItem) wins
		// over the original arguments.
		Bundle b = savedInstanceState;
		if (b == null)
			b = requireArguments();

		timeString = b.getString(EXTRA_TIME);
		title = b.getString(EXTRA_TITLE);
		messageBody = b.getString(EXTRA_MESSAGE);

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString(EXTRA_TITLE, title);
		outState.putString(EXTRA_TIME, timeString);
		outState.putString(EXTRA_MESSAGE, messageBody);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The icon comes from a theme attribute, so it follows the current theme.
		int id = ThemeUtils.resolveAttrData(requireContext(), AttrIds.newsItemIcon, false);
		iconView.setImageResource(id);
		updateView(title, timeString, messageBody);
	}

	// ======================== Instance Methods ==========================

	public void updateView(NewsItem newsItem)
	{
		title = newsItem.getTitle();
		timeString = newsItem.getSubtitle();
		messageBody = newsItem.getDescription();

		updateView(title, timeString, messageBody);
	}

	private void updateView(String title, String timeString, String messageBody)
	{
		headerView.setText(title);
		timeView.setText(timeString);

		// The message is colour-parsed first and then formatted before it is shown.
		CharSequence formatted = ViewUtils.formatText(ColorParser.parse(messageBody));

		textView.setText(formatted);
	}

}
