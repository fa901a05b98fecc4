/*
 * Lets the user edit a short line of text with an emoticon keyboard and returns it to the caller
 * as an activity result. Callers start it through Companion.startActivityForResult with optional
 * starting text. onCreate links the edit view to the emoticon keyboard and restores saved or
 * starting text with the cursor at the end. It also routes both the save button and the keyboard's
 * done action through onSave. Both paths trim the text first; onSave then either returns it with
 * RESULT_OK or shows a length error and keeps the screen open.
 */
package im.twogo.godroid.activities;

import app.contacts.EmoticonModel;

import kotlin.Lazy;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.StringResources;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import kotlin.text.StringsKt;

import app.db.AlertAction;
import app.db.CompatUtils;
import app.db.ThemeUtils;
import app.db.ViewUtils;

import views.EmoticonKeyboardEditText;
import views.EmoticonKeyboardView;

public final class TextInputActivity extends GoActivity {
    public static final Companion Companion = new Companion();

    /**
     * Each view and the starting text come from kotlin Lazy delegates, whose value is computed on
     * the first getValue call and reused after that. The getters below cast that value to the
     * expected type.
     */
    private final Lazy editContainer$delegate = lazyView(ViewIds.edit_status_view_top);

    private final Lazy saveButton$delegate = lazyView(ViewIds.input_text_save_button);

    private final Lazy editTextView$delegate = lazyView(ViewIds.input_text_edit_view);

    private final Lazy emoticonKeyboardView$delegate = lazyView(ViewIds.input_text_emo_keyboard_view);

    private final Lazy startingText$delegate = lazyStringArgument("extra_starting_text");

    private final RelativeLayout getEditContainer() {
        return (RelativeLayout) this.editContainer$delegate.getValue();
    }

    private final EmoticonKeyboardEditText getEditTextView() {
        return (EmoticonKeyboardEditText) this.editTextView$delegate.getValue();
    }

    private final EmoticonKeyboardView getEmoticonKeyboardView() {
        return (EmoticonKeyboardView) this.emoticonKeyboardView$delegate.getValue();
    }

    private final Button getSaveButton() {
        return (Button) this.saveButton$delegate.getValue();
    }

    private final String getStartingText() {
        return (String) this.startingText$delegate.getValue();
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    /**
     * Blank text is returned as it is, without token resolution, and is checked before the length.
     * Text over 120 characters, for example 121 after trimming, shows an alert and leaves the
     * screen open. Any other text has its emoticon tokens resolved before it is returned.
     */
    private final void onSave(String text) {
        if (ViewUtils.isBlank(text)) {
            this.setResult(RESULT_OK, ResultIntent.forResult(text));
            this.finish();
        } else if (text.length() > 120) {
            String title = this.getString(StringResources.input_text_error_title);
            String message = this.getString(StringResources.input_text_error_message, 120);
            new AlertAction(title, message).perform(this);
        } else {
            this.setResult(RESULT_OK, ResultIntent.forResult(ViewUtils.resolveTokens(EmoticonModel.getInstance(), text.toString())));
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an emoticon keyboard that is open while the soft keyboard is down;
        // otherwise it does normal back handling.
        EmoticonKeyboardView emoKeyboadVisible = this.getEmoticonKeyboardView();
        if (emoKeyboadVisible.isEmoKeyboardShowing() && !emoKeyboadVisible.isKeyboardUp()) {
            this.getEmoticonKeyboardView().dismissEmoKeyboard();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.activity_input_text);
        this.applyTopMarginToProtectActionBar(ViewIds.input_text_content_id);
        ActionBar supportActionBar = this.getSupportActionBar();
        // A missing action bar, or a missing display below, throws IllegalArgumentException and
        // stops the rest of the setup.
        if (supportActionBar == null) {
            throw new IllegalArgumentException("Required value was null.");
        } else {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            Display display = CompatUtils.getDisplay(this);
            if (display == null) {
                throw new IllegalArgumentException("Required value was null.");
            } else {
                int rotation = display.getRotation();
                // Rotations 1 and 3 are Surface.ROTATION_90 and ROTATION_270, the landscape turns,
                // where the whole edit container is kept visible above the emoticon keyboard. In
                // other rotations only the save button is kept visible.
                if (rotation != 1 && rotation != 3) {
                    this.getEmoticonKeyboardView().keepViewVisibleAtTop(this.getSaveButton());
                } else {
                    this.getEmoticonKeyboardView().keepViewVisibleAtTop(this.getEditContainer());
                }
                this.getSaveButton().setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View it) {
                        Editable editable = TextInputActivity.this.getEditTextView().getText();
                        // Both save paths trim first, so "  hi " reaches onSave as "hi" and the
                        // length limit ignores surrounding spaces.
                        String rawText = editable != null ? editable.toString() : null;
                        String trimmedText;
                        if (rawText != null) {
                            trimmedText = StringsKt.trim(rawText).toString();
                        } else {
                            trimmedText = null;
                        }

                        TextInputActivity.this.onSave(trimmedText);
                    }
                });
                // The listener below checks the same action.
                this.getEditTextView().setImeOptions(EditorInfo.IME_ACTION_DONE);
                this.getEditTextView().setImeActionLabel(this.getResources().getString(StringResources.general_save), EditorInfo.IME_ACTION_DONE);
                this.getEditTextView().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public final boolean onEditorAction(TextView it, int actionId, KeyEvent keyEvent) {
                        // Returning true consumes the done action; other actions return false so
                        // the edit view applies its default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            Editable editable = TextInputActivity.this.getEditTextView().getText();
                            String rawText = editable != null ? editable.toString() : null;
                            String trimmedText;
                            if (rawText != null) {
                                trimmedText = StringsKt.trim(rawText).toString();
                            } else {
                                trimmedText = null;
                            }

                            TextInputActivity.this.onSave(trimmedText);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                // Links the emoticon keyboard to this edit view before both are enabled.
                this.getEmoticonKeyboardView().registerInputEditText(this.getEditTextView());
                this.getEmoticonKeyboardView().setEnabled(true);
                this.getEditTextView().setEnabled(true);
                // Saved state takes precedence over the starting extra, so text edited before a
                // recreation is kept; that saved text is already trimmed.
                String text = savedInstanceState != null ? savedInstanceState.getString("saved_state_entered_text") : null;
                if (text == null) {
                    text = this.getStartingText();
                }

                if (ViewUtils.hasText(text)) {
                    CharSequence spannedText = ViewUtils.applyInlineEmoticons(text);
                    if (spannedText == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }

                    // Setting the selection to the spanned length places the cursor after the last
                    // character.
                    int position = spannedText.length();
                    this.getEditTextView().setText(spannedText);
                    this.getEditTextView().setSelection(position);
                }

                this.getEditTextView().requestFocus();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Editable editable = this.getEditTextView().getText();
        String rawText = editable != null ? editable.toString() : null;
        String trimmedText;
        if (rawText != null) {
            trimmedText = StringsKt.trim(rawText).toString();
        } else {
            trimmedText = null;
        }

        // Trimmed text is stored, so leading and trailing spaces do not survive recreation; null
        // is stored when the editable is null.
        outState.putString("saved_state_entered_text", trimmedText);
    }

    public static final void startActivityForResult(Activity activity, int requestCode, String startingText) {
        Companion.startActivityForResult(activity, requestCode, startingText);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The result returns to the caller's onActivityResult with this requestCode.
         */
        public final void startActivityForResult(Activity activity, int requestCode, String startingText) {
            Intent intent = new Intent(activity, TextInputActivity.class);
            intent.putExtra("extra_starting_text", startingText);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
