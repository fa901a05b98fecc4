/*
 * Turns a zero-height placeholder view into the host of an emoticon keyboard popup that sits at
 * the bottom of its parent layout and types into a registered EmoticonKeyboardEditText. A global
 * layout listener on the parent watches its measured height to infer whether the soft keyboard is
 * up and how tall it is, and that height also sizes the popup and the placeholder. When the soft
 * keyboard is down, the placeholder grows to the popup's height so the layout makes room; when it
 * is up, the popup covers the keyboard area and the placeholder collapses. Emoticons come from
 * EmoticonModel through a loader started in onAttachedToWindow, and onAttachedToWindow must run
 * before showEmoKeyboard because it creates the adapter that showEmoKeyboard reads.
 */
package views;

import androidx.core.content.ContextCompat;

import app.loader.BaseLoader;
import app.loaders.EmoticonLoader;
import androidx.loader.content.Loader;

import app.contacts.EmoticonBitmap;
import app.contacts.EmoticonModel;

import app.resources.AttrIds;
import app.resources.Dimens;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import app.system.ActivityManagerProvider;

import app.db.TaskScheduler;
import app.db.ThemeUtils;
import app.db.ViewUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import im.twogo.godroid.activities.EmoticonStoreActivity;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A placeholder view that reserves space for an emoticon keyboard popup. The popup is toggled by the right drawable
 * button of a registered input edit text and inserts the picked emoticons into it.
 */
public class EmoticonKeyboardView extends View implements BaseLoader.LoaderCallbacks<List<EmoticonBitmap>> {
    private static final String LOG_TAG = "EmoticonKeyboardView";

    /**
     * Auto-repeat timings for a held backspace, in milliseconds: the first repeat waits 300, then
     * each repeat shortens the next wait by 125 until it reaches 50, giving waits of 300, 175 and
     * 50, then 50 from then on.
     */
    private static final long INITIAL_BACKSPACE_DELAY = 300;
    private static final long MIN_BACKSPACE_DELAY = 50;
    private static final long BACKSPACE_DELAY_REDUCTION = 125;

    /**
     * Zero doubles as the "no height recorded yet" marker for the layout listener's min and max,
     * and as the height of an unmeasured parent.
     */
    private static final int UNREACHABLE_HEIGHT_LOWER = 0;

    /**
     * Static, so every instance shares one repeat delay; the touch handler resets it to the
     * initial value on each press.
     */
    private static long currentBackspaceDelay = INITIAL_BACKSPACE_DELAY;
    private final Handler backspaceHandler = new Handler();
    /**
     * Deletes one character and reposts itself on backspaceHandler, so it repeats until the touch
     * handler removes its callbacks on release or cancel.
     */
    private final Runnable performBackspaceTask = new Runnable() {
        @Override
        public void run() {
            inputTextField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));

