/*
 * Shows a city field as a read-only text view inside a ValidatorView. Tapping the field sends the
 * event to a registered listener instead of opening the field for typing. The value comes only
 * from setCity, which shows the city's label and marks the field validated. The constructor
 * inflates the layout into this view, finds its children and applies the inherited hint, content
 * description and leading drawable. forceValidate does nothing, so the validation state changes
 * only through setCity or the base class.
 */
package views;

import app.contacts.City;

import app.resources.ViewIds;
import app.resources.LayoutIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.db.CompatUtils;
import app.db.ViewUtils;

public class CityValidatorView extends ValidatorView {

    /**
     * Holds the last city given to setCity; it stays null until then, and setText does not change
     * it.
     */
    private City city;

    public City getCity() {
        return city;
    }

    /**
     * Reports false unconditionally, whatever focus the inner text view has.
     */
    @Override public boolean isFieldFocused() {
        return false;
    }

    @Override public void setProgressBarVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    public interface CityFieldOnCickListener {
        void onCityFieldClick();
    }

    private TextView inputText;

    private TextView messageText;

    private ProgressBar progressBar;
    private ImageView resultImage;

    private CityFieldOnCickListener onClickListener;

    /**
     * Delegates to the two-argument constructor, which inflates the layout.
     */
    public CityValidatorView(Context context) { this(context, null); }

    public CityValidatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This view is the root of the inflated layout, so the children become its own and the
        // findViewById calls below resolve them.
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) context.getSystemService(inflater);
        li.inflate(LayoutIds.validator_view_city, this);

        resultImage = findViewById(ViewIds.validation_result);
        // Passing 0 takes the hiding branch of setResultImageResource, so the result icon starts
        // invisible.
        setResultImageResource(0);

        progressBar = findViewById(ViewIds.validation_loader);
        progressBar.setVisibility(View.INVISIBLE);

        messageText = findViewById(ViewIds.validation_city_message_text);
        messageText.setVisibility(View.GONE);

        inputText = findViewById(ViewIds.validation_city_input_text);

        // inTextDrawable, inTextDrawablePadding, hint and contentDescription are inherited fields;
        // the drawable goes on the left, and the padding is applied only when a drawable exists.
        if (inTextDrawable != null) {
            inputText.setCompoundDrawablesWithIntrinsicBounds(inTextDrawable,
                    null, null, null);
            inputText.setCompoundDrawablePadding(inTextDrawablePadding);
        }

        inputText.setText("");


        if (ViewUtils.hasLength(hint)) {
            inputText.setHint(hint);
        }

        if (ViewUtils.hasLength(contentDescription)) {
            inputText.setContentDescription(contentDescription);
            // The content description is used as the hint only when no hint was given.
            if (!ViewUtils.hasLength(hint)) {
                inputText.setHint(contentDescription);
            }
        }

        // Turning off focus in touch mode keeps a tap from entering edit focus; the value arrives
        // through the click listener and setCity.
        inputText.setFocusableInTouchMode(false);
        inputText.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // Returning false passes the touch on, so the click listener below still fires.
                getInputText(CityValidatorView.this).requestFocus();
                return false;
            }
        });

        inputText.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // With no listener registered, a click does nothing.
                if (getOnClickListener(CityValidatorView.this) != null) {
                    getOnClickListener(CityValidatorView.this).onCityFieldClick();
                }
            }
        });

    }

    public static TextView getInputText(CityValidatorView cityValidatorView) {
        return cityValidatorView.inputText;
    }

    public static CityFieldOnCickListener getOnClickListener(CityValidatorView cityValidatorView) {
        return cityValidatorView.onClickListener;
    }

    @Override
    public String getText() {
        return inputText.getText().toString();
    }

    /**
     * city must not be null, because its label is read at once; the validation message is passed
     * as null.
     */
    public void setCity(City city) {
        this.city = city;
        this.setText(city.getLabel());
        setValidationState(ValidationState.VALIDATED_TRUE, null);
    }

    public void setCityFieldOnCickListener(CityFieldOnCickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Left empty, because the field has no typed input to check.
     */
    @Override
    public void forceValidate() {
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The inner view is disabled too, so it stops delivering clicks to the listener.
        inputText.setEnabled(enabled);
    }

    @Override
    public void setText(String text) {

        // Changes only the displayed text; the stored city and the validation state stay as they
        // are.
        this.inputText.setText(text);

    }

    @Override
    public void setMessageText(String text) {

        messageText.setText(text);
    }

    @Override
    public void setMessageTextAppearance(int resId) {
        CompatUtils.setTextAppearanceCompat(messageText, this.getContext(), resId);
    }

    @Override
    public void setMessageTextVisibility(int visibility) {
        messageText.setVisibility(visibility);
    }

    @Override
    public void setResultImageOnClickListener(OnClickListener onClickListener) {
        resultImage.setOnClickListener(onClickListener);
    }

    @Override
    public void setResultImageResource(int resId) {

        if (resId == ValidatorView.DRAWABLE_RES_VALID || resId == 0) { // If res id signifies valid or no image then hide image
            resultImage.setVisibility(View.INVISIBLE);
            resultImage.setImageResource(0);
        } else { // Otherwise show result
            // Any other resource is shown; the valid and empty cases above use INVISIBLE, so the
            // icon keeps its layout space.
            resultImage.setVisibility(View.VISIBLE);
            resultImage.setImageResource(resId);
        }

    }


}
