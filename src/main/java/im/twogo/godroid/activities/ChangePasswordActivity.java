/*
 * Lets the signed-in user replace the account password after checking the old one. onCreate
 * compiles the comparison patterns, restores typed text and focus after recreation, and initViews
 * attaches validators, input filters and listeners to the three fields. Every field passes input
 * through a filter that strips disallowed characters, lowercases it and caps it at ten characters,
 * while the new-password validator keeps the confirm field's comparison in step with what was
 * typed. validateAll runs the checks in a fixed order and either sends the new password to the
 * server, saves it locally and finishes, or shows a dialog naming the first failure.
 */
package im.twogo.godroid.activities;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.StringResources;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;

import java.util.Locale;
import java.util.regex.Pattern;

import app.db.ThemeUtils;
import app.db.AppPrefs;

import views.LocalTextValidatorView;
import views.ValidatorView;

import androidx.appcompat.app.ActionBar;
import account.AccountManager;
import app.command.ServerRequests;

public class ChangePasswordActivity extends GoActivity {
    private static final String LOG_TAG = "ChangePasswordActivity";

    /**
     * Enforced by the InputFilter.LengthFilter attached to all three fields.
     */
    private static final int MAX_PASSWORD_LENGTH = 10;
    /**
     * Below this length the validation listener skips the weak-numeric check.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    private static final String EXTRA_OLD_PASSWORD = "extra_old_password";
    private static final String EXTRA_NEW_PASSWORD = "extra_new_password";
    private static final String EXTRA_CONFIRM_PASSWORD = "extra_confirm_password";

    /**
     * Codes saved under STATE_FOCUSED_VIEW so the focused field can be restored after recreation.
     */
    private static final int VIEW_NONE = 0;
    private static final int VIEW_OLD_PASSWORD = 1;
    private static final int VIEW_NEW_PASSWORD = 2;
    private static final int VIEW_CONFIRM_PASSWORD = 3;

    private static final String STATE_FOCUSED_VIEW = "state_selected_view";

    /**
     * Matches only the stored password, lowercased and quoted so regex characters in it are taken
     * literally; since field input is lowercased by the filter, the comparison ignores case.
     */
    private Pattern currentPassword;
    private Pattern validPassword;

    private LocalTextValidatorView oldPasswordField;
    private LocalTextValidatorView newPasswordField;
    private LocalTextValidatorView confirmPasswordField;

