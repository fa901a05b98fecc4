/*
 * A dialog fragment showing a title and message with optional OK and Cancel buttons that report
 * back to the hosting activity. The newInstance overloads convert string resource ids through the
 * context and funnel into the CharSequence variant, which packs everything into the arguments
 * bundle. onAttach stores the activity as the AlertDialogListener; onCreateDialog rebuilds the
 * dialog from the arguments, and each button passes the dialog id and optional pass-back string so
 * one listener can tell several dialogs apart.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

public class AlertDialogFragment extends DialogFragment
{
  public static final String DIALOG_TITLE = "title";
  public static final String DIALOG_MESSAGE = "message";
  public static final String DIALOG_POSITIVE_BUTTON = "positive_button";
  public static final String DIALOG_NEGATIVE_BUTTON = "negative_button";
  public static final String DIALOG_ID = "dialog_id";
  public static final String DIALOG_PASS_BACK = "passback";

  public static final String FRAGMENT_TAG = "AlertDialogFragment";

  private AlertDialogListener listener;

  public AlertDialogFragment()
  {
  }

  /**
   * Resource ids are resolved to text here, at creation time, using the given context.
   */
  public static AlertDialogFragment newInstance(Context context, int title, int message, boolean positiveButton, boolean negativeButton, String dialogId)
  {
    return newInstance(context.getString(title), context.getString(message), positiveButton, negativeButton, dialogId, null);
  }

  public static AlertDialogFragment newInstance(Context context, int title, int message, boolean positiveButton, boolean negativeButton, String dialogId, String passBack)
  {
    return newInstance(context.getString(title), context.getString(message), positiveButton, negativeButton, dialogId, passBack);
  }

  public static AlertDialogFragment newInstance(CharSequence title, CharSequence message, boolean positiveButton, boolean negativeButton, String dialogId)
  {
    return newInstance(title, message, positiveButton, negativeButton, dialogId, null);
  }

  /**
   * passBack may be null; it is returned unchanged to the listener with the dialog id.
   */
  public static AlertDialogFragment newInstance(CharSequence title, CharSequence message, boolean positiveButton, boolean negativeButton, String dialogId, String passBack)
  {
    AlertDialogFragment frag = new AlertDialogFragment();
    Bundle args = new Bundle();
    args.putCharSequence(DIALOG_TITLE, title);
    args.putCharSequence(DIALOG_MESSAGE, message);
    args.putBoolean(DIALOG_POSITIVE_BUTTON, positiveButton);
    args.putBoolean(DIALOG_NEGATIVE_BUTTON, negativeButton);
    args.putString(DIALOG_ID, dialogId);
    args.putString(DIALOG_PASS_BACK, passBack);
    frag.setArguments(args);
    return frag;
  }

  /**
   * Implemented by the hosting activity; the dialog id identifies which dialog's button was
   * pressed.
   */
  public interface AlertDialogListener
  {
    void onAlertDialogPositiveButtonClicked(String dialogId, String passBack);

    void onAlertDialogNegativeButtonClicked(String dialogId, String passBack);
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    try
    {
      listener = (AlertDialogListener)activity;
    }
    catch(ClassCastException e)
    {
      throw new ClassCastException(activity + " must implement AlertDialogListener interface.");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Bundle args = requireArguments();
    CharSequence title = args.getCharSequence(DIALOG_TITLE);
    CharSequence message = args.getCharSequence(DIALOG_MESSAGE);
    boolean showPositiveButton = args.getBoolean(DIALOG_POSITIVE_BUTTON);
    boolean showNegativeButton = args.getBoolean(DIALOG_NEGATIVE_BUTTON);
    String dialogId = args.getString(DIALOG_ID);
    // A dialog without an id fails immediately with NullPointerException rather than reporting
    // null to the listener.
    Objects.requireNonNull(dialogId);
    String passBack = args.getString(DIALOG_PASS_BACK);

    android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());

    alertDialogBuilder.setTitle(title);
    alertDialogBuilder.setMessage(message);

    if(showPositiveButton)
    {
      alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onAlertDialogPositiveButtonClicked(dialogId, passBack));
    }
    if(showNegativeButton)
    {
      alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onAlertDialogNegativeButtonClicked(dialogId, passBack));
    }

    // With neither button requested, a plain OK button is still added so the dialog can be closed;
    // it dismisses without calling the listener.
    if(!showPositiveButton && !showNegativeButton)
    {
      alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
    }

    // Back press and outside taps cannot dismiss the dialog, so it closes only through a button.
    this.setCancelable(false);

    return alertDialogBuilder.create();
  }
}
