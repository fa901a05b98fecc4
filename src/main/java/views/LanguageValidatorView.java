/*
 * Adapts a spinner-based validator for picking a language. It keeps the chosen item as a NamePair,
 * mirrors it to and from the spinner's IdLabel, and passes message, progress, result-icon and text
 * calls directly to the inherited child views.
 */
package views;

import app.contacts.NamePair;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.db.IdLabel;

public class LanguageValidatorView extends SpinnerValidatorView {
    /**
     * Selected language, or null when nothing is chosen; both onItemSet and setLanguage keep it
     * current.
     */
    private NamePair language;

    public LanguageValidatorView(Context context) {
        super(context);
    }

    public LanguageValidatorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public NamePair getLanguage() {
        return language;
    }

    @Override
    public String getText() {
        return inputText.getText().toString();
    }

    @Override
    public void onItemSet(IdLabel idLabel) {
        if (idLabel == null) {
            this.language = null;
        } else {
            // The IdLabel key becomes the pair's key and its label the pair's value, the reverse
            // of the mapping in setLanguage.
            this.language = new NamePair(idLabel.getKey(), idLabel.getLabel());
        }

        // The field is set before the superclass handles the item, so getLanguage already returns
        // the new value during that handling.
        super.onItemSet(idLabel);
    }

    @Override
    public boolean isFieldFocused() {
        // Always reports unfocused, whatever the spinner's state.
        return false;
    }

    public void setLanguage(NamePair language) {
        this.language = language;
        if (language != null) {
            setItem(new IdLabel(language.getKey(), language.getValue()));
        } else {
            setItem(null);
        }
    }

    @Override
    public void setMessageText(String localMessageText) {
        this.messageText.setText(localMessageText);
    }

    @Override
    public void setMessageTextVisibility(int visibility) {
        this.messageText.setVisibility(visibility);
    }

    @Override
    public void setProgressBarVisibility(int visibility) {
        this.progressBar.setVisibility(visibility);
    }

    @Override
    public void setResultImageOnClickListener(OnClickListener onClickListener) {
        this.resultImage.setOnClickListener(onClickListener);
    }

    @Override
    public void setResultImageResource(int id) {
        // A valid result and an id of 0 both hide the icon. INVISIBLE keeps its layout space, and
        // clearing the image drops the old drawable.
        if (id == ValidatorView.DRAWABLE_RES_VALID || id == 0) {
            this.resultImage.setVisibility(View.INVISIBLE);
            this.resultImage.setImageResource(0);
        } else {
            this.resultImage.setVisibility(View.VISIBLE);
            this.resultImage.setImageResource(id);
        }
    }

    @Override
    public void setText(String text) {
        this.inputText.setText(text);
    }
}
