/*
 * Shows a modal alert with a message and up to three buttons, configured by intent extras that the
 * static starters write and onCreate reads back. onCreate inflates the layout and takes the texts
 * from the saved state on recreation, or else from the intent. It passes them to setMessage and
 * setButtonText, which store the values in fields and update the views. onSaveInstanceState writes
 * those fields under the same keys as the intent extras, so a recreated dialog shows the same text
 * and buttons. Each button click sets an activity result and finishes.
 */
package im.twogo.godroid.activities;

import app.contacts.EmoticonModel;

import app.db.ViewUtils;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import views.EmoticonUpdatingTextView;

/**
 * Subclasses can change the shown text through modifyMessage and the results through the three
 * click handlers, which onCreate wires by method reference so overrides take effect.
 */
public class GoAlertDialogActivity extends GoDialogActivity {

  /**
   * When false, onBackPressed ignores the back key, so the dialog closes only through its buttons.
   */
  private boolean allowBackPress;

  /**
   * Hold what setMessage and setButtonText last applied, with texts of hidden buttons stored as
   * null; these are what onSaveInstanceState writes out.
   */
  private String message, neutralText, positiveText, negativeText;

  protected EmoticonUpdatingTextView messageView;

  protected Button positiveButton, negativeButton, neutralButton;

  /**
   * Keys are shared by the intent extras and the saved instance state bundle, so onCreate reads
   * both sources the same way.
   */
  protected static final String DIALOG_MESSAGE = "dialog_message";

  protected static final String DIALOG_POSITIVE_BUTTON_TEXT = "dialog_positive_button_text";

  protected static final String DIALOG_NEGATIVE_BUTTON_TEXT = "dialog_negative_button_text";

  protected static final String DIALOG_NEUTRAL_BUTTON_TEXT = "dialog_neutral_button_text";

  protected static final String DIALOG_ALLOW_BACK_PRESS = "dialog_allow_back_press";

  /**
   * buttonText1, 2 and 3 fill the positive, negative and neutral slots. The title goes through the
   * parent's extras helper; the rest are read back in onCreate.
   */
  public static void setGoAlertDialogIntentExtras(
      Intent intent,
      String title,
      String message,
      String buttonText1,
      String buttonText2,
      String buttonText3,
      boolean allowBackPress
  ) {
    GoDialogActivity.setGoDialogIntentExtras(intent, title);
    intent.putExtra(DIALOG_MESSAGE, message);
    intent.putExtra(DIALOG_POSITIVE_BUTTON_TEXT, buttonText1);
    intent.putExtra(DIALOG_NEGATIVE_BUTTON_TEXT, buttonText2);
    intent.putExtra(DIALOG_NEUTRAL_BUTTON_TEXT, buttonText3);
    intent.putExtra(DIALOG_ALLOW_BACK_PRESS, allowBackPress);
  }

  /**
   * Launched without a request code, so the result each button sets is not delivered back to the
   * caller.
   */
  public static void startGoAlertDialogActivity(
      Context context,
      String title,
      String message,
      String buttonText1,
      String buttonText2,
      String buttonText3,
      boolean allowBackPress
  ) {
    final Intent intent = new Intent(context, GoAlertDialogActivity.class);
    setGoAlertDialogIntentExtras(
        intent,
        title,
        message,
        buttonText1,
        buttonText2,
        buttonText3,
        allowBackPress
    );
    context.startActivity(intent);
  }

  /**
   * Only the neutral slot is given, holding the platform OK string, so setButtonText shows that
   * single button.
   */
  public static void startGoAlertDialogActivity(
      Context activity,
      String title,
      String message,
      boolean allowBackPress
  ) {
    final Intent intent = new Intent(activity, GoAlertDialogActivity.class);
    setGoAlertDialogIntentExtras(
        intent,
        title,
        message,
        null,
        null,
        activity.getResources().getString(android.R.string.ok),
        allowBackPress
    );
    activity.startActivity(intent);
  }

  /**
   * Same single OK button as above; the caller's onActivityResult receives requestCode with
   * RESULT_OK from the button, or RESULT_CANCELED from a back press when allowed.
   */
  public static void startGoAlertDialogActivityForResult(
      Activity activity,
      int requestCode,
      String title,
      String message,
      boolean allowBackPress
  ) {
    final Intent intent = new Intent(activity, GoAlertDialogActivity.class);
    setGoAlertDialogIntentExtras(
        intent,
        title,
        message,
        null,
        null,
        activity.getResources().getString(android.R.string.ok),
        allowBackPress
    );
    activity.startActivityForResult(intent, requestCode);
  }

