/*
 * Checks typed text against a regular expression held by the view and sets a NONE, false or true
 * validation state with the stored message.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;

import java.util.regex.Pattern;

public class LocalTextValidatorView extends TextValidatorView {
    private Pattern comparisonPattern;
    private String errorMessage;

    public LocalTextValidatorView(Context context) {
        super(context);
    }

    public LocalTextValidatorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public Pattern getComparison() {
        return comparisonPattern;
    }

    public void setComparison(String comparisonPatternString) {
        // A malformed pattern throws before the field changes. The current text is then rechecked
        // at once, so the state reflects the new rule.
        this.comparisonPattern = Pattern.compile(comparisonPatternString);
        validateText(getText());
    }

    public void setComparison(Pattern regex) {
        this.comparisonPattern = regex;
        validateText(getText());
    }

    public void setLocalMessageText(String localMessageText) {
        this.errorMessage = localMessageText;
    }

    @Override
    public void validateText(String text) {
        // Empty text is neither valid nor invalid, and only this case notifies the listener.
        if (text.length() == 0) {
            setValidationState(ValidationState.NONE, null);
            if (this.listener != null) {
                this.listener.onInputValidated();
            }
        } else if (this.comparisonPattern == null || !this.comparisonPattern.matcher(text).matches()) {
            setValidationState(ValidationState.VALIDATED_FALSE, this.errorMessage);
        } else {
            setValidationState(ValidationState.VALIDATED_TRUE, this.errorMessage);
        }
    }
}
