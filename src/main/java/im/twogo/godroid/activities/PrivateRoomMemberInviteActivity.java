/*
 * Lets the user pick online contacts and invite them to a private room. The list comes from
 * ContactManager's online contacts, wrapped as RoomInviteItem and sorted, and the adapter holds
 * the selection. The list and the filter edit text keep each other in step. A row tap toggles
 * selection and tells the edit text. The edit text reports its invite list and filter text through
 * onGroupInvitesChanged, which trims the selection and refilters. On a fresh start the list stays
 * empty until onPostResume loads it. After recreation, onCreate rebuilds it and restores the
 * selection and filter text saved by onSaveInstanceState.
 */
package im.twogo.godroid.activities;

import app.contacts.ContactItem;
import app.contacts.ContactManager;

import tracking.ActivityTracker;

import app.resources.AttrIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import adapters.ContactListAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.chat.room.RoomInviteItem;
import app.chat.room.RoomManager;
import app.chat.room.RoomPath;

import app.db.Jid;
import app.db.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import views.ExceptionCatchingListView;
import views.PrivateRoomInviteEditText;

public class PrivateRoomMemberInviteActivity extends GoActivity implements PrivateRoomInviteEditText.InviteListChangedListener {

    private static final String LOG_TAG = "PrivateRoomMemberInviteActivity";
	/**
	 * These keys serve both as launch extras and as saved-state bundle keys.
	 */
	private static final String EXTRA_ROOM_PATH = "room_path";
    private static final String EXTRA_SELECTED_JIDS = "selected_jids";
    private static final String EXTRA_FILTER_TEXT = "filter_text";
    private static final String EXTRA_ROOM_NAME = "room_name";

	private PrivateRoomInviteEditText filterEdit;
	private ContactListAdapter contactsAdapter;
    private ExceptionCatchingListView contactsListView;
	/**
	 * Null or empty means not loaded yet; onPostResume uses that to decide whether to load
	 * contacts.
	 */
	private List<RoomInviteItem> contactsList;
    private TextView emptyView;
    private Button inviteButton;

	private RoomPath roomPath;
    private String roomName;

	/**
	 * Static accessors used by the anonymous item-click listener to reach the current adapter and
	 * edit text.
	 */
	public static ContactListAdapter getContactsAdapter(PrivateRoomMemberInviteActivity activity) {
		return activity.contactsAdapter;
	}

	public static PrivateRoomInviteEditText getFilterEdit(PrivateRoomMemberInviteActivity activity) {
		return activity.filterEdit;
	}

	/**
	 * Takes a snapshot of the contacts online at call time; each becomes an item with jid,
	 * non-empty name and image id, in RoomInviteItem's natural order.
	 */
	private List<RoomInviteItem> getInvitableContacts() {
		List<ContactItem> availableContacts = ContactManager.getInstance().getOnlineContacts();
		List<RoomInviteItem> invitableContacts = new ArrayList<>();

		for (ContactItem c: availableContacts) {
			invitableContacts.add(new RoomInviteItem(c.getJid(), c.getNonEmptyName(), c.getImageId()));
		}

		Collections.sort(invitableContacts);

		return invitableContacts;
	}
	
	private void hideEmptyScreenPlaceHolder() {
		emptyView.setVisibility(View.GONE);
		contactsListView.setVisibility(View.VISIBLE);
	}

	/**
	 * True means contacts exist but none are online, so the text is plain and not clickable. False
	 * means there are no contacts at all, so the text carries an icon and opens AddFriendActivity
	 * when tapped.
	 */
	private void showEmptyScreenPlaceholder(boolean noOnlineContacts) {

		if (noOnlineContacts) {
            emptyView.setText(StringResources.private_room_invite_contacts_online_empty);
            emptyView.setOnClickListener(null);
		}
		else {
        	//display an icon in the text
        	SpannableStringBuilder emptyText = new SpannableStringBuilder(
                    getString(StringResources.private_room_invite_contacts_empty));
            final String findTheAt = emptyText.toString();
        	// The string is expected to contain an '@'; the icon span covers its first occurrence,
        	// one character wide.
        	int startIndex = findTheAt.indexOf("@");
        	// Resolves the theme attribute to a drawable resource id, so the icon follows the
        	// current theme.
        	int imageId = ThemeUtils.resolveAttrData(this, AttrIds.emptyScreenContactsTextIcon, false);
        	ImageSpan imageSpan = new ImageSpan(this, imageId, DynamicDrawableSpan.ALIGN_BOTTOM);
        	emptyText.setSpan(imageSpan, startIndex, startIndex + 1, 0);

            emptyView.setText(emptyText);
            emptyView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PrivateRoomMemberInviteActivity.this,
                            AddFriendActivity.class);
                    // Sets FLAG_ACTIVITY_NEW_TASK on the launch intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            });
        }

