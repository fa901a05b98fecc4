package fragments;

import app.contacts.PhonebookContact;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import androidx.loader.app.LoaderManager;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import views.ExceptionCatchingListView;

/**
 * This is a single or multi-select picker over the device's phone contacts. Results go to the host, which
 * must implement PhonebookPickerListener.
 */
public class PhonebookPickerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * Interface for host Activities that want to receive phonebook
   * selection results.
   */
  public interface PhonebookPickerListener {
      /**
       * Callback, receives the selected contacts or NULL if the
       * selection was cancelled.
       * @param contacts The set of contacts, may be NULL.
       */
      void contactsSelected(List<PhonebookContact> contacts);
  }

  /** Bundle argument key for the "multiple" flag. */
  private static final String MULTIPLE = "multiple";

  /**
   * The same tag is used as the list view's log tag.
   */
  public static final String FRAGMENT_TAG = "PhonebookPickerFragment";

  /** The fragment type. */
  private static final String TYPE = "type";

  /** The phone book loader unique id. */
  private static final int PHONEBOOK_LOADER = 0;

  /** Takes search results and presents them in a listview. */
  private SimpleCursorAdapter itemsAdapter;

  private ExceptionCatchingListView listView;

  /** Holds the bottom control buttons in place. */
  private LinearLayout buttonHolder;

  /** Holds the place holder selector in place. */
  private RelativeLayout placeHolderLayout;

  /**
   * fromColumns and toFields pair by index: display name goes to the name view and number goes to
   * the number view.
   */
  private final String[] fromColumns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
      ContactsContract.CommonDataKinds.Phone.NUMBER};

  private final int[] toFields = {ViewIds.phonebook_contact_name,
      ViewIds.phonebook_contact_number};

  /**
   * The column order matters, because done() reads index 0 as the ID, 1 as the name and 2 as the
   * number.
   */
  private final String[] projection = {ContactsContract.CommonDataKinds.Phone._ID,
      ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};

  private PhonebookPickerListener listener;

  /**
   * Cancel the operation.
   */
  private void cancel() {
    // Null means cancelled. A completed selection always delivers a list, even an empty one.
    this.listener.contactsSelected(null);
  }

  /**
   * The user has selected a contact, return it to the listener.
   */
  private void done() {
    final List<PhonebookContact> contacts = new ArrayList<>();

    final SparseBooleanArray checked = this.listView.getCheckedItemPositions();
    // The loop below stops once it has collected as many contacts as there are entries in this
    // array. Otherwise it scans every adapter row.
    final int selectedItemCnt   = checked.size();

    Cursor result = null;

    try {
      // pack them up and send them back to the caller
      for (int a = 0; a < this.itemsAdapter.getCount(); a++) {
        if (checked.get(a)) {
          result = (Cursor) this.itemsAdapter.getItem(a);

          final long contactId = result.getLong(0);

          final String nameStr  = result.getString(1);
          final String numberStr  = result.getString(2);
          final PhonebookContact matchedContact = new PhonebookContact(contactId, nameStr, numberStr);

          contacts.add(matchedContact);

          if (selectedItemCnt == contacts.size()) {
            break;
          }
        }
      }

      this.listener.contactsSelected(contacts);
    }
    catch (Exception e) {
      // If reading any row throws, the listener is not called and only the last row's cursor is
      // closed.
      if(result != null) {
        result.close();
      }
    }
  }

  /**
   * Attach listeners, do this in onCreateView.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Without a container no view is built and the loader is not started.
    if (container == null) {
      return null;
    }

    LoaderManager.getInstance(this).initLoader(PhonebookPickerFragment.PHONEBOOK_LOADER, null, this);
    final View view = inflater.inflate(LayoutIds.phonebook_picker_view, container, false);

    // The adapter starts with no cursor. onLoadFinished supplies one.
    this.itemsAdapter = new SimpleCursorAdapter(this.getActivity(), LayoutIds.phonebook_entry_view, null, this.fromColumns, this.toFields, Integer.MIN_VALUE);
    this.listView = view.findViewById(ViewIds.phonebook_list);
    this.listView.setLogTag(PhonebookPickerFragment.FRAGMENT_TAG);
    this.listView.setAdapter(this.itemsAdapter);

    /** Multi selection is supported when the multiple flag is set. */
    final Bundle args = this.getArguments();
    final boolean multiple = args == null || args.getBoolean(PhonebookPickerFragment.MULTIPLE, true);
    this.listView.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);

    this.buttonHolder = view.findViewById(ViewIds.button_holder);

    // android.R.id.empty is the placeholder that refreshBackground shows when there are no
    // contacts.
    this.placeHolderLayout = view.findViewById(android.R.id.empty);

    // add click listener to the enter button
    Button button = view.findViewById(ViewIds.done_button);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PhonebookPickerFragment.this.done();
      }
    });
    // add click listener to the cancel button
    button = view.findViewById(ViewIds.cancel_button);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PhonebookPickerFragment.this.cancel();
      }
    });

    return view;
  }

  /**
   * Factory function for fragment.
   * @return a new Phone Book Picker Fragment
   */
  public static PhonebookPickerFragment newInstance(String type, boolean multiple) {
    final PhonebookPickerFragment instance = new PhonebookPickerFragment();
    final Bundle args               = new Bundle();
    args.putString(TYPE, type);
    args.putBoolean(MULTIPLE, multiple);
    instance.setArguments(args);
    return instance;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
    // Only PHONEBOOK_LOADER is handled. Any other id returns null.
    switch (id) {
    case PHONEBOOK_LOADER:
      // This queries every phone row with no selection, sorted by display name.
      return new CursorLoader(this.getActivity(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, this.projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
    }
    return null;
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // After a reset the adapter holds no cursor, so it is empty and the placeholder is shown.
    this.itemsAdapter.swapCursor(null);
    this.refreshBackground();
  }

  /**
   * Method to determine if we should show the background or not.
   */
  private void refreshBackground() {
    // With no contacts, the placeholder is shown and the done and cancel buttons are hidden.
    if (this.itemsAdapter.isEmpty()) {
      this.placeHolderLayout.setVisibility(View.VISIBLE);
      this.buttonHolder.setVisibility(View.GONE);
    }
    else {
      this.placeHolderLayout.setVisibility(View.GONE);
      this.buttonHolder.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    this.itemsAdapter.swapCursor(data);
    this.refreshBackground();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    try {
      // A host that does not implement PhonebookPickerListener fails at attach time.
      this.listener = (PhonebookPickerListener) context;
    } catch (final ClassCastException e) {
      throw new ClassCastException(context + " must implement PhonebookListener!");
    }
  }
}
