/*
 * A validator row that shows an on/off switch and stores its state as the text "1" or "0". The
 * constructor reads an optional title attribute and inflates the switch layout. It then makes the
 * whole row, not the switch, take clicks. Each click toggles the switch, updates the stored text,
 * calls validateText (which always marks the field valid and notifies the inherited listener), and
 * then informs the optional toggle listener. setText works the other way: it sets the switch from
 * a "1" string and notifies the toggle listener without validating.
 */
package views;

import app.db.CompatUtils;
import app.resources.LayoutIds;
import app.resources.StyleIds;
import app.resources.StyleableIds;
import app.resources.ViewIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public class SwitchValidatorView extends ValidatorView {
    /**
     * Callback that receives the switch's new checked state after a row click or a setText call.
     */
    public interface OnSwitchToggledListener {
        void onSwitchToggled(boolean checked);
    }

    private SwitchCompat switchSetting;
    private ImageView resultImage;
    private ProgressBar progressBar;
    private TextView messageText;
    private TextView descriptionText;
    /**
     * Holds "1" or "0" after a click. setText stores whatever string it is given, so other values
     * are possible. It stays empty until either happens.
     */
    private String inputText = "";
    private OnSwitchToggledListener onSwitchToggledListener;
    /**
     * Empty by default; the switchTitle attribute replaces it when present, and it is then shown
     * in the description text.
     */
    private String switchTitle = "";

    /**
     * Delegates to the two-argument constructor, which inflates the layout.
     */
    public SwitchValidatorView(Context context) {
        this(context, null);
    }

    public SwitchValidatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray styledAttributes = getContext().obtainStyledAttributes(
                attrs, StyleableIds.ValidatorView);
        int attributeCount = styledAttributes.getIndexCount();
        // Scans only the attributes actually set on this view and stops at the first switchTitle
        // match, since that is the only attribute read here.
        for (int attributeIndex = 0; attributeIndex < attributeCount; ++attributeIndex) {
            int attr = styledAttributes.getIndex(attributeIndex);
            if (attr == StyleableIds.ValidatorView_switchTitle) {
                switchTitle = styledAttributes.getString(attr);
                break;
            }
        }
        // Recycling hands the TypedArray back for reuse, so it must come after the last getString
        // call.
        styledAttributes.recycle();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children directly, so every
        // findViewById call below depends on this step running first.
        inflater.inflate(LayoutIds.validator_view_switch, this);

        switchSetting = (SwitchCompat) findViewById(
                ViewIds.visibility_switch);
        // The whole row handles clicks, not the switch itself
        switchSetting.setClickable(false);
        // Removing focus as well keeps key and touch input on the row, so user input changes the
        // switch only through the row's click listener.
        switchSetting.setFocusable(false);
        switchSetting.setFocusableInTouchMode(false);

        this.resultImage = (ImageView) findViewById(ViewIds.validation_result);
        // Resource 0 hides the result image until a validation result sets one.
        setResultImageResource(0);
        this.progressBar = (ProgressBar) findViewById(ViewIds.validation_loader);
        progressBar.setVisibility(View.INVISIBLE);
        this.messageText = (TextView) findViewById(
                ViewIds.validation_switch_message_text);
        messageText.setVisibility(View.GONE);
        descriptionText = (TextView) findViewById(ViewIds.description);
        descriptionText.setText(switchTitle);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle flips the state before the reads below, so they see the new value: an
                // unchecked switch becomes checked and inputText becomes "1".
                switchSetting.toggle();
                if (switchSetting.isChecked()) {
                    inputText = "1";
                } else {
                    inputText = "0";
                }
                // This class's validateText ignores its argument. The call marks the field valid
                // and fires the inherited validation listener.
                validateText("");
                if (onSwitchToggledListener != null) {
                    onSwitchToggledListener.onSwitchToggled(switchSetting.isChecked());
                }
            }
        });
    }

    @Override
    public void forceValidate() {
        // A switch has no invalid state, so forcing validation only marks it valid. Unlike
        // validateText, it does not notify the listener.
        setValidationState(ValidationState.VALIDATED_TRUE, null);
    }

    public String getText() {
        return inputText;
    }

    @Override
    public boolean isFieldFocused() {
        return isFocused();
    }

    @Override
    public void setEnabled(boolean enabled) {
        switchSetting.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public void setMessageText(String messageText) {
        // Keeps the text in the inherited warningMessage field as well, then shows it with the
        // warning appearance.
        this.warningMessage = messageText;
        this.messageText.setText(messageText);
        setMessageTextAppearance(StyleIds.TextAppearance_ValidatorInputTextWarning);
        this.messageText.setVisibility(View.VISIBLE);
    }

    public void setMessageTextAppearance(int resId) {
        CompatUtils.setTextAppearanceCompat(messageText, getContext(), resId);
    }

    @Override
    public void setMessageTextVisibility(int visibility) {
        this.messageText.setVisibility(visibility);
    }

    public void setOnSwitchToggledListener(OnSwitchToggledListener onSwitchToggledListener) {
        this.onSwitchToggledListener = onSwitchToggledListener;
    }

    @Override
    public void setProgressBarVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public void setResultImageOnClickListener(View.OnClickListener resultListener) {
        this.resultImage.setOnClickListener(resultListener);
    }

    public void setResultImageResource(int resId) {
        // DRAWABLE_RES_VALID is treated like 0, so a valid result hides the image instead of
        // showing an icon; any other id is displayed.
        if (resId == DRAWABLE_RES_VALID || resId == 0) {
            this.resultImage.setVisibility(View.INVISIBLE);
            resultImage.setImageResource(0);
        } else {
            this.resultImage.setVisibility(View.VISIBLE);
            resultImage.setImageResource(resId);
        }
    }

    public void setText(String text) {
        this.inputText = text;
        // Only the exact string "1" checks the switch; null, "0" or any other value unchecks it,
        // while the raw string is kept in inputText.
        switchSetting.setChecked("1".equals(text));
        if (onSwitchToggledListener != null) {
            // Unlike a click, this path does not call validateText.
            onSwitchToggledListener.onSwitchToggled("1".equals(text));
        }
    }

    @Override
    public void validateText(String text) {
        setValidationState(ValidationState.VALIDATED_TRUE, null);
        if (listener != null) {
            listener.onInputValidated();
        }
    }
}
