/*
 * Validator view whose setEnabled toggles only its inner input field and skips the superclass
 * call, so the outer view's own enabled flag never changes.
 */
package im.twogo.godroid.vip.verification;

import android.content.Context;
import android.util.AttributeSet;

import views.TextValidatorView;

public final class MobileNumberValidatorView extends TextValidatorView {
    public MobileNumberValidatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        inputText.setEnabled(enabled);
    }
}
