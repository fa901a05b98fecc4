/*
 * A fragment that asks for a friend by either mobile number or username, chosen by an integer
 * argument set in newInstance. onAttach takes the hosting context as the AddFriendListener;
 * onCreateView wires the fields, shows only the inputs for the chosen mode and leaves the add
 * button disabled. Text watchers on both fields re-enable the button once either holds non-blank
 * text, and a click sends the trimmed entry of the active mode to the listener.
 */
package fragments;

import tracking.ActivityTracker;

import app.db.Jid;
import app.db.TextWatcherAdapter;
import app.db.ViewUtils;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Objects;

public class AddFriendFragment extends GoFragment
{
  public static final int ADD_BY_NUMBER = 0;
  public static final int ADD_BY_USERNAME = 1;
  private static final String LOG_TAG = "AddFriendFragment";
  private static final String TYPE = "type";
  public static final String FRAGMENT_TAG = AddFriendFragment.LOG_TAG;

  private AddFriendListener listener;

  private int viewType;
  private TextView detail;
  private EditText usernameEdit;
  private EditText mobileEdit;
  private ImageButton browseButton;
  private Button addButton;

  /**
   * Static hook used by the text watchers in onCreateView to re-evaluate the add button.
   */
  public static void refreshAddButton(AddFriendFragment f)
  {
    f.updateAddButtonEnabled();
  }

  /**
   * Reads only the field matching viewType; a blank entry or a missing listener sends nothing.
   */
  private void addFriend()
  {
    switch(viewType)
    {
      case ADD_BY_USERNAME:
      {
        String username = usernameEdit.getText().toString().trim();
        if(ViewUtils.hasLength(username))
        {
          Jid friend = Jid.fromUsername(username);
          if(listener != null)
          {
            listener.friendUsernameEntered(friend);
          }
        }
      }
      break;

      case ADD_BY_NUMBER:
      {
        String phoneNumber = mobileEdit.getText().toString().trim();
        if(ViewUtils.hasLength(phoneNumber) && (listener != null))
        {
          listener.friendMobileEntered(phoneNumber);
        }
      }
      break;
    }
  }

  /**
   * The mode travels in the arguments bundle so it survives fragment recreation; pass
   * ADD_BY_NUMBER or ADD_BY_USERNAME.
   */
  public static AddFriendFragment newInstance(int viewType)
  {
    AddFriendFragment fragment = new AddFriendFragment();

    Bundle args = new Bundle();
    args.putInt(TYPE, viewType);
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * Both fields are read even though one is hidden, so text in either enables the button;
   * whitespace alone keeps it disabled.
   */
  private void updateAddButtonEnabled()
  {
    String username = usernameEdit.getText().toString().trim();
    String phoneNumber = mobileEdit.getText().toString().trim();
    boolean anyEntered = (username.length() > 0) || (phoneNumber.length() > 0);
    addButton.setEnabled(anyEntered);
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);

    try
    {
      // A host that does not implement the interface fails here at attach time rather than later
      // on a click.
      listener = (AddFriendListener)context;
    }
    catch(ClassCastException e)
    {
      throw new ClassCastException(context + " must implement AddFriendListener!");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(LayoutIds.add_friend_view, container, false);

    detail = view.findViewById(ViewIds.add_friend_detail);
    usernameEdit = view.findViewById(ViewIds.add_friend_username);
    mobileEdit = view.findViewById(ViewIds.add_friend_number);
    browseButton = view.findViewById(ViewIds.add_friend_phonebook_button);
    // requireNonNull throws if the listener is unset instead of silently ignoring the tap.
    browseButton.setOnClickListener(v -> Objects.requireNonNull(listener).onShowPhoneBook());
    addButton = view.findViewById(ViewIds.add_friend_add_button);
    addButton.setOnClickListener(v -> addFriend());

    usernameEdit.addTextChangedListener(new TextWatcherAdapter()
    {
      @Override
      public void afterTextChanged(Editable s)
      {
        refreshAddButton(AddFriendFragment.this);
      }
    });

    mobileEdit.addTextChangedListener(new TextWatcherAdapter()
    {
      @Override
      public void afterTextChanged(Editable s)
      {
        refreshAddButton(AddFriendFragment.this);
      }
    });

    Bundle args = getArguments();
    // A missing key reads as 0, which is ADD_BY_NUMBER.
    viewType = args.getInt(TYPE);
    if(viewType == ADD_BY_NUMBER)
    {
      detail.setText(getResources().getString(StringResources.add_friend_by_mobile_number));
      usernameEdit.setVisibility(View.GONE);
      mobileEdit.setVisibility(View.VISIBLE);
      browseButton.setVisibility(View.VISIBLE);
    }
    else if(viewType == ADD_BY_USERNAME)
    {
      detail.setText(getResources().getString(StringResources.add_friend_by_username));
      usernameEdit.setVisibility(View.VISIBLE);
      mobileEdit.setVisibility(View.GONE);
      browseButton.setVisibility(View.GONE);
    }

    // Starts disabled since both fields are empty until a watcher fires.
    addButton.setEnabled(false);

    return view;
  }

  @Override
  public void onDestroyView()
  {
    // Runs before super so the fragment and its views are still present when the keyboard is
    // hidden.
    ActivityTracker.hideKeyboard(this);
    super.onDestroyView();
  }

  public interface AddFriendListener
  {
    void friendUsernameEntered(Jid friend);

    void friendMobileEntered(String number);
    void onShowPhoneBook();
  }
}
