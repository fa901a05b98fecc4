/*
 * Shows the user's contacts as an expandable list of groups, fed by a loader that ContactManager
 * starts in onResume and stops in onPause. ContactsLoader is built in onCreateLoader, and its
 * result is applied to the adapter in onLoaderFinished. Tapping a contact opens a chat or the
 * friend requests screen. A long press opens a context menu whose entries depend on whether a
 * contact row or a group header was pressed. The scroll position survives recreation through
 * savedPos and savedOffset, and collapsed-group state is loaded in onStart and saved in onStop.
 */
package fragments;

import app.loader.BaseLoader;
import loaders.ContactsLoader;
import androidx.loader.content.Loader;

import app.contacts.ContactGroup;
import app.contacts.ContactItem;
import app.contacts.ContactManager;

import app.resources.AttrIds;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import adapters.ExpandableGroupAdapter;

import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.command.ServerRequests;

import app.db.ViewUtils;
import app.db.ThemeUtils;
import app.db.ThreadUtils;

import im.twogo.godroid.activities.BasicInputDialogActivity;
import im.twogo.godroid.activities.ContactProfileActivity;
import im.twogo.godroid.activities.PrivateChatActivity;
import im.twogo.godroid.activities.ReportAbuseActivity;
import im.twogo.godroid.friends.invitations.FriendRequestsActivity;

public class ContactsFragment extends GoFragment implements BaseLoader.LoaderCallbacks<ExpandableGroupAdapter.GroupData>, ExpandableListView.OnChildClickListener {
    private static final String LOG_TAG = "ContactsFragment";

    /**
     * Bundle keys for the list position and its pixel offset. They are written in
     * onSaveInstanceState and read back in both onCreate and onActivityCreated.
     */
    private static final String SAVED_POS = "contacts_saved_pos";
    private static final String SAVED_OFFSET = "contacts_saved_offset";

    private ExpandableListView elv;

    private RelativeLayout placeHolderLayout;
    private TextView placeHolderTextView;

    /**
     * Restored scroll state. Both values stay 0 on a fresh start, so the list opens at its top.
     */
    private int savedPos = 0;
    private int savedOffset = 0;

    /**
     * Created in onActivityCreated, so the click handlers, the menu handlers and onLoaderFinished
     * all rely on that callback having run first.
     */
    private ExpandableGroupAdapter adapter;

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    /**
     * Opens the text input dialog for a new group name, starting from an empty input with sentence
     * capitalisation. The group's current name goes in the extra args bundle under oldGroupName.
     */
    private void renameGroup(ContactGroup group) {
        String contacts_new_group = getString(StringResources.contacts_new_group);
        String contacts_new_group_msg = getString(StringResources.contacts_new_group_message);
        String okay = getString(android.R.string.ok);
        String cancel = getString(android.R.string.cancel);

        Bundle args = new Bundle();
        args.putString("oldGroupName", group.getName());
        BasicInputDialogActivity.startBasicInputDialogActivity(requireActivity(),
                contacts_new_group,
                contacts_new_group_msg,
                okay,
                cancel,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                20,
                "",
                118,
                args);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads the same keys that onCreate reads, because the values are applied just below, once
        // the adapter is in place.
        if(savedInstanceState != null) {
            savedPos = savedInstanceState.getInt(SAVED_POS);
            savedOffset = savedInstanceState.getInt(SAVED_OFFSET);
        }

        adapter = new ExpandableGroupAdapter(requireActivity());
        elv.setAdapter(adapter);
        // Puts item savedPos savedOffset pixels from the list top. For example, 12 and -30 place
        // item 12 thirty pixels above the top edge, which is where it was when saved.
        elv.setSelectionFromTop(savedPos, savedOffset);
    }

