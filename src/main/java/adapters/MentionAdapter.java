/*
 * Shows a filterable list of nicknames to pick from for a mention. applyFilter rebuilds
 * filteredMentions from allMentions and keeps each match's index in the full list. On click, bound
 * holders pass that index, not the display position, to the listener. setMentions and setFilter
 * both rerun the filter with a change notice and report the match count, while the constructor
 * filters without notifying.
 */
package adapters;

import app.chat.room.ChatItem;
import app.chat.room.DisplayNick;
import app.db.ViewUtils;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import app.chat.colour.NickColour;

import text.ColorParser;
import text.MentionSpan;

import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.twogo.godroid.GoApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MentionAdapter extends RecyclerView.Adapter<MentionAdapter.MentionViewHolder> {
    
    private OnMentionListener listener;
    private List<DisplayNick> allMentions;
    private List<FilterEntry> filteredMentions;
    private NickColour mentionStyle;
    /**
     * Lower-cased filter text, or null when empty, so matching ignores case.
     */
    private String filter;
    
    public MentionAdapter(final List<DisplayNick> mentions, final NickColour mentionStyle) {
        allMentions = mentions;
        this.mentionStyle = mentionStyle;
        applyFilter(false);
    }
    
    private void applyFilter(final boolean issueNotification) {
        // Counts every entry of allMentions, matched or not, so each FilterEntry keeps its
        // position in the full list.
        int i = 0;
        if (ViewUtils.hasLength(filter)) {
            if (filteredMentions == null) {
                filteredMentions = new ArrayList<>();
            }
            else {
                filteredMentions.clear();
            }
            for (DisplayNick dn : allMentions) {
                // Substring match on the lower-cased display text: with nicks Ann, Bob, Carl and
                // filter "a", Ann gets index 0 and Carl index 2.
                if (dn.toString().toLowerCase().contains(filter)) {
                    filteredMentions.add(new FilterEntry(dn, i));
                }
                i++;
            }
        }
        else {
            if (filteredMentions == null) {
                filteredMentions = new ArrayList<>();
            }
            else {
                filteredMentions.clear();
            }
            // Without a filter every nick is shown, and its index equals its display position.
            for (DisplayNick dn : allMentions) {
                filteredMentions.add(new FilterEntry(dn, i));
                i++;
            }
        }
        // Notifies only after filteredMentions is fully rebuilt, so the count given to the
        // listener matches getItemCount.
        if (issueNotification) {
            notifyDataSetChanged();
            if(listener != null) listener.numItemsFiltered(filteredMentions.size());
        }
        
    }
    
    public void setListener(final OnMentionListener listener) {
        this.listener = listener;
    }
    
    public void setMentions(final List<DisplayNick> mentions, final NickColour mentionStyle) {
        allMentions = mentions;
        this.mentionStyle = mentionStyle;
        // Sorts the caller's list in place, case-insensitively by display text, before filtering;
        // the list given to the constructor is not sorted.
        Collections.sort(mentions, new Comparator<DisplayNick>() {
            @Override
            public int compare(final DisplayNick dn1, final DisplayNick dn2) {
                return dn1.toString().compareToIgnoreCase(dn2.toString());
            }
        });
        applyFilter(true);
    }
    
    public void setFilter(final String filt) {
        if (ViewUtils.hasLength(filt)) {
            filter = filt.toLowerCase();
        }
        else {
            filter = null;
        }
        applyFilter(true);
    }

    @Override
    public MentionViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.mention_entry_view, parent, false);
        return new MentionViewHolder(view);
    }

    public void bindMention(final MentionViewHolder vh, final int displayPosition) {
        final FilterEntry entry = filteredMentions.get(displayPosition);
        // Stores the full-list index for the click handler; in the example above, display position
        // 1 clicks as position 2.
        vh.position = entry.index;
        // The listener is copied into each holder at bind time, so a listener set later only
        // reaches holders bound after that.
        vh.listener = listener;
        final String name = ViewUtils.convertText(entry.entry.toString(), false);
        final SpannableStringBuilder s = new SpannableStringBuilder(name);
        // If the span cannot be built, the name is still shown as plain text.
        try {
            s.setSpan(new MentionSpan(GoApp.getInstance(), name, vh.nameView.getTextSize(), ChatItem.BLACK_COLOR, mentionStyle.linkColor), 0, s.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (ColorParser.SpanFailure ignored) {}
        vh.nameView.setText(s);
    }

    @Override
    public int getItemCount() {
        // Counts matches, not all nicknames.
        return filteredMentions.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MentionViewHolder vh, int position) {
        bindMention(vh, position);
    }

    public interface OnMentionListener {
        public void onMentionClicked(View v, int position);
        public void numItemsFiltered(int count);
    }

    public static class MentionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        
        /**
         * Index into the full mention list, not the adapter position.
         */
        int position;
        final TextView nameView;
        OnMentionListener listener;
        
        public MentionViewHolder(final View view) {
            super(view);
            nameView = (TextView)view.findViewById(ViewIds.mention_view);
            nameView.setOnClickListener(this);
        }
        
        @Override
        public void onClick(final View v) {
            if (listener == null) return;
            listener.onMentionClicked(v, position);
        }
    }

    public static class FilterEntry {
        
        DisplayNick entry;
        int index;
        
        public FilterEntry(final DisplayNick entry, final int index) {
            this.entry = entry;
            this.index = index;
        }
    }
}
