/*
 * Inflates a two-button radio layout into a validator view and stores the checked button as a
 * one-letter value, "M" or "F". Checking a button calls setText with the letter and then
 * validateText, which always reports the field as valid and notifies the listener. setText also
 * works in the other direction: when called from outside, it checks the button that matches the
 * letter. The message text, progress bar and result image are children of the inflated layout, and
 * the overridden setters drive them.
 */
package views;

import app.db.CompatUtils;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Used to capture users gender
 */
public class RadioValidatorView extends ValidatorView {

    private ImageView resultImage;
    private ProgressBar progressBar;
    private RadioButton radioMale;
    private RadioButton radioFemale;
    private TextView messageText;
    private RadioGroup radioGroup;
    /**
     * Stays empty until a button is checked or setText is called; getText returns it unchanged.
     */
    private String inputText = "";

    /**
     * Delegates to the attribute-set constructor, which builds the layout and looks up the
     * children.
     */
    public RadioValidatorView(Context context) {
        this(context, null);
    }

    public RadioValidatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children to it, so the
        // findViewById calls below can find them.
        inflater.inflate(LayoutIds.validator_view_radio, this);

        resultImage = (ImageView) findViewById(ViewIds.validation_result);
        // A zero resource hides the result image from the start; see setResultImageResource.
        setResultImageResource(0);

        progressBar = (ProgressBar) findViewById(ViewIds.validation_loader);
        progressBar.setVisibility(View.INVISIBLE);

        messageText = (TextView) findViewById(ViewIds.validation_radio_message_text);
        messageText.setVisibility(View.GONE);

        radioGroup = (RadioGroup) findViewById(ViewIds.validation_radio);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == ViewIds.validation_radio_male) {
                    // setText checks the button that is already checked. CompoundButton ignores a
                    // setChecked call that does not change the state, so this does not fire the
                    // listener again.
                    setText("M");
                } else if (checkedId == ViewIds.validation_radio_female) {
                    setText("F");
                }

                // The argument is ignored by validateText, so every selection is reported as
                // valid.
                validateText("");
            }
        });

        radioMale = (RadioButton) findViewById(ViewIds.validation_radio_male);
        radioFemale = (RadioButton) findViewById(ViewIds.validation_radio_female);
    }

    @Override
    public void forceValidate() {
        // Sets the same valid state as validateText, but does not notify the listener.
        setValidationState(ValidationState.VALIDATED_TRUE, null);
    }

    @Override
    public String getText() {
        return inputText;
    }

    @Override
    public boolean isFieldFocused() {
        return radioGroup.isFocused();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A RadioGroup does not pass setEnabled on to its children, so each button is enabled or
        // disabled on its own.
        radioGroup.setEnabled(enabled);
        radioMale.setEnabled(enabled);
        radioFemale.setEnabled(enabled);
    }

    @Override
    public void setMessageText(String text) {
        messageText.setText(text);
    }

    @Override
    public void setMessageTextAppearance(int resId) {
        CompatUtils.setTextAppearanceCompat(messageText, getContext(), resId);
    }

    @Override
    public void setMessageTextVisibility(int visibility) {
        messageText.setVisibility(visibility);
    }

    @Override
    public void setProgressBarVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public void setResultImageOnClickListener(OnClickListener listener) {
        resultImage.setOnClickListener(listener);
    }

    @Override
    public void setResultImageResource(int resId) {
        // The valid drawable is handled like no image: the view is hidden and its image cleared.
        // Only other results show an icon.
        if (resId == DRAWABLE_RES_VALID || resId == 0) {
            resultImage.setVisibility(View.INVISIBLE);
            resultImage.setImageResource(0);
        } else {
            resultImage.setVisibility(View.VISIBLE);
            resultImage.setImageResource(resId);
        }
    }

    @Override
    public void setText(String inputText) {
        this.inputText = inputText;
        // Only "F" and "M" move the selection. Any other value, including an empty one, is stored
        // while the previously checked button stays checked. For example, setText("X") after "M"
        // leaves male checked while getText returns "X".
        if ("F".equals(inputText)) {
            radioFemale.setChecked(true);
        }
        if ("M".equals(this.inputText)) {
            radioMale.setChecked(true);
        }
    }

    @Override
    public void validateText(String hashedInputText) {
        setValidationState(ValidationState.VALIDATED_TRUE, null);
        if (listener != null) {
            listener.onInputValidated();
        }
    }
}