    /**
     * Opens a private chat or the friend request for the clicked contact.
     *
     * @return always false
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // A null child does nothing. A contact type other than the three listed cases also opens
        // nothing, since the switch has no default branch.
        ContactItem contact = (ContactItem) adapter.getChild(groupPosition, childPosition);

        if(contact != null) {
            switch(contact.getContactType()) {
                case FULL:
                case ROBOT:
                    // FULL and ROBOT contacts both open a private chat, keyed by the JID string,
                    // with the name from getNonEmptyName and the contact's image id.
                    PrivateChatActivity.startActivity(requireActivity(), contact.getJid().toString(), contact.getNonEmptyName(), contact.getImageId());
                    break;
                case INVITE:
                    FriendRequestsActivity.startWith(requireActivity(), contact.getJid());
                    break;
            }
        }

        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from other context menus carry a different menu info type. Returning false leaves
        // them for other handlers.
        if(!(item.getMenuInfo() instanceof ExpandableListView.ExpandableListContextMenuInfo)) {
            return false;
        }

        ExpandableListView.ExpandableListContextMenuInfo conMenuinfo = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

        // The packed position encodes the row type, group and child together. childpos only has
        // meaning when the type is child.
        int type = ExpandableListView.getPackedPositionType(conMenuinfo.packedPosition);
        int childpos = ExpandableListView.getPackedPositionChild(conMenuinfo.packedPosition);
        int groupPos = ExpandableListView.getPackedPositionGroup(conMenuinfo.packedPosition);

        if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            ContactItem contact = (ContactItem) adapter.getChild(groupPos, childpos);

            if(contact == null) {
                return super.onContextItemSelected(item);
            }

            int id = item.getItemId();
            if(id == ViewIds.menu_contacts_view_profile) {
                ContactProfileActivity.showContactProfile(requireActivity(), contact.getJid());
                return true;
            }

            if(id == ViewIds.menu_contacts_remove) {
                ViewUtils.showRemoveContactDialog(requireActivity(), contact.getJid());
                return true;
            }

            if(id == ViewIds.menu_contacts_move) {
                ViewUtils.showMoveContactDialog(requireActivity(), contact.getJid(), 117);
                return true;
            }

            if(id == ViewIds.menu_contacts_report) {
                ReportAbuseActivity.startActivity(requireActivity(), contact.getJid());
                return true;
            }

            if(id == ViewIds.menu_contacts_add_again) {
                // Re-sends an add request for the contact into its current group name, with the
                // last two arguments passed as null.
                ServerRequests.sendRoomAdd(contact.getJid(), contact.getGroupName(), null, null);
                return true;
            }
        } else {
            // Any packed type other than child, including a group header, is handled as a group
            // press.
            ContactGroup group = (ContactGroup) adapter.getGroup(groupPos);

            if(group == null) {
                return super.onContextItemSelected(item);
            }

            int id = item.getItemId();

            if(id == ViewIds.menu_contacts_rename_group) {
                renameGroup(group);
                return true;
            }

            if(id == ViewIds.menu_contacts_remove_group) {
                // The local move of the group's contacts into the default group runs first, then
                // the server request, both off the main thread. The handler returns true without
                // waiting for either step.
                ThreadUtils.runOffMainThread(() -> {
                    ContactManager.getInstance().moveGroupToDefault(group.getName());
                    ServerRequests.sendRenameDefault(group.getName());
                });
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if(savedInstanceState != null) {
            savedPos = savedInstanceState.getInt(SAVED_POS);
            savedOffset = savedInstanceState.getInt(SAVED_OFFSET);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only long presses inside the expandable list carry this menu info. Other views get no
        // items from this method.
        if(!(menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo)) {
            return;
        }

        MenuInflater inflater = requireActivity().getMenuInflater();
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);

        if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            ContactItem contact = (ContactItem) adapter.getChild(groupPos, childPos);
            // The view type is used as an index into ContactType.values(), so view types must
            // follow the enum's ordinal order. Only FULL contacts get the contact menu, which
            // means robots and invites show none.
            if(contact != null && ContactItem.ContactType.values()[contact.getViewType()] == ContactItem.ContactType.FULL) {
                inflater.inflate(MenuIds.contact_entry_menu, menu);
            }
        } else {
            ContactGroup group = (ContactGroup) adapter.getGroup(groupPos);

            if(group != null) {
                // The default and pending groups get no menu, so they cannot be renamed or removed
                // from here.
                if(!group.getName().equals(ContactManager.defaultGroupName) && !group.getName().equals(ContactManager.pendingGroupName)) {
                    inflater.inflate(MenuIds.contact_group_menu, menu);
                }
            }

        }
    }

    @NonNull
    @Override
    public Loader<ExpandableGroupAdapter.GroupData> onCreateLoader(int id) {
        // The fragment is passed in as the loader's LoaderCallbacks.
        return new ContactsLoader(id, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // With no container there is nothing to attach to, so no view is built and elv is left
        // unset.
        if(container == null) {
            return null;
        }

        View rootView = inflater.inflate(LayoutIds.contact_list_view, container, false);
        elv = rootView.findViewById(ViewIds.contacts_expandable_list_view);

        // Child taps go to onChildClick. Registering for context menus sends long presses to
        // onCreateContextMenu and then onContextItemSelected.
        elv.setOnChildClickListener(this);

        registerForContextMenu(elv);

        // The placeholder is shown or hidden only through setEmptyScreenPlaceholderVisibility.
        placeHolderLayout = rootView.findViewById(android.R.id.empty);
        placeHolderTextView = rootView.findViewById(ViewIds.contacts_list_empty_text);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Uses the same loader id, -1, that onResume passes to initLoader. The two ids have to
        // match.
        ContactManager.getInstance().destroyLoader(-1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this fragment as the callback for loader -1 each time the fragment resumes.
        ContactManager.getInstance().initLoader(-1, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // getSelectedItemPosition returns a negative value when nothing is selected. In that case
        // the first visible position is saved instead.
        int selPos = elv.getSelectedItemPosition();
        int firstVis = elv.getFirstVisiblePosition();

        savedPos = selPos < 0 ? firstVis : selPos;

        // The top of the first child view is how far the first visible row is scrolled past the
        // list top, usually zero or negative. An empty list stores 0.
        View v = elv.getChildAt(0);
        savedOffset = v == null ? 0 : v.getTop();

        outState.putInt(SAVED_POS, savedPos);
        outState.putInt(SAVED_OFFSET, savedOffset);
    }

    @Override
    public void onStart() {
        super.onStart();

        ContactManager.getInstance().loadCollapsedGroups();
    }

    @Override
    public void onStop() {
        super.onStop();

        ContactManager.getInstance().saveCollapsedGroups();
    }

    /**
     * INVISIBLE is mapped to GONE, so a hidden placeholder takes no space. Any other value,
     * VISIBLE included, shows it.
     */
    public void setEmptyScreenPlaceholderVisibility(int visibility) {
        switch(visibility) {
            case View.GONE:
            case View.INVISIBLE:
                placeHolderLayout.setVisibility(View.GONE);
                break;
            default:
                SpannableStringBuilder ssb = new SpannableStringBuilder(getString(StringResources.contacts_empty));

                // The first '@' in the empty-screen text is drawn as a theme icon. For text "Tap @
                // to add", index is 4 and the span covers characters 4 to 5.
                int index = ssb.toString().indexOf("@");

                int icon = ThemeUtils.resolveAttrData(requireContext(), AttrIds.emptyScreenContactsTextIcon, false);

                ImageSpan is = new ImageSpan(requireActivity(), icon, ImageSpan.ALIGN_BOTTOM);

                ssb.setSpan(is, index, index + 1, 0);

                placeHolderTextView.setText(ssb);

                placeHolderLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onLoaderFinished(int id, final ExpandableGroupAdapter.GroupData object, int msg) {
        withStarted(() -> {
            adapter.setData(object);

            // An empty groups list shows the placeholder, and any group at all hides it.
            if(object.groups.size() == 0) {
                setEmptyScreenPlaceholderVisibility(View.VISIBLE);
            } else {
                setEmptyScreenPlaceholderVisibility(View.GONE);
            }

            // Group indices here match the adapter's group positions after setData. expandGroup is
            // called for each group whose isExpanded() returns false.
            for(int i = 0; i < object.groups.size(); i++) {
                if(!object.groups.get(i).isExpanded()) {
                    elv.expandGroup(i);
                }
            }
        });
    }
}
