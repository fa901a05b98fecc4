/*
 * A validator row that wraps an EditText with a result icon, a progress spinner and a message
 * line. The constructor inflates the text layout and applies input settings held in inherited
 * fields, such as input type, IME options, length limit, password masking, hint, accepted digits
 * and typeface. One internal TextWatcher is registered on the EditText. It forwards every event to
 * watchers added through addTextChangedListener and, after each change, calls validateText with
 * the new text before forwarding. Most other methods delegate directly to the EditText or the
 * status views.
 */
package views;

import app.db.ViewUtils;
import app.db.CompatUtils;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TextValidatorView extends ValidatorView {

    /**
     * Values of the inherited typefaceIndex that select a typeface; any other non-negative value
     * leaves the typeface null.
     */
    private static final int SANS = 1;
    private static final int SERIF = 2;
    private static final int MONOSPACE = 3;

    protected EditText inputText;
    private ImageView resultImage;
    private ProgressBar progressBar;
    private TextView messageText;
    /**
     * Created lazily by addTextChangedListener. Null means no extra watchers, which the internal
     * watcher checks before each loop.
     */
    private List<TextWatcher> textWatchers;

    public TextValidatorView(Context context) {
        this(context, null);
    }

    public TextValidatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.validator_view_text, this);

        this.resultImage = (ImageView) findViewById(ViewIds.validation_result);
        setResultImageResource(0);
        this.progressBar = (ProgressBar) findViewById(ViewIds.validation_loader);
        progressBar.setVisibility(View.INVISIBLE);
        this.messageText = (TextView) findViewById(ViewIds.validation_text_message_text);
        messageText.setVisibility(View.GONE);
        this.inputText = (EditText) findViewById(ViewIds.validation_text_input_text);
        // The optional drawable goes on the left side, spaced from the text by the inherited
        // padding.
        if (inTextDrawable != null) {
            inputText.setCompoundDrawablesWithIntrinsicBounds(inTextDrawable, null, null, null);
            inputText.setCompoundDrawablePadding(inTextDrawablePadding);
        }

        inputText.setFocusable(true);
        inputText.setFocusableInTouchMode(true);
        inputText.setText("");

        inputText.setInputType(inputType);

        inputText.setImeOptions(imeOptions);
        // A negative maxLength means no limit. A non-negative value replaces any existing filters
        // with a single length filter.
        if (maxLength >= 0) {
            inputText.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(maxLength)
            });
        }
        // Applied after setInputType, which can itself change the transformation method, so the
        // masking set here is not overwritten.
        if (password) {
            inputText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        if (imeActionLabel != null) {
            // The custom label is bound to the Go action id, whatever imeOptions were set above.
            inputText.setImeActionLabel(imeActionLabel, EditorInfo.IME_ACTION_GO);
        }
        if (ViewUtils.hasLength(hint)) {
            inputText.setHint(hint);
        }
        if (ViewUtils.hasLength(contentDescription)) {
            inputText.setContentDescription(contentDescription);
            // Without its own hint, the content description also serves as the visible hint.
            if (!ViewUtils.hasLength(hint)) {
                inputText.setHint(contentDescription);
            }
        }
        if (digits != null) {
            // Limits typed characters to those in digits by replacing the key listener.
            inputText.setKeyListener(DigitsKeyListener.getInstance(digits.toString()));
        }
        if (typefaceIndex >= 0) {
            Typeface typeface = null;
            // typefaceIndex 0 matches no case, so setTypeface receives null.
            switch (typefaceIndex) {
                case SANS:
                    typeface = Typeface.SANS_SERIF;
                    break;
                case SERIF:
                    typeface = Typeface.SERIF;
                    break;
                case MONOSPACE:
                    typeface = Typeface.MONOSPACE;
                    break;
            }
            inputText.setTypeface(typeface);
        }
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textWatchers != null) {
                    for (TextWatcher w : textWatchers) {
                        w.onTextChanged(s, start, before, count);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (textWatchers != null) {
                    for (TextWatcher w : textWatchers) {
                        w.beforeTextChanged(s, start, count, after);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Validation is started before the added watchers receive afterTextChanged.
                validateText(s.toString());
                if (textWatchers != null) {
                    for (TextWatcher w : textWatchers) {
                        w.afterTextChanged(s);
                    }
                }
            }
        });
    }

    public void addTextChangedListener(TextWatcher watcher) {
        // Watchers are kept and called in registration order; adding the same watcher twice makes
        // it run twice.
        if (textWatchers == null) {
            textWatchers = new ArrayList<>();
        }
        textWatchers.add(watcher);
    }

    @Override
    public void forceValidate() {
        String inputTextString = inputText.getText().toString();
        // Only text for which ViewUtils.hasLength holds is validated; otherwise the state is left
        // unchanged.
        if (ViewUtils.hasLength(inputTextString)) {
            validateText(inputTextString);
        }
    }

    public int getInputType() {
        return inputText.getInputType();
    }

    public String getText() {
        return inputText.getText().toString();
    }

    @Override
    public boolean isEnabled() {
        // Reports the EditText's state, which setEnabled keeps in step with the row.
        return inputText.isEnabled();
    }

    @Override
    public boolean isFieldFocused() {
        return inputText.isFocused();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        inputText.setEnabled(enabled);
    }

    public void setFilters(InputFilter[] filters) {
        inputText.setFilters(filters);
    }

    public void setInputType(int type) {
        inputText.setInputType(type);
        // Mask the text when the class and variation denote a masked password
        int variation = type & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        if (variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) {
            inputText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    public void setKeyListener(KeyListener listener) {
        inputText.setKeyListener(listener);
    }

    @Override
    public void setMessageText(String messageText) {
        this.messageText.setText(messageText);
    }

    public void setMessageTextAppearance(int resId) {
        CompatUtils.setTextAppearanceCompat(messageText, getContext(), resId);
    }

    public void setMessageTextVisibility(int visibility) {
        this.messageText.setVisibility(visibility);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        inputText.setOnEditorActionListener(listener);
    }

    public void setProgressBarVisibility(int visibility) {
        this.progressBar.setVisibility(visibility);
    }

    public void setResultImageOnClickListener(View.OnClickListener resultListener) {
        resultImage.setOnClickListener(resultListener);
    }

    public void setResultImageResource(int resId) {
        // Unlike the switch and colour views, DRAWABLE_RES_VALID is shown here; only 0 hides the
        // image.
        if (resId == 0) {
            this.resultImage.setVisibility(View.INVISIBLE);
            resultImage.setImageResource(0);
        } else {
            this.resultImage.setVisibility(View.VISIBLE);
            resultImage.setImageResource(resId);
        }
    }

    public void setText(String text) {
        // Setting the text fires the internal watcher, so validation runs just as if the user had
        // typed the text.
        inputText.setText(text);
        if (text != null) {
            // Moves the cursor to the end of the new text; this step is skipped for null.
            inputText.setSelection(inputText.length());
        }
    }

    public void setTextHint(CharSequence hint) {
        // Keeps the hint in the inherited field as well as on the EditText.
        this.hint = hint;
        inputText.setHint(this.hint);
    }
}