    private Button submitButton;

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.change_password_view);
        applyTopMarginToProtectActionBar(ViewIds.change_password_parent);

        ActionBar actionBar = getSupportActionBar();
        // requireNonNull makes onCreate fail at once if there is no action bar or no stored
        // password.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        String accountPassword = AccountManager.getPassword();
        Objects.requireNonNull(accountPassword);
        currentPassword = Pattern.compile(Pattern.quote(accountPassword.toLowerCase(Locale.US)));

        validPassword = Pattern.compile(getString(StringResources.general_regex_password_alphanumeric));

        oldPasswordField = (LocalTextValidatorView) findViewById(ViewIds.change_password_old_password);
        newPasswordField = (LocalTextValidatorView) findViewById(ViewIds.change_password_new_password);
        confirmPasswordField = (LocalTextValidatorView) findViewById(ViewIds.change_password_confirm_password);
        submitButton = (Button) findViewById(ViewIds.change_password_submit);

        // After recreation the text and focused field saved in onSaveInstanceState are put back
        // before the views are wired.
        if (savedInstanceState != null) {
            oldPasswordField.setText(savedInstanceState.getString(EXTRA_OLD_PASSWORD));
            newPasswordField.setText(savedInstanceState.getString(EXTRA_NEW_PASSWORD));
            confirmPasswordField.setText(savedInstanceState.getString(EXTRA_CONFIRM_PASSWORD));

            switch (savedInstanceState.getInt(STATE_FOCUSED_VIEW, VIEW_NONE)) {
                case VIEW_OLD_PASSWORD:
                    oldPasswordField.requestFocus();
                    break;
                case VIEW_NEW_PASSWORD:
                    newPasswordField.requestFocus();
                    break;
                case VIEW_CONFIRM_PASSWORD:
                    confirmPasswordField.requestFocus();
                    break;
            }
        }

        initViews();
    }

    private void initViews() {
        oldPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The old password field is validated against the stored-password pattern.
        oldPasswordField.setComparison(currentPassword);

        newPasswordField.setComparison(validPassword);
        final String invalidPasswordMessage = getString(StringResources.change_password_error_new_insecure);

        newPasswordField.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                String newPassword = newPasswordField.getText();

                // Example: "123456" has six characters and is an ascending digit run, so the field
                // is marked invalid with the insecure message even if the pattern accepted it.
                if (newPassword.length() >= MIN_PASSWORD_LENGTH) {
                    if (isInvalidNumericPassword(newPassword)) {
                        newPasswordField.setValidatedAppearance(ValidatorView.ValidationState.VALIDATED_FALSE, invalidPasswordMessage);
                    }
                }
                // Confirm field must match the new password
                confirmPasswordField.setComparison(newPassword);
            }
        });

        // Characters matching this pattern are removed as they are typed.
        final Pattern invalidCharacters = Pattern.compile(getString(StringResources.general_regex_password_invalid_alphanumeric));
        // Filters run in array order: the first strips invalid characters and lowercases, so
        // typing "A" is stored as "a", then the length filter drops input beyond ten characters.
        InputFilter[] filters = new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return invalidCharacters.matcher(source.subSequence(start, end)).replaceAll("").toLowerCase(Locale.US);
            }
        }, new InputFilter.LengthFilter(MAX_PASSWORD_LENGTH)};
        oldPasswordField.setFilters(filters);
        newPasswordField.setFilters(filters);
        confirmPasswordField.setFilters(filters);

        oldPasswordField.setLocalMessageText(getString(StringResources.change_password_error_old_incorrect));
        newPasswordField.setLocalMessageText(getString(StringResources.change_password_error_new_incorrect));
        confirmPasswordField.setLocalMessageText(getString(StringResources.change_password_error_confirm_incorrect));

        // Any editor action on the confirm field, such as Done on the keyboard, runs the same full
        // check as the submit button.
        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                validateAll();
                return true;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAll();
            }
        });

    }

    /**
     * @return true if password is digits only and is either a sequential run or a single repeated character
     */
    private static boolean isInvalidNumericPassword(String password) {
        // Example: "123456" and "111111" are rejected; "135790" passes as neither a run nor a
        // repeat; passwords with any non-digit are never rejected here.
        return TextUtils.isDigitsOnly(password)
                && (isSequentialCharacters(password) || isRepeatedCharacter(password));
    }

    /**
     * @return true if all characters are identical, false otherwise or when shorter than two characters
     */
    private static boolean isRepeatedCharacter(String password) {
        if (password == null || password.length() < 2) {
            return false;
        }

        char startCharacter = password.charAt(0);

        final int length = password.length();
        for (int i = 0; i < length; i++) {
            if (password.charAt(i) != startCharacter) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSequentialCharacters(String password) {
        if (password == null || password.length() < 2) {
            return false;
        }

        boolean consecutive = true;
        final int length = password.length();

        // check ascending
        char prev = password.charAt(0);
        // Ascending pass: each character must be exactly one above the previous, so "3456"
        // qualifies; there is no wraparound, so "8901" fails at 9 to 0.
        for (int i = 1; i < length; i++) {
            char current = password.charAt(i);
            if (current - prev != 1) {
                consecutive = false;
                break;
            }
            prev = current;
        }
        if (consecutive) {
            return true;
        }

        // check descending
        prev = password.charAt(0);
        // Descending pass, e.g. "9876"; any step other than minus one returns false at once.
        for (int i = 1; i < length; i++) {
            char current = password.charAt(i);
            if (prev - current != 1) {
                return false;
            }
            prev = current;
        }
        return true;
    }

    private void validateAll() {
        // messageDialog holds a string resource id for the dialog, with 0 meaning none;
        // messageToast becomes textValid only when every check passes.
        final int textNone = 0;
        final int textValid = 1;

        int messageToast = textNone;
        int messageDialog = textNone;

        String oldPassword = oldPasswordField.getText();
        String newPassword = newPasswordField.getText();
        String confirmPassword = confirmPasswordField.getText();

        // The first failure decides the message, checked in order: old empty, old wrong, new
        // empty, new not matching the pattern, new weakly numeric, confirm empty, confirm
        // different.
        if (oldPassword.length() != 0) {
            if (currentPassword.matcher(oldPassword).matches()) {
                if (newPassword.length() != 0) {
                    if (validPassword.matcher(newPassword).matches()) {
                        if (isInvalidNumericPassword(newPassword)) {
                            messageDialog = StringResources.change_password_error_new_insecure;
                            // Pattern and weak-numeric failures also set the new field's inline
                            // message besides the dialog.
                            newPasswordField.setMessageText(getString(messageDialog));
                        } else if (confirmPassword.length() != 0) {
                            if (confirmPassword.equals(newPassword)) {
                                messageToast = textValid;
                            } else {
                                messageDialog = StringResources.change_password_error_confirm_incorrect;
                            }
                        } else {
                            messageDialog = StringResources.change_password_error_confirm_empty;
                        }
                    } else {
                        messageDialog = StringResources.change_password_error_new_incorrect;
                        newPasswordField.setMessageText(getString(messageDialog));
                    }
                } else {
                    messageDialog = StringResources.change_password_error_new_empty;
                }
            } else {
                messageDialog = StringResources.change_password_error_old_incorrect;
            }
        } else {
            messageDialog = StringResources.change_password_error_old_empty;
        }

        if (messageToast == textValid) {
            // On success the new password is sent to the server and stored in AccountManager
            // before the activity closes.
            ServerRequests.sendSetPrivacySettings(newPassword);
            AccountManager.setPassword(newPassword);

            // update format preference: "1" for numeric, "0" otherwise
            String passwordFormat = TextUtils.isDigitsOnly(newPassword) ? "1" : "0";
            // Example: "482913" stores format "1", while "abc123" stores "0".
            AppPrefs.setPasswordFormat(passwordFormat);

            Toast.makeText(this, StringResources.change_password_toast, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Shown for any failure, with messageDialog as its message resource.
            AlertDialog changePasswordDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(StringResources.change_password_error_title).setMessage(messageDialog).setNeutralButton(android.R.string.ok, null).create();

            changePasswordDialog.show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(EXTRA_OLD_PASSWORD, oldPasswordField.getText());
        outState.putString(EXTRA_NEW_PASSWORD, newPasswordField.getText());
        outState.putString(EXTRA_CONFIRM_PASSWORD, confirmPasswordField.getText());
        // The first focused field wins, checked old, new, then confirm; VIEW_NONE is saved when
        // none has focus.
        outState.putInt(STATE_FOCUSED_VIEW, oldPasswordField.isFieldFocused() ? VIEW_OLD_PASSWORD : newPasswordField.isFieldFocused() ? VIEW_NEW_PASSWORD : confirmPasswordField.isFieldFocused() ? VIEW_CONFIRM_PASSWORD : VIEW_NONE);
    }
}
