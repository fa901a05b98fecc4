/*
 * Abstract RelativeLayout base for input fields that check their text against a server after a
 * pause in typing. validateText cancels any pending check, shows VALIDATING, and schedules a
 * runnable on isValidatingHandler that sends the field id and text as a request. The request's
 * callback goes through dispatchRequestResult into handleRequestResult, which posts back to the
 * handler and sets VALIDATED_TRUE or VALIDATED_FALSE. setValidationState stores the state, redraws
 * through the abstract hooks that subclasses implement, and notifies the listener. The request
 * handler is created when the view is attached, and the constructor copies XML attributes into
 * protected fields for subclasses to apply.
 */
package views;

import app.resources.DrawableIds;
import app.resources.StringResources;
import app.resources.StyleIds;
import app.resources.StyleableIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import app.command.CommandQueue;
import app.command.CommandRegistry;
import app.command.Request;

import java.util.Objects;

import app.db.ViewUtils;

public abstract class ValidatorView extends RelativeLayout {
    //*************  Properties Start  *************//
    private static final String LOG_TAG = "ValidatorView";
    /**
     * Passed to setResultImageResource for the NONE and VALIDATING states.
     */
    public static final int DRAWABLE_RES_NONE = 0;
    public static final int DRAWABLE_RES_VALID = DrawableIds.signup_valid;
    public static final int DRAWABLE_RES_INVALID = DrawableIds.signup_invalid;
    public static final int DRAWABLE_RES_DISABLED = DrawableIds.validator_view_disabled_image_resource;

    /**
     * Sent as the first request argument and compared with the first response argument. It is set
     * only from the fieldName attribute, so it stays null after the single-argument constructor or
     * when that attribute is absent.
     */
    private String field;

    /**
     * VALIDATION_DELAY_MILLIS - 1 second delay used for long running validation operations
     * to prevent them executing for every change event
     */
    protected static final long VALIDATION_DELAY_MILLIS = 1000L;

    /**
     * The ValidationState represents the state of this ValidatorView.
     * The state is used to determine the UI of the View.
     */
    public enum ValidationState {
        /**
         * NONE is set when the text is empty or the view is disabled. VALIDATING lasts from
         * scheduling until a matching response arrives.
         */
        NONE, VALIDATING, VALIDATED_TRUE, VALIDATED_FALSE
    }

    /**
     * The ValidationType represents different validation types of this ValidatorView.
     */
    public enum ValidationType {
        SIGNUP, // for signup
        PROFILE_EDITING //for profile editing
    }

    /**
     * The isValidated getters combine this with isEnabled(), so a disabled view reads as validated
     * true whatever is stored here.
     */
    private ValidationState state = ValidationState.NONE;

    /**
     * Field names selectable through the fieldName attribute.
     */
    protected static final String[] FIELDS = {
            "firstName",
            "lastName",
            "username",
            "schooluniversitywork",
            "mobileNumber",
            "birthday",
            "roomNick",
            "name"
    };

    /**
     * Stays null until the first onAttachedToWindow, and the scheduled check returns without
     * sending while it is null.
     */
    private CommandRegistry requestHandler;

    /**
     * Shown in the NONE, VALIDATING and VALIDATED_TRUE states. Assigning it directly does not
     * redraw, unlike setWarningMessage.
     */
    public String warningMessage; // shown below the field unless validation failed

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so both the delayed
     * check and the applied result run on that thread.
     */
    protected Handler isValidatingHandler = new Handler();
    /**
     * Holds the latest scheduled check so the next validateText call can cancel it.
     */
    private Runnable validate;
    protected OnValidationCompletedListener listener;

    protected String spinnerTitle = "";

