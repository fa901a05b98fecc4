/*
 * A RecyclerView adapter over contact-list entries that keeps two lists under DATA_LOCK: allItems,
 * the full grouped list, and filteredItems, the rows that are shown. setData groups incoming
 * entries into room sections keyed by breadcrumb, then friends, then friend requests, and adds
 * labelled headers only when more than one group is present. SearchFilter rebuilds filteredItems
 * from allItems. Android's Filter runs performFiltering on a worker thread and publishResults on
 * the UI thread, which then notifies the view and reports the row count to onResultsAvailable.
 * Each row's entry type picks its holder: 0, 1 and 2 use the contact layout, 3 a room, 4 a sticky
 * header, and any other type the category layout. Subclasses supply click handling, the results
 * callback and the context-menu inflater.
 */
package adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.contacts.ContactItem;

import app.image.ImageCacheManager;

import im.twogo.godroid.GoApp;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.ViewIds;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.list.ContactListEntry;

import app.chat.room.AbstractBrowserItem;
import app.chat.room.RoomListingManager;
import app.chat.room.RoomSummaryItem;

import app.db.ViewUtils;

import views.EmoticonUpdatingTextView;
import views.HeaderItemDecoration;
import views.ImageLoaderView;
import views.TinyImageCirclesView;

public abstract class SearchableListAdapter extends RecyclerView.Adapter implements Filterable, HeaderItemDecoration.StickyHeaderInterface {
    /**
     * Synthetic type 4 row that carries only a label and no tags; isHeader treats it as a sticky
     * header.
     */
    public static final class HeaderItem implements ContactListEntry {
        private final CharSequence label;

        public HeaderItem(CharSequence label) {
            super();
            this.label = label;
        }

        @Override
        public String getSearchText() {
            return this.label.toString();
        }

        @Override
        public int getEntryType() {
            return 4;
        }

        @Override
        public List<String> getSearchTags() {
            return new LinkedList();
        }

        @Override
        public boolean isPrefixMatch() {
            // Prefix matching means a header label only matches terms it starts with, but the
            // filter drops type 4 matches anyway.
            return true;
        }

        @Override
        public CharSequence getTitle() {
            return this.label;
        }
    }

