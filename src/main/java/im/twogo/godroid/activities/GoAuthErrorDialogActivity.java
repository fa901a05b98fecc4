/*
 * Shows an alert with a single OK button that, when tapped, returns an activity result code chosen
 * by the caller instead of RESULT_OK. The code travels in an intent extra and is kept across
 * recreation.
 */
package im.twogo.godroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GoAuthErrorDialogActivity extends GoAlertDialogActivity {

  /**
   * The default -1 equals Activity.RESULT_OK and is used when no extra was given.
   */
  private int resultCode = -1;

  protected static final String RESULT_CODE = "result_code";

  public static void startGoAuthErrorDialogActivity(
      Activity activity,
      String title,
      String message,
      int resultCode
  ) {
    final Intent intent = new Intent(activity, GoAuthErrorDialogActivity.class);
    // A neutral text is set, so setButtonText shows only OK; back press is disabled, so the caller
    // always receives resultCode.
    setGoAlertDialogIntentExtras(
        intent,
        title,
        message,
        "",
        "",
        activity.getResources().getString(android.R.string.ok),
        false
    );
    intent.putExtra(RESULT_CODE, resultCode);
    activity.startActivityForResult(intent, 112);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    // The parent builds the dialog first; the code is read afterwards and is only used when OK is
    // tapped.
    super.onCreate(savedInstanceState);

    final Intent intent = getIntent();
    if (savedInstanceState != null) {
      resultCode = savedInstanceState.getInt(RESULT_CODE);
    } else {
      if (intent != null) {
        resultCode = intent.getIntExtra(RESULT_CODE, -1);
      }
    }
  }

  @Override
  public void onNeutralButtonClicked(View v) {
    setResult(resultCode);
    finish();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(RESULT_CODE, resultCode);
  }
}
