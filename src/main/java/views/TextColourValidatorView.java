/*
 * A spinner-based validator for choosing a text colour from a string-array resource; it shows the
 * chosen name tinted in that colour. The constructor builds one IdLabel per array entry, keyed by
 * its position as a string, and gives them to a single-choice adapter. onItemSet and
 * setTextColourIndex both turn an index into a tinted label in the inherited input field and
 * record it in textColourIndex, where -1 means no colour is chosen.
 */
package views;

import app.db.ViewUtils;
import app.db.IdLabel;
import app.resources.ArrayIds;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import text.ColorParser;

public class TextColourValidatorView extends SpinnerValidatorView {
    private int textColourIndex;
    private String[] colourNames;
    private ArrayList<IdLabel> textColourArrayList;

    public TextColourValidatorView(Context context) {
        super(context, null);
    }

    public TextColourValidatorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        colourNames = this.getResources().getStringArray(ArrayIds.pref_text_colour_array);

        // -1 marks no colour selected; getTextColourIndex returns it until an item is set.
        textColourIndex = -1;
        textColourArrayList = new ArrayList<>();
        for (int i = 0; i < colourNames.length; ++i) {
            // The key is the array position as a string, so the third name gets key "2"; onItemSet
            // parses the key back into an index into colourNames.
            textColourArrayList.add(new IdLabel(String.valueOf(i), colourNames[i]));
        }
        ArrayAdapter<IdLabel> adapter = new ArrayAdapter<>(context,
                android.R.layout.select_dialog_singlechoice, textColourArrayList);
        setAdapter(adapter);
    }

    @Override
    public String getText() {
        return inputText.getText().toString();
    }

    public int getTextColourIndex() {
        return textColourIndex;
    }

    @Override
    public boolean isFieldFocused() {
        return false;
    }

    @Override
    public void onItemSet(IdLabel item) {
        // Key and label must both have length after trimming; otherwise the selection is cleared
        // and the validation state is reset to NONE.
        if (item != null && ViewUtils.hasLength(item.getLabel().trim())
                && ViewUtils.hasLength(item.getKey().trim())) {
            // The parsed key doubles as the index into colourNames, so keys must come from the
            // list built in the constructor.
            int colourIndex = Integer.parseInt(item.getKey());
            textColourIndex = colourIndex;
            this.item = item;
            String colourName = colourNames[colourIndex];
            SpannableStringBuilder ssb = new SpannableStringBuilder(colourName);
            // Index 0 is left untinted. Every other index gets a foreground span over the whole
            // name, using the colour ColorParser returns for that index.
            if (textColourIndex != 0) {
                ssb.setSpan(new ForegroundColorSpan(ColorParser.getColour(textColourIndex)),
                        0, colourName.length(), 0);
            }
            inputText.setText(ssb);
            setValidationState(ValidationState.VALIDATED_TRUE, null);
        } else {
            textColourIndex = -1;
            this.item = null;
            inputText.setText("");
            setValidationState(ValidationState.NONE, null);
        }
    }

    @Override
    public void setMessageText(String messageText) {
        this.messageText.setText(messageText);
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
    public void setResultImageOnClickListener(View.OnClickListener resultListener) {
        resultImage.setOnClickListener(resultListener);
    }

    @Override
    public void setResultImageResource(int resId) {
        if (resId == DRAWABLE_RES_VALID || resId == 0) {
            this.resultImage.setVisibility(View.INVISIBLE);
            resultImage.setImageResource(0);
        } else {
            this.resultImage.setVisibility(View.VISIBLE);
            resultImage.setImageResource(resId);
        }
    }

    @Override
    public void setText(String text) {
        inputText.setText(text);
    }

    public void setTextColourIndex(int textColourIndex) {
        this.textColourIndex = textColourIndex;
        // Passing -1 clears the selection through setItem(null) and leaves the input text as it
        // was. Any other value must be a valid index into colourNames.
        if (textColourIndex != -1) {
            this.setItem(new IdLabel(String.valueOf(textColourIndex),
                    colourNames[textColourIndex]));
            String colourName = colourNames[textColourIndex];
            SpannableStringBuilder ssb = new SpannableStringBuilder(colourName);
            if (textColourIndex != 0) {
                ssb.setSpan(new ForegroundColorSpan(ColorParser.getColour(textColourIndex)),
                        0, colourName.length(), 0);
            }
            inputText.setText(ssb);
            // Only the validated appearance is applied here, whereas onItemSet calls
            // setValidationState.
            setValidatedAppearance(ValidationState.VALIDATED_TRUE, null, null);
        } else {
            this.setItem(null);
        }
    }
}
