/*
 * Shows a choice as a read-only text field that opens a single-choice dialog when tapped, instead
 * of being typed into. The constructor inflates the layout and wires the touch and click
 * listeners. `setAdapter` must supply the choices before a tap can show anything. A pick in the
 * dialog goes through `onItemSet`, which is also the path `setItem` uses. `onItemSet` either shows
 * the label and marks the field validated, or clears the text and the item and resets the state.
 * `validateText` and `forceValidate` do nothing, so the validation state comes only from the
 * selected item.
 */
package views;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.db.ViewUtils;
import app.db.CompatUtils;
import app.db.IdLabel;

public class SpinnerValidatorView extends ValidatorView {
    protected ImageView resultImage;
    protected ProgressBar progressBar;
    protected TextView inputText;
    protected TextView messageText;
    protected Context context;

    protected ArrayAdapter<IdLabel> adapter;
    protected IdLabel item;

    /**
     * Delegates to the two-argument constructor, which inflates the layout.
     */
    public SpinnerValidatorView(Context context) {
        this(context, null);
    }

    public SpinnerValidatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context is kept because `showSpinner` and `setMessageTextAppearance` need it after
        // construction.
        this.context = context;
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.validator_view_spinner, this);

        resultImage = (ImageView) findViewById(ViewIds.validation_result);
        // Passing 0 takes the hiding branch of `setResultImageResource`, so the field starts with
        // no result icon.
        setResultImageResource(0);

        progressBar = (ProgressBar) findViewById(ViewIds.validation_loader);
        progressBar.setVisibility(ProgressBar.INVISIBLE);

        messageText = (TextView) findViewById(ViewIds.validation_spinner_message_text);
        messageText.setVisibility(View.GONE);

        inputText = (TextView) findViewById(ViewIds.validation_spinner_input);

        // A leading drawable and its padding are applied only when the inherited `inTextDrawable`
        // is non-null.
        if(inTextDrawable != null) {
            inputText.setCompoundDrawablesWithIntrinsicBounds(inTextDrawable, null, null, null);
            inputText.setCompoundDrawablePadding(inTextDrawablePadding);
        }

        inputText.setText("");
        // The hint takes precedence; the content description is used as the hint only when there
        // is no hint.
        if (ViewUtils.hasLength(hint)) inputText.setHint(hint);
        if (ViewUtils.hasLength(contentDescription)) {
            inputText.setContentDescription(contentDescription);
            if (!ViewUtils.hasLength(hint)) inputText.setHint(contentDescription);
        }

        // Returning false leaves the touch unconsumed, so the view's own handling still runs and
        // the click listener below still fires after focus is requested.
        inputText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                inputText.requestFocus();
                return false;
            }
        });

        inputText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSpinner();
            }
        });

        // A view that is focusable in touch mode uses its first tap to take focus rather than to
        // click; turning this off lets a single tap open the dialog.
        inputText.setFocusableInTouchMode(false);

    }

    /**
     * Does nothing until an adapter is set. `ArrayAdapter.getPosition` returns -1 when `item` is
     * null or not in the adapter, so the dialog then opens with no row checked.
     */
    private void showSpinner() {
        if(adapter != null){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(spinnerTitle);
            builder.setNegativeButton(android.R.string.cancel, null);

            builder.setSingleChoiceItems(adapter, adapter.getPosition(item),
                    new 	DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int position) {
                            // The chosen row is passed through `onItemSet`, so it gets the same
                            // non-empty check as `setItem`. Cancel has no listener and only closes
                            // the dialog, leaving `item` as it was.
                            onItemSet(adapter.getItem(position));
                            dlg.dismiss();
                        };

                    });


            builder.show();

        }
    }

    public void setAdapter(ArrayAdapter< IdLabel > adapter) {
        // Replacing the adapter does not clear the current `item` or the displayed text.
        this.adapter = adapter;
    }

    @Override
    public void setText(String s) {

        // Changes only the displayed text; `item` and the validation state stay as they were, so
        // `getText` and `getItem` can disagree afterwards.
        inputText.setText(s);
    }

    @Override
    public String getText() {
        return inputText.getText().toString();
    }

    @Override
    public void validateText(String s) {
        //Nothing
    }

    @Override
    public void forceValidate() {
        //Nothing
    }

    public void onItemSet(IdLabel item){
        // An item is accepted only if both its label and key are non-empty after trimming. For
        // example, a label of "  " fails the check, so the text is cleared, `item` becomes null
        // and the state returns to NONE. On success, the untrimmed label is shown.
        if(item != null && ViewUtils.hasLength(item.getLabel().trim()) && ViewUtils.hasLength(item.getKey().trim())) {
            inputText.setText(item.getLabel());
            this.item = item;
            setValidationState(ValidatorView.ValidationState.VALIDATED_TRUE,null);
        }
        else{
            inputText.setText("");
            this.item = null;
            setValidationState(ValidatorView.ValidationState.NONE,null);
        }

    }

    public IdLabel getItem(){
        return item;
    }

    public void setItem(IdLabel item){
        onItemSet(item);
    }

    @Override
    public void setMessageText(String messageText) {
        this.messageText.setText(messageText);
    }

    @Override
    public void setMessageTextAppearance(int messageTextAppearanceResId) {
        CompatUtils.setTextAppearanceCompat(this.messageText, context, messageTextAppearanceResId);
    }

    @Override
    public void setMessageTextVisibility(int messageTextVisibility) {
        messageText.setVisibility(messageTextVisibility);
    }

    @Override
    public void setProgressBarVisibility(int progressBarVisibility) {
        this.progressBar.setVisibility(progressBarVisibility);
    }

    @Override
    public void setResultImageOnClickListener(View.OnClickListener onClickListener) {
        resultImage.setOnClickListener(onClickListener);
    }

    @Override
    public void setResultImageResource(int resId){
        // Both 0 and the inherited `DRAWABLE_RES_VALID` hide the icon and clear its image, so a
        // valid result shows no icon.
        if(resId == DRAWABLE_RES_VALID || resId == 0){
            resultImage.setVisibility(INVISIBLE);
            resultImage.setImageResource(0);
        } else {
            resultImage.setVisibility(VISIBLE);
            resultImage.setImageResource(resId);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        inputText.setEnabled(enabled);
    }

    @Override
    public boolean isFieldFocused() {
        // Always false here, unlike `isFocused`, which reports the inner text field's focus.
        return false;
    }

    @Override
    public void clearFocus() {
        inputText.clearFocus();
    }

    @Override
    public boolean isFocused() {
        return inputText.isFocused();
    }
}