  @Override
  public void onBackPressed() {
    // Without the super call the press is consumed and the activity stays open.
    if (allowBackPress) {
      setResult(RESULT_CANCELED);
      super.onBackPressed();
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Views must be found before setMessage and setButtonText run, because both write to them.
    final View inflatedContentView = setScreenContent( LayoutIds.go_alert_view);
    messageView = inflatedContentView.findViewById(ViewIds.go_alert_message);
    positiveButton = inflatedContentView.findViewById(ViewIds.go_alert_positive_button);
    negativeButton = inflatedContentView.findViewById(ViewIds.go_alert_negative_button);
    neutralButton = inflatedContentView.findViewById(ViewIds.go_alert_neutral_button);

    // Default that stays in place when there is neither saved state nor an intent.
    allowBackPress = false;

    final String message;
    final String positiveText, negativeText, neutralText;
    final Intent intent = getIntent();
    // A saved bundle takes precedence over the intent because it holds whatever setMessage and
    // setButtonText last applied, including calls made after onCreate.
    if (savedInstanceState != null) {
      message = savedInstanceState.getString(DIALOG_MESSAGE);
      positiveText = savedInstanceState.getString(DIALOG_POSITIVE_BUTTON_TEXT);
      negativeText = savedInstanceState.getString(DIALOG_NEGATIVE_BUTTON_TEXT);
      neutralText = savedInstanceState.getString(DIALOG_NEUTRAL_BUTTON_TEXT);
      allowBackPress = savedInstanceState.getBoolean(DIALOG_ALLOW_BACK_PRESS);
    } else if (intent != null) {
      message = intent.getStringExtra(DIALOG_MESSAGE);
      positiveText = intent.getStringExtra(DIALOG_POSITIVE_BUTTON_TEXT);
      negativeText = intent.getStringExtra(DIALOG_NEGATIVE_BUTTON_TEXT);
      neutralText = intent.getStringExtra(DIALOG_NEUTRAL_BUTTON_TEXT);
      allowBackPress = intent.getBooleanExtra(DIALOG_ALLOW_BACK_PRESS, false);
    } else {
      message = "";
      positiveText = "";
      negativeText = "";
      neutralText = "";
    }

    setMessage(message);
    setButtonText(positiveText, negativeText, neutralText);

    // Method references dispatch virtually, so a subclass override of a click handler is what
    // runs.
    positiveButton.setOnClickListener(this::onPositiveButtonClicked);
    neutralButton.setOnClickListener(this::onNeutralButtonClicked);
    negativeButton.setOnClickListener(this::onNegativeButtonClicked);
  }

  /**
   * Negative returns RESULT_CANCELED, the same result as an allowed back press; positive and
   * neutral both return RESULT_OK.
   */
  public void onNegativeButtonClicked(View v) {
    setResult(RESULT_CANCELED);
    finish();
  }

  public void onNeutralButtonClicked(View v) {
    setResult(RESULT_OK);
    finish();
  }

  public void onPositiveButtonClicked(View v) {
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(DIALOG_MESSAGE, message);
    outState.putString(DIALOG_POSITIVE_BUTTON_TEXT, positiveText);
    outState.putString(DIALOG_NEGATIVE_BUTTON_TEXT, negativeText);
    outState.putString(DIALOG_NEUTRAL_BUTTON_TEXT, neutralText);
    outState.putBoolean(DIALOG_ALLOW_BACK_PRESS, allowBackPress);
  }

  /**
   * Picks one layout by testing the texts in a fixed order. A neutral text wins and hides the
   * other two even if they have text. Otherwise a lone negative or a lone positive is shown by
   * itself with cleared margins and centred text. Both together show as a pair, and anything else
   * hides all three. Example: ("Yes", "No", null) fails the first three tests, reaches the fourth
   * branch and shows Yes and No.
   */
  public void setButtonText(String positiveText, String negativeText, String neutralText) {
    if (ViewUtils.hasLength(neutralText)) {
      this.positiveText = null;
      this.negativeText = null;
      this.neutralText = neutralText;

      positiveButton.setVisibility(View.GONE);
      negativeButton.setVisibility(View.GONE);
      neutralButton.setText(neutralText);
    } else if (!ViewUtils.hasLength(positiveText)
        && ViewUtils.hasLength(negativeText)) {
      positiveButton.setVisibility(View.GONE);
      neutralButton.setVisibility(View.GONE);

      this.positiveText = null;
      this.negativeText = negativeText;
      this.neutralText = null;

      // The cast requires the button's parent to give LinearLayout params, or it throws
      // ClassCastException.
      LinearLayout.LayoutParams layoutParams =
          (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
      layoutParams.setMargins(0, 0, 0, 0);
      negativeButton.setLayoutParams(layoutParams);
      negativeButton.setText(negativeText);
      negativeButton.setGravity(Gravity.CENTER_HORIZONTAL);
    } else if (!ViewUtils.hasLength(negativeText)
        && ViewUtils.hasLength(positiveText)) {
      negativeButton.setVisibility(View.GONE);
      neutralButton.setVisibility(View.GONE);

      this.positiveText = positiveText;
      this.negativeText = null;
      this.neutralText = null;

      LinearLayout.LayoutParams layoutParams =
          (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
      layoutParams.setMargins(0, 0, 0, 0);
      positiveButton.setLayoutParams(layoutParams);
      positiveButton.setText(positiveText);
      positiveButton.setGravity(Gravity.CENTER_HORIZONTAL);
    } else if (ViewUtils.hasLength(negativeText)
        && ViewUtils.hasLength(positiveText)) {
      neutralButton.setVisibility(View.GONE);

      this.positiveText = positiveText;
      this.negativeText = negativeText;
      this.neutralText = null;

      positiveButton.setText(positiveText);
      negativeButton.setText(negativeText);
    } else {
      this.positiveText = null;
      this.negativeText = null;
      this.neutralText = null;

      positiveButton.setVisibility(View.GONE);
      negativeButton.setVisibility(View.GONE);
      neutralButton.setVisibility(View.GONE);
    }
  }

  /**
   * Stores the raw text for saving, while the view shows the output of modifyMessage.
   */
  public void setMessage(String message) {
    this.message = message;
    messageView.setTextAndFormat(
        modifyMessage(message),
        true,
        false,
        false,
        false,
        EmoticonModel.getInstance()
    );
  }

  /**
   * Hook for subclasses; the base returns the message unchanged. Only the raw string is saved, so
   * the hook runs again after recreation.
   */
  public CharSequence modifyMessage(String message) {
    return message;
  }
}