            backspaceHandler.postAtTime(this, SystemClock.uptimeMillis() + currentBackspaceDelay);
            // The delay is lowered only while it is above the floor, so from 175 it drops exactly
            // to 50 and then stops changing.
            if (currentBackspaceDelay > MIN_BACKSPACE_DELAY) {
                currentBackspaceDelay -= BACKSPACE_DELAY_REDUCTION;
            }
        }
    };

    private PopupWindow emoKeyboardWindow;
    private EmoticonKeyboardEditText inputTextField;
    private ViewGroup parentLayout;
    private ViewTreeObserver.OnGlobalLayoutListener parentLayoutListener;
    /**
     * Last inferred soft keyboard height in pixels; it sizes both the popup and the placeholder,
     * and it is the only value kept in the saved instance state.
     */
    private int preferredKeyboardHeight;
    private View topView;
    private KeyboardListener keyboardListener;
    private ProgressBar progress;
    private GridView gridView;
    private EmoticonAdapter emoticonAdapter;
    private boolean isKeyboardUp;
    /**
     * Tracks the popup separately from isKeyboardUp, which refers only to the soft keyboard as
     * inferred from the parent's height.
     */
    private boolean isEmoKeyboardShowing;
    private boolean savedStateEmoKeyboardUp;
    private boolean savedStateKeyboardUp;
    private boolean gifPickerEnabled;
    private Runnable gifPickerClickListener;

    /* for inflation */
    public EmoticonKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // preferredKeyboardHeight starts at zero, so this sets the resource default unless the
        // resource itself is zero, and showEmoKeyboard refuses to open while the height is not
        // positive.
        setKeyboardHeightAndUpdateWindowIfShowing(getResources().getDimensionPixelSize(Dimens.default_keyboard_height));
        isKeyboardUp = false;
        isEmoKeyboardShowing = false;
        savedStateEmoKeyboardUp = false;
        savedStateKeyboardUp = false;
        gifPickerEnabled = false;
    }

    public EmoticonKeyboardView(Context context) {
        this(context, null);
    }

    private void deregisterParentLayoutListener() {
        parentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(parentLayoutListener);
    }

    /**
     * Clamps a popup height so the top view keeps its space while the soft keyboard is down; e.g.
     * parent 1800, top view 1200, requested 800 gives 1800 <= 2000, so 600 is returned. With no
     * top view, no parent or the soft keyboard up, the requested value is returned unchanged.
     */
    private int ensureTopViewBoundsRespectedWhenKeyboardIsDown(int dimension) {
        if (topView == null || parentLayout == null || isKeyboardUp) {
            return dimension;
        }
        int parentHeight = getParentHeight();
        int topViewHeight = getTopVisibleViewHeight();
        if (parentHeight <= topViewHeight + dimension) {
            // Shrink so that the top view stays visible
            return parentHeight - topViewHeight;
        } else {
            return dimension;
        }
    }

    private int getEmoticonKeyboardHeight() {
        return ensureTopViewBoundsRespectedWhenKeyboardIsDown(preferredKeyboardHeight);
    }

    private int getParentHeight() {
        // Throws if called while detached, since onDetachedFromWindow clears parentLayout.
        return Objects.requireNonNull(parentLayout).getMeasuredHeight();
    }

    private int getRootHeight() {
        return Objects.requireNonNull(parentLayout).getRootView().getMeasuredHeight();
    }

    private int getTopVisibleViewHeight() {
        return topView == null ? 0 : topView.getMeasuredHeight();
    }

    private void hidePlaceholder() {
        updatePlaceHolderHeight(0);
    }

    private boolean isPlaceholderUp() {
        // The placeholder counts as shown whenever its laid-out height is positive, which only
        // updatePlaceHolderHeight changes from this class.
        return getHeight() > 0;
    }

    private void notifyOnKeyboardDown() {
        if (keyboardListener != null) {
            keyboardListener.onKeyboardDown();
        }
    }

    private void notifyOnKeyboardUp() {
        if (keyboardListener != null) {
            keyboardListener.onKeyboardUp();
        }
    }

    /**
     * The emoticon button should turn off when the keyboard goes down entirely.
     */
    private void onKeyboardDown() {
        // Closing the popup here also resets the edit text's right drawable button, and the
        // listener is then told the keyboard is down.
        if (isEmoKeyboardShowing()) {
            dismissEmoKeyboard();
        }
        if (inputTextField != null) {
            inputTextField.resetRightDrawableButton();
        }
        notifyOnKeyboardDown();
    }

    private void onKeyboardUp() {
        // The soft keyboard and the popup are not kept open together: the popup is dismissed when
        // the soft keyboard rises, unless both saved flags ask for the popup to be reshown, in
        // which case it is shown and the flags cleared.
        if (isEmoKeyboardShowing() && !savedStateKeyboardUp) {
            dismissEmoKeyboard();
        } else if (savedStateKeyboardUp && savedStateEmoKeyboardUp) {
            showEmoKeyboard();
            savedStateEmoKeyboardUp = false;
            savedStateKeyboardUp = false;
        }
        notifyOnKeyboardUp();
    }

    private void registerParentLayoutListener() {
        // Infers the soft keyboard from the parent's height. It keeps the smallest and largest
        // heights seen and treats the gap between the largest and the current height as the
        // keyboard; e.g. parent 1800 then 1000 gives min 1000, max 1800 and a guess of 800, which
        // marks the keyboard up, and a return to 1800 gives a guess of 0, which marks it down.
        parentLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private int minParentHeight = UNREACHABLE_HEIGHT_LOWER;
            private int maxParentHeight = UNREACHABLE_HEIGHT_LOWER;

            @Override
            public void onGlobalLayout() {
                int currentParentHeight = getParentHeight();
                int nominalParentHeight = getRootHeight();
                // Once a minimum is recorded and the parent has a height, the minimum only moves
                // down; otherwise this is the first measurement path.
                if (minParentHeight != UNREACHABLE_HEIGHT_LOWER
                    && currentParentHeight != UNREACHABLE_HEIGHT_LOWER) {
                    minParentHeight = Math.min(minParentHeight, currentParentHeight);
                } else {
                    // A parent measured at the full root height leaves no room for a keyboard, so
                    // it is reported down and the height returns to the default.
                    if (minParentHeight == nominalParentHeight
                        || currentParentHeight == nominalParentHeight) {
                        if (isKeyboardUp) {
                            isKeyboardUp = false;
                            onKeyboardDown();
                        }
                        setKeyboardHeightAndUpdateWindowIfShowing(
                            getResources().getDimensionPixelSize(Dimens.default_keyboard_height));
                        return;
                    }
                    minParentHeight = Math.max(minParentHeight, currentParentHeight);
                }
                if (maxParentHeight != nominalParentHeight
                    && currentParentHeight != nominalParentHeight) {
                    // The maximum only grows while neither it nor the current height equals the
                    // root height.
                    maxParentHeight = Math.max(maxParentHeight, currentParentHeight);
                } else {
                    if (maxParentHeight == UNREACHABLE_HEIGHT_LOWER
                        || currentParentHeight == UNREACHABLE_HEIGHT_LOWER) {
                        if (isKeyboardUp) {
                            isKeyboardUp = false;
                            onKeyboardDown();
                        }
                        setKeyboardHeightAndUpdateWindowIfShowing(
                            getResources().getDimensionPixelSize(Dimens.default_keyboard_height));
                        return;
                    }
                    maxParentHeight = Math.min(maxParentHeight, currentParentHeight);
                }
                // Equal min and max means only one height has been seen, as on the first layout
                // pass, so nothing can be inferred beyond "keyboard down".
                if (maxParentHeight == minParentHeight) {
                    if (isKeyboardUp) {
                        isKeyboardUp = false;
                        onKeyboardDown();
                    }
                    return;
                }
                int keyboardHeightGuess = Math.abs(maxParentHeight - currentParentHeight);
                if (keyboardHeightGuess == 0) {
                    if (isKeyboardUp) {
                        isKeyboardUp = false;
                        onKeyboardDown();
                    }
                } else if (keyboardHeightGuess >= 100) {
                    // Only a large enough shrink of the parent counts as the soft keyboard being up
                    setKeyboardHeightAndUpdateWindowIfShowing(keyboardHeightGuess);
                    // The up callbacks fire only on the transition, but the height is updated on
                    // every large enough guess so later keyboard resizes still resize the popup.
                    if (!isKeyboardUp) {
                        isKeyboardUp = true;
                        onKeyboardUp();
                    }
                }
            }
        };
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(parentLayoutListener);
    }

    private void setKeyboardHeightAndUpdateWindowIfShowing(int dimensionPixelSize) {
        isKeyboardUp();
        // Zero, negative and unchanged heights are ignored; a new height resizes an open popup
        // straight away, passing through the top view clamp.
        if (preferredKeyboardHeight != dimensionPixelSize && dimensionPixelSize > 0) {
            preferredKeyboardHeight = dimensionPixelSize;
            if (isEmoKeyboardShowing()) {
                emoKeyboardWindow.update(0, 0, ViewGroup.LayoutParams.MATCH_PARENT, getEmoticonKeyboardHeight());
            }
        }
    }

    private void showPlaceholder() {
        updatePlaceHolderHeight(getEmoticonKeyboardHeight());
    }

    private void updatePlaceHolderHeight(int height) {
        // Requires layout params to exist, which holds once the view has been inflated into or
        // added to a parent.
        getLayoutParams().height = height;
        requestLayout();
    }

    /**
     * Dismiss the popup keyboard.
     */
    public void dismissEmoKeyboard() {
        // Does nothing when no popup has been created or it is already closed, so calling it twice
        // is harmless. inputTextField is dereferenced here, so a popup must only be opened after
        // an edit text is registered.
        if (emoKeyboardWindow != null && emoKeyboardWindow.isShowing()) {
            emoKeyboardWindow.dismiss();
            isEmoKeyboardShowing = false;
            inputTextField.resetRightDrawableButton();
            // With the soft keyboard up, the keyboard area stays occupied, so the listener is told
            // "down" only when the popup was the last thing covering it.
            if (!isKeyboardUp) {
                notifyOnKeyboardDown();
            }
        }
    }

    /**
     * @return true if the emoticon keyboard is currently showing.
     */
    public boolean isEmoKeyboardShowing() {
        return isEmoKeyboardShowing;
    }

    /**
     * @return true if the keyboard of the device is currently up.
     */
    public boolean isKeyboardUp() {
        return isKeyboardUp;
    }

    /**
     * Allows this view to track the height of the top views so that showing the keyboard doesn't interfere with
     * interaction above it.
     *
     * @param topView that should be kept visible.
     */
    public void keepViewVisibleAtTop(View topView) {
        this.topView = topView;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The parent must be a ViewGroup; its height changes drive the keyboard detection, and it
        // is also the anchor for the popup.
        parentLayout = (ViewGroup) getParent();
        registerParentLayoutListener();
        if (savedStateEmoKeyboardUp && !savedStateKeyboardUp) {
            showEmoKeyboard();
            savedStateEmoKeyboardUp = false;
        }

        // A fresh adapter per attach, filled by onLoaderFinished or by the fallback fetch in
        // showEmoKeyboard.
        emoticonAdapter = new EmoticonAdapter();
        // Loader id 1 must match the id destroyed in onDetachedFromWindow.
        EmoticonModel.getInstance().initLoader(1, this);
    }

    @Override
    public Loader<List<EmoticonBitmap>> onCreateLoader(int id) {
        return new EmoticonLoader(id, this);
    }

    /**
     * Cleanup necessary resources.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loader before tearing down the popup, then removes the layout listener while
        // parentLayout is still set, since the removal dereferences it.
        EmoticonModel.getInstance().destroyLoader(1);
        if (isEmoKeyboardShowing()) {
            dismissEmoKeyboard();
        }
        deregisterParentLayoutListener();
        parentLayout = null;
    }

    /**
     * Inserts the emoticon into the edit text field at the cursor location.
     *
     * @param emoId        The id of the emoticon.
     * @param variationIdx The variation of the emoticon.
     */
    public void onEmoSelected(int emoId, int variationIdx) {
        if (inputTextField == null) {
            return;
        }
        // Focus is requested first so the emoticon lands in the registered field even if the user
        // had moved focus elsewhere.
        if (!inputTextField.isFocused()) {
            inputTextField.requestFocus();
        }
        inputTextField.insertEmoticonAtCurrentSelection(emoId, variationIdx);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // The restored height is copied as is, without the positive check applied by
        // setKeyboardHeightAndUpdateWindowIfShowing.
        preferredKeyboardHeight = ss.lastKnownKeyboardHeight;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.lastKnownKeyboardHeight = preferredKeyboardHeight;
        return ss;
    }

    /**
     * Attaches a given edit text to this view so that its right drawable button toggles the emoticon keyboard.
     *
     * @param inputEditText to listen for clicks and insert emoticons into.
     */
    public void registerInputEditText(EmoticonKeyboardEditText inputEditText) {
        // Passing null just clears the field; the listeners set on an earlier edit text are not
        // removed from it.
        inputTextField = inputEditText;
        if (inputTextField == null) {
            return;
        }
        // The right drawable acts as a toggle for the popup, and a tap on the text area closes the
        // popup so the soft keyboard can take over.
        inputTextField.setRightDrawableClickedListener(() -> {
            if (!isEmoKeyboardShowing()) {
                showEmoKeyboard();
            } else {
                dismissEmoKeyboard();
            }
        });
        inputTextField.setTextAreaClickedListener(() -> {
            if (isEmoKeyboardShowing()) {
                dismissEmoKeyboard();
            }
        });
    }

    public void setGifPickerClickListener(Runnable clickListener) {
        gifPickerClickListener = clickListener;
    }

    public void setGifPickerEnabled(boolean enabled) {
        gifPickerEnabled = enabled;
    }

    /**
     * @param listener to register that will be notified about keyboard visibility state changes.
     */
    public void setListener(KeyboardListener listener) {
        keyboardListener = listener;
    }

    /**
     * Creates and shows the emoticon keyboard at the bottom of the parent layout.
     */
    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    public void showEmoKeyboard() {
        // With no known keyboard height there is nothing to size the popup by, so the call is a
        // no-op and isEmoKeyboardShowing stays false.
        if (preferredKeyboardHeight <= 0) {
            // no idea about keyboard height
            return;
        }
        isEmoKeyboardShowing = true;
        // A new popup view is inflated on every show, so progress and gridView always refer to the
        // most recent popup's widgets.
        LayoutInflater layoutInflater = ActivityManagerProvider.getLayoutInflater(getContext());
        View popUpView = layoutInflater.inflate(LayoutIds.emo_selection_view, null);
        progress = (ProgressBar) popUpView.findViewById(ViewIds.emo_selection_progress);
        gridView = (GridView) popUpView.findViewById(ViewIds.emo_selection_gridview);

        // If the loader has not delivered yet, a task handed to TaskScheduler reads all emoticons
        // from the model and posts the result back to this view's thread; the posted block only
        // touches the adapter and widgets once all three exist.
        if (emoticonAdapter.isEmpty()) {
            TaskScheduler.getInstance().schedule(() -> {
                List<EmoticonBitmap> allEmoticons = EmoticonModel.getInstance().getAllEmoticons();
                post(() -> {
                    if (emoticonAdapter == null || progress == null || gridView == null) {
                        return;
                    }
                    emoticonAdapter.setData(allEmoticons);
                    progress.setVisibility(emoticonAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                    gridView.setVisibility(emoticonAdapter.isEmpty() ? View.GONE : View.VISIBLE);
                });
            }, 1000L);
        }
        // The spinner shows while the adapter is empty and the grid shows once it has items; the
        // same rule is applied again when data arrives.
        progress.setVisibility(emoticonAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        gridView.setVisibility(emoticonAdapter.isEmpty() ? View.GONE : View.VISIBLE);
        gridView.setAdapter(emoticonAdapter);

        ImageButton backspaceButton = (ImageButton) popUpView
            .findViewById(ViewIds.emo_selection_backspace);
        // Touches on the backspace are fully consumed: press swaps the icon, deletes once and arms
        // the repeat task; release or cancel restores the icon and stops the repeats. performClick
        // is called on both so the touch still counts as a click.
        backspaceButton.setOnTouchListener((view, event) -> {
            int eventAction = event.getAction();
            if (eventAction == MotionEvent.ACTION_DOWN) {
                backspaceButton
                    .setBackgroundResource(ThemeUtils.resolveAttrData(getContext(), AttrIds.emoticonKeyboardBackspaceButtonPressedIcon, false));
                currentBackspaceDelay = INITIAL_BACKSPACE_DELAY;
                // Removing pending callbacks before reposting keeps a second press from running
                // two repeat chains at once.
                backspaceHandler.removeCallbacks(performBackspaceTask);
                inputTextField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                backspaceHandler.postAtTime(performBackspaceTask, SystemClock.uptimeMillis() + currentBackspaceDelay);
                super.performClick();
            } else if (eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_CANCEL) {
                backspaceButton
                    .setBackgroundResource(ThemeUtils.resolveAttrData(getContext(), AttrIds.emoticonKeyboardBackspaceButtonUnpressedIcon, false));
                backspaceHandler.removeCallbacks(performBackspaceTask);
                super.performClick();
            }
            return true;
        });

        ImageButton storeButton = (ImageButton) popUpView
            .findViewById(ViewIds.emo_selection_store);
        storeButton.setOnClickListener(view -> {
            Intent storeIntent = new Intent(getContext(), EmoticonStoreActivity.class);
            getContext().startActivity(storeIntent);
        });

        ImageButton gifButton = (ImageButton) popUpView
            .findViewById(ViewIds.emo_selection_gif);
        // The GIF button appears only when the picker is enabled and a listener is set; otherwise
        // it is hidden and its click listener cleared, so a reused setting cannot leave a stale
        // action.
        if (gifPickerEnabled && gifPickerClickListener != null) {
            gifButton.setVisibility(View.VISIBLE);
            gifButton.setOnClickListener(view -> {
                gifPickerClickListener.run();
            });
        } else {
            gifButton.setVisibility(View.GONE);
            gifButton.setOnClickListener(null);
        }

        // With the soft keyboard down, the placeholder reserves the popup's height in the layout
        // so content moves above the popup; with it up, the keyboard already takes that space and
        // the placeholder is collapsed.
        if (!isKeyboardUp && !isPlaceholderUp()) {
            showPlaceholder();
        } else if (isKeyboardUp && isPlaceholderUp()) {
            hidePlaceholder();
        }

        // create PopupWindow for emoticon keyboard
        emoKeyboardWindow = new PopupWindow(
            popUpView, ViewGroup.LayoutParams.MATCH_PARENT, getEmoticonKeyboardHeight(), false
        );
        emoKeyboardWindow.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.emoticon_keyboard_background_light));
        emoKeyboardWindow.setTouchable(true);
        // Closing the popup by any route also collapses the placeholder.
        emoKeyboardWindow.setOnDismissListener(() -> {
            if (isPlaceholderUp()) {
                hidePlaceholder();
            }
        });
        // The popup is created non-focusable and marked as not needing the input method, so it can
        // sit over the keyboard area while the edit text keeps its focus.
        emoKeyboardWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // display keyboard at bottom of screen
        emoKeyboardWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
        // When the soft keyboard is already up, the listener was told so by the layout listener,
        // so "up" is announced here only when the popup alone raises the keyboard area.
        if (!isKeyboardUp) {
            notifyOnKeyboardUp();
        }
    }

    @Override
    public void onLoaderFinished(int id, List<EmoticonBitmap> data, int loaderBaseBucket) {
        // progress and gridView are set only after a popup has been shown, so before that only the
        // adapter data is updated. data is dereferenced, so a null list is not accepted here.
        if (progress != null && gridView != null) {
            if (data.isEmpty()) {
                ViewUtils.swapViews(progress, gridView);
            } else {
                ViewUtils.swapViews(gridView, progress);
            }
        }
        emoticonAdapter.setData(data);
    }

    public interface KeyboardListener {
        void onKeyboardDown();

        void onKeyboardUp();
    }

    /**
     * Carries only the keyboard height across state saves; the constructor from Parcel must read
     * fields in the same order writeToParcel writes them.
     */
    public static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int lastKnownKeyboardHeight;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            lastKnownKeyboardHeight = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(lastKnownKeyboardHeight);
        }
    }

    public class EmoticonAdapter extends BaseAdapter {
        /**
         * The adapter keeps its own list, so later changes to the list passed to setData do not
         * reach the grid until setData is called again.
         */
        private final List<EmoticonBitmap> emoticonList = new ArrayList<EmoticonBitmap>();

        private EmoticonAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return emoticonList.size();
        }

        @Override
        public Object getItem(int i) {
            return emoticonList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0, so items cannot be told apart by id.
            return 0;
        }

        @Override
        public View getView(final int position, View oldView, ViewGroup parent) {
            ImageView imageView;

            // Cells are recycled: only a new cell gets the layout params, padding, scale type and
            // background, while a reused one keeps them.
            if (oldView == null) {
                imageView = new ImageView(getContext());
                imageView.setClickable(true);
                imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                int paddingItemSideLeft = getResources()
                    .getDimensionPixelSize(Dimens.EmoticonKeyboardGridItemPaddingLeft);
                int paddingItemSideRight = getResources()
                    .getDimensionPixelSize(Dimens.EmoticonKeyboardGridItemPaddingRight);
                int paddingItemTop = getResources()
                    .getDimensionPixelSize(Dimens.EmoticonKeyboardGridItemPaddingTop);
                int paddingItemBottom = getResources()
                    .getDimensionPixelSize(Dimens.EmoticonKeyboardGridItemPaddingBottom);
                imageView.setPadding(paddingItemSideLeft, paddingItemTop, paddingItemSideRight, paddingItemBottom);

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.gridview_item_background_light));
            } else {
                imageView = (ImageView) oldView;
            }
            // The click listener is rebound on every call, so a recycled cell always inserts the
            // emoticon at its current position.
            imageView.setOnClickListener(view -> {
                int emoticonId = emoticonList.get(position).getEmoticonId();
                int variationIndex = emoticonList.get(position).getVariationIndex();
                onEmoSelected(emoticonId, variationIndex);
            });

            // An emoticon whose bitmap is still null shows the placeholder drawable instead.
            if (emoticonList.get(position).getBitmap() != null) {
                imageView.setImageBitmap(emoticonList.get(position).getBitmap());
            } else {
                imageView.setImageResource(DrawableIds.emoticon_picker_placeholder);
            }
            return imageView;
        }

        public void setData(List<EmoticonBitmap> data) {
            emoticonList.clear();
            // A null list clears the grid rather than failing.
            if (data != null) {
                emoticonList.addAll(data);
            }
            notifyDataSetChanged();
        }
    }
}