    protected ValidationType validationType = ValidationType.SIGNUP;
    /**
     * handleRequestResult() applies a validation response from the server
     * on the handler's thread.
     *
     * @param args The response arguments: field, result ("0" when invalid) and an optional message
     */
    private void handleRequestResult(String[] args) {
        final String resultField = args[0];
        final String result = args[1];
        // The args are expected as [field, result, optional message]. With fewer than two
        // elements, this throws on the callback's thread.
        final String resultMessage = (args.length > 2) ? args[2] : null;
        // The checks run when the runnable executes, not when the response arrives. A response for
        // another field, or one that arrives while the view is disabled, is dropped.
        final Runnable o = new Runnable() {
            @Override
            public void run() {
                // String.valueOf turns a null field into "null", so a view without a field only
                // matches a response whose field is that literal text.
                if (resultField.equals(String.valueOf(getField(ValidatorView.this)))
                        && isEnabled()) {
                    // Only the exact string "0" means invalid. Any other value, for example "1" or
                    // "", counts as valid.
                    if (result.equals("0")) {
                        setValidationState(ValidationState.VALIDATED_FALSE, resultMessage);
                    } else {
                        setValidationState(ValidationState.VALIDATED_TRUE, resultMessage);
                    }
                }
            }
        };
        isValidatingHandler.post(o);
    }

    public String getFieldId() {
        return field;
    }

    public ValidationState getValidationState() {
        return state;
    }

    public boolean isValidatedFalse(){
        return state == ValidationState.VALIDATED_FALSE && isEnabled();
    }

    public boolean isValidatedTrue(){
        // A disabled view always counts as valid and never as failed or validating, so form-wide
        // checks pass over it.
        return state == ValidationState.VALIDATED_TRUE || !isEnabled();
    }

    public boolean isValidating(){
        return state == ValidationState.VALIDATING && isEnabled();
    }

    public static String getField(ValidatorView validatorView) {
        return validatorView.field;
    }

    /**
     * Static bridge through which the request callbacks in validateText reach the private result
     * handler.
     */
    public static void dispatchRequestResult(ValidatorView validatorView, String[] args) {
        validatorView.handleRequestResult(args);
    }

