package views;

import app.contacts.EmoticonModel;

import app.resources.AttrIds;
import app.resources.Dimens;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.lang.ref.WeakReference;

import androidx.appcompat.widget.AppCompatEditText;

import app.db.BitmapSpan;
import app.db.CompatUtils;
import app.db.ViewUtils;

public class EmoticonKeyboardEditText extends AppCompatEditText {


    /**
     * A {@link TextWatcher} implementation which listens for emoticon span changes. When a
     * deletion of a span is detected, the span's content is automatically removed in the
     * {@link android.text.Editable} object.
     */
    public static class EmoticonTextWatcher implements TextWatcher {
        private final WeakReference<EditText> editTextReference;
        private boolean emoticonDeletionDetected = false;
        private boolean removeSpan = false;
        private int emoStart = 0;
        private int emoEnd = 0;

        public EmoticonTextWatcher(EditText editText) {
            editTextReference = new WeakReference<>(editText);
        }


        @Override
        public void afterTextChanged(Editable editable) {
            if (emoticonDeletionDetected) {
                EditText editText = editTextReference.get();
                if (editText != null) {
                    editText.removeTextChangedListener(this);
                    // replace the rest of the emoticon span string with an empty string
                    editable.replace(emoStart, emoEnd - 1, "");
                    emoticonDeletionDetected = false;
                    editText.addTextChangedListener(this);
                }
            } else if (removeSpan) {
                EditText editText = editTextReference.get();
                if (editText != null) {
                    editText.removeTextChangedListener(this);
                    // retrieve all the span objects in the text
                    ImageSpan[] spans = editable.getSpans(emoStart, editable.length(), ImageSpan.class);
                    ImageSpan resultSpan = null;
                    // retrieve the emoticon span with the start position at 
                    // emoStart
                    for (ImageSpan span : spans) {
                        if (editable.getSpanStart(span) == emoStart) {
                            resultSpan = span;
                            break;
                        }
                    }
                    // remove the span from the text
                    editable.removeSpan(resultSpan);
                    removeSpan = false;
                    editText.addTextChangedListener(this);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            if (count == 0 && start == text.length() && after > 0) {
                // The case for handling when a span (an emoticon) is added
            } else if (count == 0 && start == 0 && after > 0) {
                // The case for handling when a span is added to the first 
                // position
            } else if (count > 0 && start == 0 && after > 0) {
                // The case for handling when content at the beginning is
                // replaced
            } else if (count == text.length() && start == 0 && after == 0) {
                // The case for handling when all the content is removed
            } else if (count == 0 && start > 0 && after >= 1) {
                // The case for handling an input of a char inside or right
                // before an existing span
                SpannableStringBuilder buffer = new SpannableStringBuilder(text);

                // get all the existing spans in this text
                ImageSpan[] spans = buffer.getSpans(start, text.length(), ImageSpan.class);
                for (ImageSpan span : spans) {
                    int spanStart = buffer.getSpanStart(span);
                    int spanEnd = buffer.getSpanEnd(span);
                    // goes here only when a character is inputted inside,
                    // or at the exact starting position of, a span  
                    if (start >= spanStart && start <= spanEnd) {
                        emoStart = spanStart;
                        emoEnd = spanEnd;
                        if (spanStart == start) {
                            // entered right before the span, no deletion needed
                        } else if (spanStart < start) {
                            // entered right in the middle, remove the span
                            removeSpan = true;
                            emoEnd = spanEnd + (1 + after);
                        }
                        break;
                    }
                }

            } else if (count > 1 && start >= 0 && after == 0) {
                // The case for handling deletion of existing contents by 
                // highlighting.
                SpannableStringBuilder buffer = new SpannableStringBuilder(text);

                // get all the existing spans in this text
                ImageSpan[] spans = buffer.getSpans(start, text.length(), ImageSpan.class);
                for (ImageSpan span : spans) {
                    int spanStart = buffer.getSpanStart(span);
                    int spanEnd = buffer.getSpanEnd(span);
                    if (start >= spanStart && start <= spanEnd) {
                        emoStart = spanStart;
                        emoEnd = spanEnd;
                        if (spanStart == start && start + count == spanEnd) {
                            // including the span (the emoticon span), no deletion needed 
                            break;
                        } else if (spanStart == start && start + count <= spanEnd) {
                            // remove the span if the preceding part of the span is removed
                            removeSpan = true;
                            emoEnd = spanStart + (1 + ((spanEnd - spanStart) - count));
                            break;
                        }
                    }
                }
            } else {
                // The case for handling when an ongoing deletion is done.
                SpannableStringBuilder buffer = new SpannableStringBuilder(text);


                // get all the existing spans in this text
                ImageSpan[] spans = buffer.getSpans(start, text.length(), ImageSpan.class);
                for (ImageSpan span : spans) {
                    int spanStart = buffer.getSpanStart(span);
                    int spanEnd = buffer.getSpanEnd(span);
                    // at the exact ending position of the span, removing the 
                    // last character of the span as well 
                    if (start == spanEnd - 1) {
                        emoStart = spanStart;
                        emoEnd = spanEnd;
                        emoticonDeletionDetected = true;
                        break;
                    }
                    // in the middle of a span, or at the exact starting
                    // position of the span 
                    else if (start >= spanStart && start < spanEnd) {
                        emoStart = spanStart;
                        emoEnd = spanEnd;
                        removeSpan = true;
                    }
                }
            }

        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }
    }


    /**
     * State flag for indicating whether the emoticon selection mode is active.
     */
    private boolean isEmoSelectionMode = false;
    /**
     * State flag for indicating if an "MotionEvent.ACTION_DOWN" on the right
     * drawable is detected by the touch listener.
     */
    private boolean actionDownOnRightDrawable = false;


    private final int rightDrawableWidth;
    private final int rightDrawableTouchableAreaLeftPadding;
    private final int rightDrawableTouchableAreaWidth;
    private final int emoUnselectedIconId;
    private final int emoSelectedIconId;
    private final int keyboardUnselectedIconId;
    private final int keyboardSelectedIconId;
    /**
     * Listener for right drawable clicks. 
     */
    private RightDrawableClickedListener rightDrawableClickedListener;
    private TextAreaClickedListener textAreaClickedListener;

    private EmoticonTextWatcher emoticonTextWatcher;

    public EmoticonKeyboardEditText(Context context) {
        this(context, null);
    }

    public EmoticonKeyboardEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmoticonKeyboardEditText(final Context context,
                                    AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(AttrIds.emoEditTextEmoticonUnselected, typedValue, false);
        emoUnselectedIconId = typedValue.data;
        context.getTheme().resolveAttribute(AttrIds.emoEditTextEmoticonSelected, typedValue, false);
        emoSelectedIconId = typedValue.data;
        context.getTheme().resolveAttribute(AttrIds.emoEditTextKeyboardUnselected, typedValue, false);
        keyboardUnselectedIconId = typedValue.data;
        context.getTheme().resolveAttribute(AttrIds.emoEditTextKeyboardSelected, typedValue, false);
        keyboardSelectedIconId = typedValue.data;

        resetRightDrawableButton();

        // The width (in pixels) of the intrinsic width of the drawable used
        rightDrawableWidth = (CompatUtils.getDrawableCompat(getContext(), emoUnselectedIconId)).getIntrinsicWidth();
        // The distance (in pixels) between the left edge of the touchable 
        // area and the left edge of the drawable
        rightDrawableTouchableAreaLeftPadding = getResources().getDimensionPixelSize(Dimens.TwogoEditTextTouchableAreaLeftPadding);
        // The width (in pixels) of the touchable area around the drawable
        rightDrawableTouchableAreaWidth =
                rightDrawableWidth + rightDrawableTouchableAreaLeftPadding;

        emoticonTextWatcher = new EmoticonTextWatcher(this);
        addTextChangedListener(emoticonTextWatcher);
    }

    public void insertEmoticonAtCurrentSelection(int groupId, int emoticonId){
        int startPosition = getSelectionStart();
        int endPosition = getSelectionEnd();

        String emoticonText = "\u0000" + EmoticonModel.getInstance().getText(groupId, emoticonId) + "\u0000";
        SpannableStringBuilder spannableStringBuffer = new SpannableStringBuilder(emoticonText);

        int spanStart = 0;
        int spanEnd = emoticonText.length();

        Bitmap bitmap = EmoticonModel.getInstance().getBitmap(String.valueOf(groupId), String.valueOf(emoticonId), EmoticonModel.EmoticonType.INLINE_EMO);

        spannableStringBuffer.setSpan(new BitmapSpan(getContext(),bitmap, String.valueOf(groupId), String.valueOf(emoticonId)), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getText().replace(startPosition, endPosition, spannableStringBuffer);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        final int imeActions = outAttrs.imeOptions;
        if ((outAttrs.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_TEXT_FLAG_MULTI_LINE))
                == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                && (imeActions & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEND) {
            // multi-line text with a send action: let the IME show the action
            outAttrs.imeOptions = imeActions & ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return conn;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (emoticonTextWatcher == null) {
            emoticonTextWatcher = new EmoticonTextWatcher(this);
            addTextChangedListener(emoticonTextWatcher);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (emoticonTextWatcher != null) {
            removeTextChangedListener(emoticonTextWatcher);
            emoticonTextWatcher = null;
        }
    }

    /**
     * Detect paste button clicked in an edit text
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste){
            onTextPaste();
        }

        return super.onTextContextMenuItem(id);
    }

    public void onTextPaste(){
        final CharSequence text = getText();

        post(new Runnable() {

            @Override
            public void run() {
                setText("");
                SpannableStringBuilder ssb = new SpannableStringBuilder(text);

                ImageSpan spans[] = ssb.getSpans(0, ssb.length(), ImageSpan.class);
                for (ImageSpan span : spans) {
                    ssb.removeSpan(span);
                }

                setText(ViewUtils.formatTextWithOptions(ssb, true, true, false, true));

                setSelection(getText().length());
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isEnabled()){
            return false;
        }

        // If the event happened in the right drawable
        if (event.getX() > getWidth() - rightDrawableTouchableAreaWidth
                && event.getY() > 0 && event.getY() < getHeight() ) {

            if (isEmoSelectionMode == false){

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    downTouch = true;
                    actionDownOnRightDrawable = true;
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, emoSelectedIconId, 0);

                } else if (event.getAction() == MotionEvent.ACTION_UP && actionDownOnRightDrawable) {

                    setCompoundDrawablesWithIntrinsicBounds(0, 0, keyboardUnselectedIconId, 0);
                    if (this.rightDrawableClickedListener != null) {
                        this.rightDrawableClickedListener.onRightDrawableClicked();
                    }
                    actionDownOnRightDrawable = false;
                    isEmoSelectionMode = true;
                }

                if (!isFocused()){
                    requestFocus();
                }
                return true;
            } else if (isEmoSelectionMode == true){

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    downTouch = true;
                    actionDownOnRightDrawable = true;
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, keyboardSelectedIconId, 0);
                    if (!isFocused()){
                        requestFocus();
                    }
                    return super.onTouchEvent(event);
                } else if (event.getAction() == MotionEvent.ACTION_UP && actionDownOnRightDrawable) {

                    setCompoundDrawablesWithIntrinsicBounds(0, 0, emoUnselectedIconId, 0);
                    if (this.rightDrawableClickedListener != null) {
                        this.rightDrawableClickedListener.onRightDrawableClicked();
                    }
                    actionDownOnRightDrawable = false;
                    isEmoSelectionMode = false;
                    if (!isFocused()){
                        requestFocus();
                    }
                    if (downTouch){
                        performClick();
                        downTouch = false;
                    }
                    return super.onTouchEvent(event);
                } 
            }
            return false;
        } else {
            // a touch on the text area changes the icon back to the emoticon button

            if (event.getAction() == MotionEvent.ACTION_UP){
                setCompoundDrawablesWithIntrinsicBounds(0, 0, emoUnselectedIconId, 0);
                actionDownOnRightDrawable = false;
                isEmoSelectionMode = false;
                if (this.textAreaClickedListener != null) {
                    this.textAreaClickedListener.onTextAreaClicked();
                }
                if (downTouch){
                    performClick();
                    downTouch = false;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick(){
        super.performClick();
        return true;
    }

    private boolean downTouch;
    private boolean isEnabled;

    public void resetRightDrawableButton() {
        setCompoundDrawablesWithIntrinsicBounds(0, 0, emoUnselectedIconId, 0);
        isEmoSelectionMode = false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        isEnabled = enabled;
    }

    public void setRightDrawableClickedListener(
            RightDrawableClickedListener rightDrawableClickedListener) {
        this.rightDrawableClickedListener = rightDrawableClickedListener;
    }

    public void setTextAreaClickedListener(
            TextAreaClickedListener textAreaClickedListener){
        this.textAreaClickedListener = textAreaClickedListener;
    }

    public interface RightDrawableClickedListener {
        void onRightDrawableClicked();
    }

    public interface TextAreaClickedListener {
        void onTextAreaClicked();
    }
}