		emptyView.setVisibility(View.VISIBLE);
        contactsListView.setVisibility(View.GONE);
	}

	public static void startPrivateRoomInviteActivity(Context context,
                                                      RoomPath roomPath, String roomName) {
        Intent intent = new Intent(context, PrivateRoomMemberInviteActivity.class);
        // CLEAR_TOP reuses an instance already in the task and drops the activities above it,
        // instead of stacking a second invite screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_ROOM_PATH, roomPath);
        intent.putExtra(EXTRA_ROOM_NAME, roomName);
        context.startActivity(intent);
    }

    /**
     * With a selection, the selected jids go to RoomManager and the screen closes; with none, an
     * alert is shown and the screen stays open.
     */
    public void invite(View view) {
        if (contactsAdapter.getSelectedCount() > 0) {
            List<Jid> selectedUsers = new ArrayList<>();
            for (RoomInviteItem item : contactsAdapter.getSelectedItems()) {
				selectedUsers.add(item.getUser());
			}
            RoomManager.getInstance().inviteContacts(roomPath, selectedUsers);
            finish();
        }
        else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(StringResources.private_room_invite_contacts_none_selected);
            alertDialog.setNegativeButton(android.R.string.ok, null);
            alertDialog.show();
        }
    }

	@Override
	public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
		return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_private_room_invite);
		applyTopMarginToProtectActionBar(ViewIds.private_room_invite_content_id);

		filterEdit = findViewById(ViewIds.friend_filter_edit);

		contactsListView = findViewById(ViewIds.friend_invite_list);
		contactsListView.setLogTag(LOG_TAG);
        emptyView = findViewById(android.R.id.empty);

        inviteButton = findViewById(ViewIds.invite_button);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

		contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A true result from toggleItem leads to onInviteAdded and clears the filter with
				// an empty string; false leads to onInviteRemoved.
				boolean wasSelected = getContactsAdapter(PrivateRoomMemberInviteActivity.this).toggleItem(position);
				RoomInviteItem item = (RoomInviteItem) getContactsAdapter(PrivateRoomMemberInviteActivity.this).
                        getItem(position);
				if (wasSelected) {
					getFilterEdit(PrivateRoomMemberInviteActivity.this).onInviteAdded(item.getUser());
					getContactsAdapter(PrivateRoomMemberInviteActivity.this).getFilter().filter("");
				}
				else {
					getFilterEdit(PrivateRoomMemberInviteActivity.this).onInviteRemoved(item.getUser());
				}
			}
		});

        contactsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Any change of scroll state hides the soft keyboard.
                ActivityTracker.hideKeyboard(PrivateRoomMemberInviteActivity.this);

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {}
        });

		if (savedInstanceState != null) {
            roomName = savedInstanceState.getString(EXTRA_ROOM_NAME);
            roomPath = (RoomPath)savedInstanceState.getParcelable(EXTRA_ROOM_PATH);
            filterEdit.setText(savedInstanceState.getString(EXTRA_FILTER_TEXT));
			// Contacts are re-read rather than restored, so the list reflects who is online now,
			// not at save time.
			contactsList = getInvitableContacts();
			contactsAdapter = new ContactListAdapter(this, contactsList);
			ArrayList<String> selectedJids = savedInstanceState.getStringArrayList(EXTRA_SELECTED_JIDS);
			// the selection is only saved when an adapter existed
			if (selectedJids != null) {
				for (int i = 0; i < contactsList.size(); i++) {
					// Selection is matched by comparing each jid's string form with the saved
					// strings, so contacts that went offline are simply dropped.
					if (selectedJids.contains(contactsList.get(i).getUser().toString()))
						contactsAdapter.setItemSelected(i, false);
				}
			}
			contactsAdapter.notifyDataSetChanged();
			filterEdit.setText(savedInstanceState.getString(EXTRA_FILTER_TEXT));
		}
		else {
            roomName = getIntent().getStringExtra(EXTRA_ROOM_NAME);
            roomPath = getIntent().getParcelableExtra(EXTRA_ROOM_PATH);
			// An empty list makes onPostResume load contacts. contactsAdapter is still null here,
			// and onPostResume installs one.
			contactsList = new ArrayList<>();
		}

        filterEdit.setOnInviteListChangedListener(this);
		contactsListView.setAdapter(contactsAdapter);
		setTitle(roomName);
	}

	@Override
	public void onGroupInvitesChanged(List<Jid> users, CharSequence filterText) {
        // Selection is first cut down to the users still in the edit text, then the visible rows
        // are filtered by the typed text.
        contactsAdapter.retainSelection(users);
		contactsAdapter.getFilter().filter(filterText);
	}

	@Override
	public void onPostResume() {
		super.onPostResume();

		// Loads only when the list is empty, so a list that is loaded or restored keeps its
		// selection. An empty online list is retried on every resume.
		if (ContactManager.getInstance().hasContacts()) {
			if (contactsList == null || contactsList.size() == 0) {
				contactsList = getInvitableContacts();
				contactsAdapter = new ContactListAdapter(this, contactsList);
				contactsListView.setAdapter(contactsAdapter);
			}
			if (contactsList == null || contactsList.size() == 0) {
				//none of the contacts are online
				showEmptyScreenPlaceholder(true);
				inviteButton.setEnabled(false);
				filterEdit.setEnabled(false);
			}
			else {
				hideEmptyScreenPlaceHolder();
				inviteButton.setEnabled(true);
				filterEdit.setEnabled(true);
			}
		}
		else {
			//there are no contacts at all.
			inviteButton.setEnabled(false);
			filterEdit.setEnabled(false);
			showEmptyScreenPlaceholder(false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
        outBundle.putString(EXTRA_ROOM_NAME, roomName);
        outBundle.putParcelable(EXTRA_ROOM_PATH, roomPath);
        outBundle.putString(EXTRA_FILTER_TEXT, filterEdit.getText().toString());
		// The adapter is null when no contact list was ever loaded. Then no selection key is
		// saved, and onCreate's null check covers that case.
		if (contactsAdapter != null) {
			ArrayList<String> selectedJids = new ArrayList<>();
			for (RoomInviteItem item: contactsAdapter.getSelectedItems()) {
				selectedJids.add(item.getUser().toString());
			}
			outBundle.putStringArrayList(EXTRA_SELECTED_JIDS, selectedJids);
		}
	}
}
