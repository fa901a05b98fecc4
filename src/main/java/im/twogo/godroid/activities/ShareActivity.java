/*
 * Receives a single shared image or text from another app and lets the user pick a contact to send
 * it to in a private chat. onCreate validates the incoming ACTION_SEND intent and keeps either the
 * image Uri or the text. For images it also runs the gallery-share permission flow. onResume
 * closes the screen with an alert if the user is logged out. Otherwise it builds a sorted contact
 * list, and a tap opens PrivateChatActivity with the shared item and closes this screen.
 */
package im.twogo.godroid.activities;

import app.contacts.ContactManager;
import app.contacts.ChatShareItem;
import app.contacts.SimpleContactEntry;

import app.resources.AttrIds;
import app.resources.StringResources;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import adapters.BaseItemAdapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import app.auth.ConnectionManager;

import im.twogo.godroid.activities.permissions.PermissionsRequestFlow;
import im.twogo.godroid.activities.permissions.PermissionsRequestFlowCallbacks;
import im.twogo.godroid.activities.permissions.PermissionsUseCases;

import java.util.Objects;

import java.util.Collections;
import java.util.List;

import app.db.Jid;
import app.db.ThemeUtils;

import permissions.PermissionResults;

import views.ExceptionCatchingListView;

public class ShareActivity extends GoActivity {

    private static final String LOG_TAG = "ShareActivity";

    private BaseItemAdapter<SimpleContactEntry> contactsAdapter;
    private ExceptionCatchingListView contactsListView;
    private RelativeLayout placeHolderLayout;
    private TextView placeHolderTextView;

    /**
     * onCreate sets at most one of these two fields: the text for text/ MIME types, the image Uri
     * for image/ types.
     */
    private String sharedText;
    private Uri sharedImageUri;

    @NonNull
    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Result codes 99 and 100 are handled the same way: start a regular login and close this
        // screen. Any other code goes to the superclass.
        switch(resultCode) {
            case 99:
                LoginActivity.startLoginActivity(this, LoginActivity.LoginType.REGULAR_LOGIN);
                finish();
                break;
            case 100:
                LoginActivity.startLoginActivity(this, LoginActivity.LoginType.REGULAR_LOGIN);
                finish();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, resultData);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.share_list_view);
        applyTopMarginToProtectActionBar(ViewIds.share_list_view_parent);

        contactsListView = findViewById(android.R.id.list);
        contactsListView.setLogTag(LOG_TAG);

        ActionBar actionBar = getSupportActionBar();
        // requireNonNull makes a missing action bar fail here with an exception instead of a later
        // null dereference.
        Objects.requireNonNull(actionBar).setTitle(StringResources.title_activity_share);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // The screen closes if the intent has no MIME type or its action is anything other than
        // ACTION_SEND, such as a multi-item share.
        if (type == null) {
            this.finish();
            return;
        }

        if (!Intent.ACTION_SEND.equals(action)) {
            this.finish();
            return;
        }

        // A type that is neither image/ nor text/ leaves both fields null, and so does an intent
        // without the matching extra; either case closes the screen just below.
        if (type.startsWith("image/")) {
            sharedImageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else if (type.startsWith("text/")) {
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        }

        if ((sharedImageUri == null) && (sharedText == null)) {
            this.finish();
            return;
        }

        if (sharedImageUri != null) {
            // Only image shares need this permission flow. Text shares skip it and go straight to
            // the contact list in onResume.
            PermissionsUseCases.requestExternalShareFromGalleryPermissions(this, new PermissionsRequestFlowCallbacks() {
                @Override
                public void onPermissionsResult(@NonNull PermissionResults results) {
                    // The screen closes only when a denial is relevant to the share; it stays open
                    // when every permission is granted or the denials don't matter.
                    if (!results.allDenialsIrrelevant()) {
                        finish();
                    }
                }

                @Override
                public void onShowPreRequestRationale(
                        @NonNull PermissionResults preResults,
                        @NonNull PermissionsRequestFlow requestFlow
                ) {
                    // No rationale is shown; the flow simply advances to the actual request.
                    requestFlow.next();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This check runs on every resume, so a logout while the screen is in the background also
        // shows the error alert and closes it.
        if (ConnectionManager.getInstance().isLoggedOut()) {
            final String title = getString(StringResources.app_name);
            final String body = getString(StringResources.error_sharing);
            final String dismissText = getString(android.R.string.ok);
            GoAlertDialogActivity.startGoAlertDialogActivity(
                    this,
                    title,
                    body,
                    dismissText,
                        null,
                        null,
                    false
            );
            finish();
            return;
        }

        // Passing null excludes no contact. The list is sorted in SimpleContactEntry's natural
        // order before it reaches the adapter.
        final List<SimpleContactEntry> contacts = ContactManager.getInstance().getContactsExcept(null);
        Collections.sort(contacts);

        placeHolderLayout = findViewById(android.R.id.empty);
        placeHolderTextView = findViewById(ViewIds.share_list_empty_text);

        // The adapter and click listener are rebuilt on each resume, so the list reflects contacts
        // at the time the screen returns to the foreground.
        contactsAdapter = new BaseItemAdapter<>(this, contacts, 1);
        setEmptyScreenPlaceholderVisibility(contactsAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        contactsListView.setAdapter(contactsAdapter);
        contactsListView.setOnItemClickListener((adapterView, view, i, l) -> {

            // The contact's user Jid is passed as a string for the target; its subtitle and
            // display name go along as the chat's labels.
            final SimpleContactEntry selectedContact = contactsAdapter.getItem(i);
            final Jid targetJid = selectedContact.getUser();
            final String jidStr = selectedContact.getSubtitle();
            final String displayName = selectedContact.getDisplayName();

            // Because onCreate keeps only one of the two, a non-null image Uri means an image
            // share and anything else is the text share.
            if (sharedImageUri != null) {
                PrivateChatActivity.startActivity(
                        ShareActivity.this,
                        targetJid.toString(),
                        displayName,
                        jidStr,
                        ChatShareItem.ShareType.IMAGE,
                        sharedImageUri
                );
            } else {
                PrivateChatActivity.startActivity(
                        ShareActivity.this,
                        targetJid.toString(),
                        displayName,
                        jidStr,
                        sharedText
                );
            }
            // The screen finishes after handing off, so going back from the chat does not return
            // to the picker.
            finish();
        });
    }

    /**
     * Only VISIBLE and GONE are acted on; any other visibility value leaves the placeholder
     * unchanged.
     */
    public void setEmptyScreenPlaceholderVisibility(int visibility) {

        if (visibility == View.VISIBLE) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
                    getString(StringResources.contacts_empty));
            // The first "@" in the empty-contacts text marks where the add-friend icon is drawn.
            int indexOf = stringBuilder.toString().indexOf("@");

            TypedValue value = new TypedValue();
            // With resolveRefs set to false, value.data holds the resource id the theme attribute
            // points to, which ImageSpan then loads as a drawable.
            getTheme().resolveAttribute(
                    AttrIds.actionAddFriendIcon, value, false);
            int drawableResourceId = value.data;

            // The span covers exactly the one "@" character, so the icon replaces it inside the
            // text.
            stringBuilder.setSpan(
                    new ImageSpan(this, drawableResourceId, 0),
                    indexOf,
                    indexOf + "@".length(),
                    0
            );
            placeHolderTextView.setText(stringBuilder);

            placeHolderLayout.setVisibility(visibility);
        } else if (visibility == View.GONE) {
            placeHolderLayout.setVisibility(visibility);
        }
    }
}