    /**
     * Non-static so it can reach the enclosing adapter; each subclass either registers itself as
     * the context-menu listener or clears it.
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Bound in onBindViewHolder only for clickable rows, that is, types other than 4 and 5.
         */
        public void handleClick(View view, ContactListEntry item) {
            SearchableListAdapter.this.onItemClicked(view, item);
        }
    }

    /**
     * Fallback holder for every type not in 0–4, including type 5 section rows.
     */
    public final class CategoryViewHolder extends BaseViewHolder {
        final TextView nameView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(ViewIds.node_name);
            itemView.setOnCreateContextMenuListener(((View.OnCreateContextMenuListener) null));
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }
    }

    /**
     * Used for types 0, 1 and 2. A long press first records the row position through
     * onItemLongClick, then opens this holder's context menu.
     */
    public final class ContactViewHolder extends BaseViewHolder {
        final ImageLoaderView imageView;
        final TextView nameView;
        final ImageView notificationView;
        final EmoticonUpdatingTextView statusView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageLoaderView) itemView.findViewById(ViewIds.contact_profile_image);
            this.nameView = (TextView) itemView.findViewById(ViewIds.contact_entry_name);
            this.statusView = (EmoticonUpdatingTextView) itemView.findViewById(ViewIds.contact_entry_status);
            this.notificationView = (ImageView) itemView.findViewById(ViewIds.notification);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Subclasses read getContextMenuPosition to learn which row this menu was opened for.
            SearchableListAdapter.this.getMenuInflater().inflate(MenuIds.contact_entry_menu, menu);
        }
    }

    /**
     * Holder for type 3 room rows. It registers itself for context menus but adds no items to
     * them.
     */
    public final class GroupViewHolder extends BaseViewHolder {
        final TinyImageCirclesView circlesView;
        final ImageLoaderView imageView;
        final ImageLoaderView leftImageView;
        final TextView membersView;
        final TextView titleView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageLoaderView) itemView.findViewById(ViewIds.image_view);
            this.leftImageView = (ImageLoaderView) itemView.findViewById(ViewIds.image_view_left);
            this.titleView = (TextView) itemView.findViewById(ViewIds.title_view);
            this.membersView = (TextView) itemView.findViewById(ViewIds.num_members_view);
            this.circlesView = (TinyImageCirclesView) itemView.findViewById(ViewIds.tiny_circles_view);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }
    }

    /**
     * Type 4 holder; it clears its click and menu listeners here, and onBindViewHolder clears them
     * again on every bind.
     */
    public final class HeaderViewHolder extends BaseViewHolder {
        final TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(ViewIds.title_view);
            itemView.setOnClickListener(null);
            itemView.setOnCreateContextMenuListener(null);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }
    }

    /**
     * performFiltering reads allItems and publishResults writes filteredItems, both under the
     * adapter's DATA_LOCK.
     */
    public class SearchFilter extends Filter {
        /**
         * The owner argument is not stored; construction delegates to the private no-argument
         * constructor.
         */
        public SearchFilter(FilterOwner filterOwner) {
            this();
        }

        private SearchFilter() {
        }

        @Override
        @SuppressLint(value = {"DefaultLocale"})
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults results;
            String term;
            ArrayList matches;
            ArrayList partialFriendsList;
            ArrayList partialRequestsList;
            Map<CharSequence, List<AbstractBrowserItem>> partialRoomLists;
            // setData may rebuild allItems on another thread, so the whole scan holds the lock.
            synchronized (SearchableListAdapter.getDataLock(SearchableListAdapter.this)) {
                results = new FilterResults();
                // For a null or empty constraint, results.values is the allItems list itself;
                // publishResults then copies its contents into filteredItems.
                if (constraint == null || constraint.length() <= 0) {

                    results.count = SearchableListAdapter.getAllItems(SearchableListAdapter.this).size();
                    results.values = SearchableListAdapter.getAllItems(SearchableListAdapter.this);
                } else {
                    // The matchers lower-case entry text with Locale.US as well, so matching
                    // ignores case. For example, "Ann" becomes "ann" and matches "Annie".
                    term = constraint.toString().toLowerCase(Locale.US);
                    matches = new ArrayList();
                    partialFriendsList = new ArrayList();
                    partialRequestsList = new ArrayList();
                    partialRoomLists = new HashMap<>();

                    for (ContactListEntry entry : SearchableListAdapter.getAllItems(SearchableListAdapter.this)) {
                        // An entry matches if either its search text or any one of its tags
                        // matches. Each entry's isPrefixMatch chooses between prefix and substring
                        // matching.
                        if (SearchableListAdapter.matchesTitle(entry, term) || SearchableListAdapter.matchesTerms(entry, term)) {
                            // Grouping follows setData: 0 and 2 are friends, 1 is requests, 3 is
                            // rooms. Header and section rows taken from allItems (types 4 and 5)
                            // fit no group and are dropped, so fresh headers are built to fit the
                            // matches.
                            if (entry.getEntryType() == 0 || entry.getEntryType() == 2) {
                                partialFriendsList.add(entry);
                            } else if (entry.getEntryType() == 1) {
                                partialRequestsList.add(entry);
                            } else if (entry.getEntryType() == 3) {
                                List<AbstractBrowserItem> roomsList;
                                // Type 3 entries must be RoomSummaryItem instances, or this cast
                                // throws ClassCastException.
                                AbstractBrowserItem room = (RoomSummaryItem) entry;
                                // Rooms whose breadcrumb keys are equal under equals and hashCode
                                // end up in one shared section list.
                                CharSequence roomPathNode = RoomListingManager.buildBreadcrumb(room.getNode(), SearchableListAdapter.getArrowSpan(SearchableListAdapter.this));
                                roomsList = partialRoomLists.get(roomPathNode);
                                if (roomsList == null) {
                                    roomsList = new LinkedList<>();
                                    partialRoomLists.put(roomPathNode, roomsList);
                                }
                                roomsList.add(room);
                            }
                        }
                    }
                    // Room sections come first, each section row followed by its rooms. Section
                    // order follows HashMap iteration, which is not the input order.
                    for (CharSequence string : partialRoomLists.keySet()) {
                        ResultSectionItem result = new ResultSectionItem(string);
                        matches.add(result);
                        matches.addAll(partialRoomLists.get(string));
                    }
                    // A header appears only when its group is non-empty and at least one other
                    // group exists. For example, 2 friends alone give no header; 2 friends and 1
                    // request give "Friends", A, B, "Friend Requests", R.
                    if (partialFriendsList.size() > 0 && (partialRoomLists.size() > 0 || partialRequestsList.size() > 0)) {
                        matches.add(new HeaderItem("Friends"));
                    }
                    matches.addAll(partialFriendsList);
                    if (partialRequestsList.size() > 0 && (partialRoomLists.size() > 0 || partialFriendsList.size() > 0)) {
                        matches.add(new HeaderItem("Friend Requests"));
                    }
                    matches.addAll(partialRequestsList);
                    results.count = matches.size();
                    results.values = matches;
                }
            }
        return  results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            int size;
            synchronized (SearchableListAdapter.getDataLock(SearchableListAdapter.this)) {
                SearchableListAdapter.getFilteredItems(SearchableListAdapter.this).clear();
                SearchableListAdapter.getFilteredItems(SearchableListAdapter.this).addAll((List) results.values);
                size = SearchableListAdapter.getFilteredItems(SearchableListAdapter.this).size();
                // An empty constraint stores null, so onBindViewHolder passes no term for contact
                // rows.
                if (ViewUtils.hasLength(constraint)) {
                    SearchableListAdapter.setCurrentSearchTerm(SearchableListAdapter.this, constraint.toString());
                } else {
                    SearchableListAdapter.setCurrentSearchTerm(SearchableListAdapter.this, null);
                }
            }
            SearchableListAdapter.this.notifyDataSetChanged();
            // size was read inside the lock, so it matches the list that was just published.
            SearchableListAdapter.this.onResultsAvailable(size);
        }
    }

    /**
     * Synthetic type 5 row labelled with a room breadcrumb. It uses substring matching and is
     * drawn by CategoryViewHolder. isHeader tests only type 4, so it never becomes a sticky
     * header, and it is not clickable.
     */
    public static final class ResultSectionItem implements ContactListEntry {
        private final CharSequence label;

        public ResultSectionItem(CharSequence label) {
            super();
            this.label = label;
        }

        @Override
        public String getSearchText() {
            return this.label.toString();
        }

        @Override
        public int getEntryType() {
            return 5;
        }

        @Override
        public List<String> getSearchTags() {
            return new LinkedList();
        }

        @Override
        public boolean isPrefixMatch() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return this.label;
        }
    }

    /**
     * Set by onItemLongClick before a context menu opens; read back through
     * getContextMenuPosition.
     */
    private int contextMenuPosition;
    /**
     * Last non-empty constraint published by the filter, or null.
     */
    private String currentSearchTerm;
    /**
     * Guards allItems and filteredItems between the filter's worker thread and setData or
     * publishResults.
     */
    private final Object DATA_LOCK = new Object();
    /**
     * Full grouped list built by setData; it is the filter's only source.
     */
    private final ArrayList<ContactListEntry> allItems = new ArrayList();
    /**
     * Rows shown by the RecyclerView; every position-based method indexes into this list.
     */
    private final ArrayList<ContactListEntry> filteredItems = new ArrayList();
    /**
     * setData(null) sets this to null, and getFilter creates a new one on its next call.
     */
    private SearchFilter searchFilter = new SearchFilter(null);
    /**
     * Image span handed to RoomListingManager.buildBreadcrumb when room section keys are built.
     */
    private final ImageSpan arrowSpan;

    public SearchableListAdapter() {
        super();
        Drawable arrowDrawable = androidx.core.content.ContextCompat.getDrawable(GoApp.getInstance(), DrawableIds.group_arrow_expand_dark);
        // Throws NullPointerException in the constructor if the drawable cannot be loaded.
        Objects.requireNonNull(arrowDrawable);
        // Scales the arrow to 1/1.2 of its intrinsic size; for example, a 24×24 drawable gets
        // bounds 20×20. The 0 passed to ImageSpan is bottom alignment.
        arrowDrawable.setBounds(0, 0, (int) (((double) arrowDrawable.getIntrinsicWidth()) / 1.2), (int) (((double) arrowDrawable.getIntrinsicHeight()) / 1.2));
        this.arrowSpan = new ImageSpan(arrowDrawable, 0);
        this.getFilter();
    }

    /**
     * Public static accessors that take the adapter explicitly; SearchFilter reaches the adapter's
     * private state through them.
     */
    public static Object getDataLock(SearchableListAdapter searchableListAdapter) {
        return searchableListAdapter.DATA_LOCK;
    }

    public static ArrayList<ContactListEntry> getAllItems(SearchableListAdapter searchableListAdapter) {
        return searchableListAdapter.allItems;
    }

    public static ImageSpan getArrowSpan(SearchableListAdapter searchableListAdapter) {
        return searchableListAdapter.arrowSpan;
    }

    public static ArrayList<ContactListEntry> getFilteredItems(SearchableListAdapter searchableListAdapter) {
        return searchableListAdapter.filteredItems;
    }

    public static void setCurrentSearchTerm(SearchableListAdapter searchableListAdapter, String string) {
        searchableListAdapter.currentSearchTerm = string;
    }

    /**
     * Compares the term against tags, while matchesTitle compares it against the search text; the
     * filter accepts an entry if either returns true.
     */
    public static boolean matchesTerms(ContactListEntry entry, String term) {
        return SearchableListAdapter.matchesAnyTag(entry, term);
    }

    public static boolean matchesTitle(ContactListEntry entry, String term) {
        return SearchableListAdapter.matchesDescription(entry, term);
    }

    /**
     * Returns true at the first matching tag, and false for an empty tag list. For example, tag
     * "london" with term "don" matches by substring but not by prefix. The term must already be
     * lower-cased.
     */
    private static boolean matchesAnyTag(ContactListEntry entry, String term) {
        List<String> entryTags = entry.getSearchTags();
        for (String tag : entryTags) {
            if (entry.isPrefixMatch()) {
                if (tag.toLowerCase(Locale.US).startsWith(term)) {
                    return true;
                }
            } else {
                if (tag.toLowerCase(Locale.US).contains(term)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null search text never matches. An empty term would match every entry, but the filter
     * never passes one.
     */
    private static boolean matchesDescription(ContactListEntry entry, String term) {
        boolean result = true;
        if (entry.getSearchText() == null) {
            result = false;
        } else {
            String matchText = entry.getSearchText().toLowerCase(Locale.US);
            if (entry.isPrefixMatch()) {
                result = matchText.startsWith(term);
            } else {
                result = matchText.contains(term);
            }
        }
        return result;
    }

    /**
     * Returning false leaves the long press unconsumed, so the view goes on to show the holder's
     * context menu.
     */
    private boolean onItemLongClick(int pos, View v) {
        this.setContextMenuPosition(pos);
        return false;
    }

    public abstract void onItemClicked(View view, ContactListEntry item);

    public abstract void onResultsAvailable(int count);

    @Override
    public void bindHeaderData(View header, int headerPosition) {
        // headerPosition must be a valid index into filteredItems, normally one returned by
        // getHeaderPositionForItem.
        ContactListEntry item = this.filteredItems.get(headerPosition);
        ((TextView) header.findViewById(ViewIds.title_view)).setText(item.getTitle());
    }

    public int getContextMenuPosition() {
        return this.contextMenuPosition;
    }

    @Override
    public Filter getFilter() {
        if (this.searchFilter == null) {
            this.searchFilter = new SearchFilter(null);
        }
        return this.searchFilter;
    }

    @Override
    public int getHeaderLayout(int itemPosition) {
        return LayoutIds.search_header_view;
    }

    /**
     * Walks back from itemPosition to the nearest type 4 row. For example, in [section, room,
     * Friends, A, B], item 4 checks 4, 3 and 2 and returns 2. Item 1 returns -1, because a type 5
     * section is not a header. A position out of range also returns -1.
     */
    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        int headerPosition = itemPosition;
        while (headerPosition >= 0 && headerPosition < this.getItemCount()) {
            if (this.isHeader(headerPosition)) {
                return headerPosition;
            }
            --headerPosition;
        }
        return -1;
    }

    public abstract MenuInflater getMenuInflater();

    public ContactListEntry getItem(int position) {
        return this.filteredItems.get(position);
    }

    @Override
    public int getItemCount() {
        return this.filteredItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the entry type, which ties each row to a holder class in
        // onCreateViewHolder.
        return this.filteredItems.get(position).getEntryType();
    }

    @Override
    public boolean isHeader(int itemPosition) {
        return this.filteredItems.get(itemPosition).getEntryType() == 4 ? true : false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so the cast to BaseViewHolder holds.
        this.onBindViewHolder(((BaseViewHolder) holder), position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        this.onViewRecycled(((BaseViewHolder) holder));
    }

    public void setContextMenuPosition(int position) {
        this.contextMenuPosition = position;
    }

    /**
     * Rebuilds allItems as room sections, then friends, then requests. For non-null input,
     * filteredItems is not touched, so the display changes only after the filter runs again. Input
     * rows of type 4, 5 or unknown types are dropped. Null input clears allItems and filteredItems,
     * drops the filter and reports 0 results.
     */
    public void setData(ArrayList<ContactListEntry> items) {
        boolean publishResults;
        // Stays 0; it is reported only when null input clears the lists.
        int currentResultCount = 0;
        synchronized (this.DATA_LOCK) {
            if (items != null) {
                this.allItems.clear();
                ArrayList<ContactListEntry> friendsList = new ArrayList();
                ArrayList<ContactListEntry> requestsList = new ArrayList();
                Map<CharSequence, List<RoomSummaryItem>> roomsMap = new HashMap<>();
                for (ContactListEntry item : items) {
                    // Types 0 and 2 both go to friends; 4, 5 and unknown types fall through every
                    // branch and are skipped.
                    if (item.getEntryType() == 0 || item.getEntryType() == 2) {
                        friendsList.add(item);
                        continue;
                    } else if (item.getEntryType() == 1) {
                        requestsList.add(item);
                        continue;
                    } else if (item.getEntryType() == 3) {
                        // Type 3 entries must be RoomSummaryItem instances, or this cast throws
                        // ClassCastException.
                        RoomSummaryItem roomSummary = (RoomSummaryItem) item;
                        CharSequence pathBreadcrumb = RoomListingManager.buildBreadcrumb(roomSummary.getNode(), this.arrowSpan);
                        List<RoomSummaryItem> roomsList = roomsMap.get(pathBreadcrumb);
                        if (roomsList == null) {
                            roomsList = new LinkedList();
                            roomsMap.put(pathBreadcrumb, roomsList);
                        }
                        roomsList.add(roomSummary);
                    }
                }
                // Sections come out in HashMap iteration order, followed by the friends and
                // requests groups.
                for (CharSequence string : roomsMap.keySet()) {
                    ResultSectionItem result = new ResultSectionItem(string);
                    this.allItems.add(result);
                    List<RoomSummaryItem> roomsList = roomsMap.get(string);
                    this.allItems.addAll(roomsList);
                }
                // Header rule shared with the filter: a label appears only when its group is
                // non-empty and another group is also present.
                if (friendsList.size() > 0 && (roomsMap.size() > 0 || requestsList.size() > 0)) {
                    this.allItems.add(new HeaderItem("Friends"));
                }
                this.allItems.addAll(friendsList);
                if (requestsList.size() > 0 && (roomsMap.size() > 0 || friendsList.size() > 0)) {
                    this.allItems.add(new HeaderItem("Friend Requests"));
                }
                this.allItems.addAll(requestsList);
                publishResults = false;
            } else {
                this.allItems.clear();
                this.filteredItems.clear();
                publishResults = true;
                // getFilter builds a fresh filter after this.
                this.searchFilter = null;
            }
        }
        if (publishResults) {
            this.onResultsAvailable(currentResultCount);
        }
        this.notifyDataSetChanged();
    }

    public void onBindViewHolder(BaseViewHolder holder, int position) {
        final int type = this.getItemViewType(position);
        final ContactListEntry item = this.filteredItems.get(position);
        // Headers and section rows get no click or long-click handling, because recycled views may
        // still hold listeners from other row types.
        if (type == 4 || type == 5) {
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setOnClickListener(null);
            holder.itemView.setLongClickable(false);
            holder.itemView.setClickable(false);
        } else {
            // The listeners capture the position and item of this bind, so a click reports the
            // entry that was shown when the row was last bound.
            holder.itemView.setOnLongClickListener(view -> this.onItemLongClick(position, view));
            holder.itemView.setOnClickListener(view -> holder.handleClick(view, item));
            holder.itemView.setLongClickable(true);
            holder.itemView.setClickable(true);
        }
        String term = this.currentSearchTerm;
        // Types 0, 1 and 2 share the contact layout and must be ContactItem instances.
        if (type == 0 || type == 2 || type == 1) {
            ContactItem contact = (ContactItem) item;
            final ContactViewHolder contactHolder = (ContactViewHolder) holder;
            Context context = contactHolder.imageView.getContext();
            ContactItem.ContactViewHolder.applyContent(contactHolder.imageView, contactHolder.nameView, contactHolder.statusView, contactHolder.notificationView, context, contact.getImageId(), contact.getNonEmptyName(), term, contact.getPresence(), contact.getStatusMessage(), contact.getContactType(), contact.getIndicatorLevel(), contact.getStarLevel(), contact.getVip());
        } else if (type == 3) {
            RoomSummaryItem room = (RoomSummaryItem) item;
            GroupViewHolder groupHolder = (GroupViewHolder) holder;
            String roomImageUrl = room.getImageUrl();
            // With a URL, both image views load it; without one, the main image is cleared and the
            // left image gets the default room image.
            if (ViewUtils.hasLength(roomImageUrl)) {
                ImageCacheManager.getInstance().setProfileImage(roomImageUrl, groupHolder.imageView, 5);
                ImageCacheManager.getInstance().setProfileImage(roomImageUrl, groupHolder.leftImageView, 0);
            } else {
                groupHolder.imageView.setImageDrawable(null, true);
                ImageCacheManager.getInstance().setDefaultRoomImage(groupHolder.leftImageView, 0);
            }
            // Resets the circles and the member count, so a recycled holder shows none of its
            // previous room's data.
            groupHolder.circlesView.clearImages();
            groupHolder.titleView.setText(room.getLabel());
            groupHolder.membersView.setText("");
        } else if (type == 4) {
            ((HeaderViewHolder) holder).titleView.setText(item.getTitle());
        } else {
            // Reached by type 5 and any unknown type; onCreateViewHolder builds a
            // CategoryViewHolder for all of these, so the cast holds.
            CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
            categoryHolder.nameView.setText(item.getTitle());
        }
    }


    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout choice must agree with onBindViewHolder's casts: contact holders for 0–2,
        // group for 3, header for 4.
        if (viewType == 0 || viewType == 1 || viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.contact_entry_view, parent, false);
            return new ContactViewHolder(view);
        }
        if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.room_browser_terminating_child_view, parent, false);
            return new GroupViewHolder(view);
        }
        if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.search_header_view, parent, false);
            return new HeaderViewHolder(view);
        }
        // Any other type, including 5, gets the category layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.room_browser_category_header_view, parent, false);
        return new CategoryViewHolder(view);
    }

    public void onViewRecycled(BaseViewHolder holder) {
        // Clears only the long-click listener here; the click listener stays until the next bind
        // replaces or clears it.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }
}