    @Override
    public void onAttachedToWindow() {
        // A new handler is created on each attach.
        requestHandler = CommandQueue.getInstance().createDefaultHandler();
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        if (requestHandler != null) {
            requestHandler.reset();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled profile-editing view hides the spinner and message and shows the disabled
        // image. Every other case goes to forceValidate. For a disabled signup view,
        // setValidatedAppearance then changes nothing, because it returns early when disabled.
        if(!enabled && validationType == ValidationType.PROFILE_EDITING){
            //Disable profile editing with disabled drawable
            setProgressBarVisibility(View.GONE);
            setMessageTextVisibility(View.GONE);
            setResultImageResource(DRAWABLE_RES_DISABLED);
        } else {
            //Revalidate signup and enable profile editing
            forceValidate();
        }
    }

    /**
     * Abstract methods that are implemented by concrete classes.
     */
    public abstract String getText();
    public abstract void setText(String text);
    public abstract void setMessageText(String text);
    public abstract void setMessageTextVisibility(int visibility);
    public abstract void setMessageTextAppearance(int textAppearanceId);
    public abstract void setProgressBarVisibility(int visibility);
    public abstract boolean isFieldFocused();
    public abstract void setResultImageResource(int imageResId);
    public abstract void setResultImageOnClickListener(View.OnClickListener onClickListener);

    /**
     * Subclasses decide how a check is restarted. setEnabled and setWarningMessage rely on it.
     */
    public abstract void forceValidate();

    public void setOnInputValidatedListener(OnValidationCompletedListener listener) {
        this.listener = listener;
    }

    public void setValidatedAppearance(ValidationState state, String message) {
        // Passes the message as the error text shown in the VALIDATED_FALSE state.
        setValidatedAppearance(state, getResources().getString(StringResources.general_warning), message);
    }

    public void setValidationState(ValidationState state, String message){
        // The state is stored before redrawing and notifying, so the getters already return it
        // inside the listener.
        this.state = state;
        setValidatedAppearance(state, message);
        // The listener fires only for the two final states and only while the view is enabled.
        if(this.listener != null && state != ValidationState.NONE
                && state != ValidationState.VALIDATING && isEnabled()) {
            listener.onInputValidated();
        }
    }

    public void setWarningMessage(String warningMessage) {
        this.warningMessage = warningMessage;
        forceValidate();
    }

    public void validateText(final String text) {
        // Each call cancels the pending check. For example, if "a" is typed at 0 ms and "ab" at
        // 400 ms, the first check is removed and only "ab" is sent, at 1400 ms.
        isValidatingHandler.removeCallbacks(validate);

        // Empty text or a disabled view resets to NONE and schedules nothing.
        if (ViewUtils.hasLength(text) && isEnabled()) {
            setValidationState(ValidationState.VALIDATING, null);

        //create the command to run after the delay
                validate = () -> {
                        if (requestHandler == null) {
                            return;
                        }
                        // validationType selects the command. Both branches send the field and
                        // then the text, and route the response through dispatchRequestResult.
                        switch (validationType) {
                            case PROFILE_EDITING:
                                //Profile editing
                                requestHandler.createRequestFor(CommandRegistry.fvCommand).addStringArg(field)
                                        .addStringArg(text).setListener(new Request.DefaultCallback() {
                                    @Override
                                    public boolean onResponse(String reqId, String[] args) {
                                        // A null args array throws here instead of reaching
                                        // handleRequestResult.
                                        dispatchRequestResult(ValidatorView.this, Objects.requireNonNull(args));
                                        return true;
                                    }

                                }).send();
                                break;
                            case SIGNUP:
                                //Signup
                                requestHandler.createRequestFor(CommandRegistry.regFvCommand).addStringArg(field).addStringArg(text)
                                        .setListener(new Request.DefaultCallback() {
                                            @Override
                                            public boolean onResponse(String reqId, String[] args) {
                                                dispatchRequestResult(ValidatorView.this, Objects.requireNonNull(args));
                                                return true;
                                            }

                                        }).send();
                                break;
                        }
                    };

            //delay the request to the server to give the user a chance to alter the input
            isValidatingHandler.postDelayed(validate, VALIDATION_DELAY_MILLIS);
        } else {
            setValidationState(ValidationState.NONE, null);
        }
    }

    public void setValidatedAppearance(ValidationState state, String warning, String error) {
        // While disabled, the stored state can still change, but the visible UI keeps its last
        // appearance.
        if(!isEnabled()) {
            return; //Don't change appearance when disabled
        }

        switch(state) {
            case NONE: //Hide message and images
                // NONE, VALIDATING and VALIDATED_TRUE differ only in the image and the spinner.
                // All three show warningMessage in the warning style when it has length.
                setResultImageResource(DRAWABLE_RES_NONE);
                setProgressBarVisibility(INVISIBLE);
                if(ViewUtils.hasLength(warningMessage)){
                    setMessageTextVisibility(VISIBLE);
                    setMessageTextAppearance(StyleIds.TextAppearance_ValidatorInputTextWarning);
                    setMessageText(warningMessage);
                } else {
                    setMessageTextVisibility(GONE);
                }
                break;
            case VALIDATING:
                //Hide images, show warning message and spinner
                setProgressBarVisibility(VISIBLE);
                setResultImageResource(DRAWABLE_RES_NONE);
                if(ViewUtils.hasLength(warningMessage)) {
                    setMessageTextVisibility(VISIBLE);
                    setMessageTextAppearance(StyleIds.TextAppearance_ValidatorInputTextWarning);
                    setMessageText(warningMessage);
                } else {
                    setMessageTextVisibility(GONE);
                }
                break;
            case VALIDATED_TRUE:
                //Show valid image and (optional) warning message:
                setResultImageResource(DRAWABLE_RES_VALID);
                setProgressBarVisibility(INVISIBLE);
                if(ViewUtils.hasLength(warningMessage)) {
                    setMessageTextVisibility(VISIBLE);
                    setMessageTextAppearance(StyleIds.TextAppearance_ValidatorInputTextWarning);
                    setMessageText(warningMessage);
                } else {
                    setMessageTextVisibility(GONE);
                }
                break;
            case VALIDATED_FALSE:
                //Show invalid image & error text in red:
                setResultImageResource(DRAWABLE_RES_INVALID);
                // If the error has no length, the message text keeps whatever content and
                // visibility it had before.
                if(ViewUtils.hasLength(error)) {
                    setMessageText(error);
                    setMessageTextAppearance(StyleIds.TextAppearance_ValidatorInputTextError);
                    setMessageTextVisibility(VISIBLE);
                }
                setProgressBarVisibility(INVISIBLE);
                break;
            default:
                break;
        }
    }

    //Text view attributes
    protected int inputType = 0;
    protected int imeOptions;
    protected int maxLength = -1;
    protected boolean password = false;
    protected CharSequence imeActionLabel;
    protected CharSequence hint = null;
    protected int typefaceIndex = -1;
    protected CharSequence digits = null; //Optional available characters to filter on
    protected Drawable inTextDrawable = null;
    protected int inTextDrawablePadding = 0;
    protected String contentDescription = "";

    /**
     * This constructor reads no attributes, so field stays null and validationType stays SIGNUP.
     */
    public ValidatorView(final Context context) {
        super(context);
    }

    public ValidatorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray array = getContext().obtainStyledAttributes(attrs, StyleableIds.ValidatorView);
        // The loop visits only the attributes actually set in XML or style, so each getter's
        // default rarely applies.
        final int N = array.getIndexCount();
        for (int i = 0; i < N; ++i) {
            final int attr = array.getIndex(i);
            if(attr == StyleableIds.ValidatorView_fieldName) {
                // The attribute value indexes FIELDS. For example, 2 gives "username", and a value
                // of 8 or more throws ArrayIndexOutOfBoundsException.
                field = FIELDS[array.getInt(attr, 0)];
            } else if (attr == StyleableIds.ValidatorView_inTextDrawableLeft){
                inTextDrawable = array.getDrawable(attr);
            } else if(attr == StyleableIds.ValidatorView_inTextDrawablePadding){
                inTextDrawablePadding = array.getDimensionPixelSize(attr, inTextDrawablePadding);
            } else if (attr == StyleableIds.ValidatorView_android_contentDescription) {
                contentDescription = array.getString(attr);
            } else if (attr == StyleableIds.ValidatorView_spinnerTitle) {
                spinnerTitle = array.getString(attr);
            } else if(attr == StyleableIds.ValidatorView_android_inputType){
                inputType = array.getInt(attr, 0);
            } else if(attr == StyleableIds.ValidatorView_android_imeOptions){
                imeOptions = array.getInt(attr,1);
            } else if(attr == StyleableIds.ValidatorView_android_maxLength){
                maxLength = array.getInt(attr, -1);
            } else if(attr == StyleableIds.ValidatorView_android_password){
                password = array.getBoolean(attr, false);
            } else if(attr == StyleableIds.ValidatorView_android_imeActionLabel){
                imeActionLabel = array.getText(attr);
            } else if (attr == StyleableIds.ValidatorView_android_hint){
                hint = array.getText(attr);
            } else if (attr == StyleableIds.ValidatorView_android_typeface){
                typefaceIndex = array.getInt(attr, -1);
            }  else if (attr == StyleableIds.ValidatorView_android_digits){
                digits = array.getText(attr);
            }  else if (attr == StyleableIds.ValidatorView_validationType){
                // Value 0 gives SIGNUP and 1 gives PROFILE_EDITING. Any other value throws.
                validationType = ValidationType.values()[array.getInt(attr, 0)];
            }
        }
        // The TypedArray is recycled once all attributes have been copied out, and it must not be
        // read after this.
        array.recycle();
    }

    /**
     * Called from setValidationState after a VALIDATED_TRUE or VALIDATED_FALSE state has been
     * drawn on an enabled view.
     */
    public interface OnValidationCompletedListener {
        void onInputValidated();
    }
}
