/*
 * Shows a popup above or below a message view. It holds seven reaction slots, an optional
 * tip-amount label, an optional control that reports a dismissal, and a row of optional action
 * buttons. showReactionPicker closes any open popup, inflates and fills the layout, and measures
 * it within parentView's bounds. It then places the popup at the screen point from
 * computePopupPosition and records it in popupWindow, but only if it was actually shown. Each
 * action button dismisses the popup before running its callback. Tip changes go out through
 * ReactionListener.onChangeTipAmount with a TipUpdateListener, which rewrites the label only while
 * this popup is still showing.
 */
package app.reaction;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import app.resources.AttrIds;
import app.resources.Colors;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.db.ShadowedRoundRectDrawable;
import app.db.ThemeUtils;
import app.function.NoArgFunction;
import app.room.join.TipInformation;

import logging.ErrorLogger;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

public final class ReactionPickerPopup {
    /**
     * Supplies the visible frame and the measuring bounds, and is the window the popup is shown
     * in.
     */
    public final View parentView;
    /**
     * Null until a popup is shown successfully and again after dismiss; the static accessor below
     * exposes it to TipUpdateListener.
     */
    public PopupWindow popupWindow;

    public interface ActionCallback {
        void run();
    }

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * onChangeTipAmount receives the listener that should be told about the new tip once the user
     * has chosen it.
     */
    public interface ReactionListener {
        void onReaction(Reaction reaction);

        void onChangeTipAmount(TipInformationListener tipInformationListener);
    }

    public interface TipInformationListener {
        void onTipInformationChanged(TipInformation tipInformation);
    }

    public ReactionPickerPopup(View parentView) {
        Intrinsics.checkNotNullParameter(parentView, "parentView");
        this.parentView = parentView;
    }

    /**
     * Click body of the reply-slot view, which is wired only when a DismissListener is supplied.
     */
    public static void onDismissClicked(ReactionPickerPopup popup, DismissListener dismissListener, View view) {
        dismissAndNotify(popup, dismissListener, view);
    }

    /**
     * False both when no popup has been shown yet and after dismiss has cleared the field.
     */
    public final boolean isPopupShowing() {
        PopupWindow popupWindow = this.popupWindow;
        if (popupWindow == null) {
            return false;
        }
        return popupWindow.isShowing();
    }

    /**
     * The reference is cleared even when the window had already closed on its own. A second call
     * therefore finds null and returns at once.
     */
    public final void dismiss() {
        PopupWindow popupWindow = this.popupWindow;
        if (popupWindow == null) {
            return;
        }
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        this.popupWindow = null;
    }

    public static final PopupWindow getPopupWindow(ReactionPickerPopup reactionPickerPopup) {
        return reactionPickerPopup.popupWindow;
    }

    /**
     * Static form of bindTipAmount, so TipUpdateListener can rebind the label from outside the
     * instance.
     */
    public static final void refreshTipAmount(ReactionPickerPopup reactionPickerPopup, Context context, TextView tipAmountLabel, double tipAmount, ReactionListener reactionListener) {
        reactionPickerPopup.bindTipAmount(context, tipAmountLabel, tipAmount, reactionListener);
    }

    public static final void invokeOnClick(NoArgFunction noArgFunction, View view) {
        noArgFunction.invoke();
    }

    /**
     * Wraps the label in a TipUpdateListener, so a tip chosen later is written back into this same
     * label.
     */
    public static final void onTipAmountClicked(ReactionListener reactionListener, ReactionPickerPopup popup, Context context, TextView tipAmountLabel, View view) {
        reactionListener.onChangeTipAmount(new TipUpdateListener(popup, context, tipAmountLabel, reactionListener));
    }

    /**
     * emojiIndex is the slot position 0 to 6. Slots were filled from Reactions.getAll() in the
     * same order, so the reaction reported is the one shown in the clicked slot.
     */
    public static final void onReactionClicked(ReactionListener reactionListener, int emojiIndex, View view) {
        reactionListener.onReaction((Reaction) Reactions.getAll().get(emojiIndex));
    }

    /**
     * Dismisses first, so the listener already sees isPopupShowing() return false.
     */
    public static final void dismissAndNotify(ReactionPickerPopup popup, DismissListener dismissListener, View view) {
        popup.dismiss();
        dismissListener.onDismiss();
    }

    /**
     * These six helpers share one shape: close the popup, then run the caller's action. Whatever
     * the action opens next is therefore not covered by the picker.
     */
    public static final Unit replyAndDismiss(ReactionPickerPopup popup, ActionCallback action) {
        popup.dismiss();
        action.run();
        return Unit.INSTANCE;
    }

    public static final Unit mentionAndDismiss(ReactionPickerPopup popup, ActionCallback action) {
        popup.dismiss();
        action.run();
        return Unit.INSTANCE;
    }

    public static final Unit copyAndDismiss(ReactionPickerPopup popup, ActionCallback action) {
        popup.dismiss();
        action.run();
        return Unit.INSTANCE;
    }

    public static final Unit deleteAndDismiss(ReactionPickerPopup popup, ActionCallback action) {
        popup.dismiss();
        action.run();
        return Unit.INSTANCE;
    }

    public static final Unit reportAndDismiss(ReactionPickerPopup popup, ActionCallback action) {
        popup.dismiss();
        action.run();
        return Unit.INSTANCE;
    }

    public static final Unit selectAndDismiss(ReactionPickerPopup popup, ActionCallback action) {
        popup.dismiss();
        action.run();
        return Unit.INSTANCE;
    }

    /**
     * A view has a window token only while it is attached to a window; without one, showAtLocation
     * cannot place the popup.
     */
    public final boolean isAttached(View view) {
        return view.getWindowToken() != null;
    }

    /**
     * Builds one column: a 22dp icon tinted with iconColor, and a 10sp label of the same colour
     * 3dp below it. The column has 10dp of vertical padding and the theme's borderless selectable
     * background. With density 2.0 the padding is 20px and the icon 44px square.
     */
    public final void addActionButton(LinearLayout parent, int iconRes, String label, int iconColor, final NoArgFunction action) {
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        int vPad = (int) (10 * density);
        button.setPadding(0, vPad, 0, vPad);
        TypedValue outValue = new TypedValue();
        // Passing true resolves theme references, so outValue.resourceId is a drawable id that
        // setBackgroundResource can load.
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.selectableItemBackgroundBorderless, outValue, true);
        button.setBackgroundResource(outValue.resourceId);
        button.setClickable(true);
        button.setFocusable(true);
        int iconSize = (int) (22 * density);
        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconLp.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(iconLp);
        imageView.setImageResource(iconRes);
        // SRC_IN keeps the icon's shape but replaces all of its colours with iconColor.
        imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        button.addView(imageView);
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLp.gravity = Gravity.CENTER_HORIZONTAL;
        textLp.topMargin = (int) (3 * density);
        textView.setLayoutParams(textLp);
        textView.setText(label);
        // In sp, so the label follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
        textView.setTextColor(iconColor);
        button.addView(textView);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ReactionPickerPopup.invokeOnClick(action, view);
            }
        });
        // Width 0 with weight 1 makes the buttons split a horizontal parent's width equally: four
        // buttons each get a quarter.
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        button.setLayoutParams(buttonLp);
        parent.addView(button);
    }

    /**
     * Here the Context parameter is named resources. The label text and the label's click path are
     * both set here, so calling it again fully replaces the previous binding.
     */
    public final void bindTipAmount(Context resources, TextView tipAmountLabel, double tipAmount, final ReactionListener reactionListener) {
        // The tip is cast to int, which drops the fraction: 7.9 shows as "7".
        String text = resources.getResources().getString(StringResources.reactions_change_tip_amount, String.valueOf((int) tipAmount));
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // The span covers the whole text.
        builder.setSpan(new TipAmountSpan(reactionListener), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // resolveAttr returns a colour value from the current theme, taken from the context passed
        // in.
        int tagColor = ThemeUtils.resolveAttr(resources, AttrIds.colorAccentSecondary);
        // Link text uses the theme's secondary accent colour.
        tipAmountLabel.setAutoLinkMask(Linkify.WEB_URLS);
        tipAmountLabel.setLinkTextColor(tagColor);
        tipAmountLabel.setText(builder);
        // A click on the label hands the listener a TipUpdateListener, which can rewrite this
        // label. A click on the span itself passes a no-op listener instead.
        tipAmountLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ReactionPickerPopup.onTipAmountClicked(reactionListener, ReactionPickerPopup.this, resources, tipAmountLabel, view);
            }
        });
    }

    // Places the popup below the anchor if it fits, else above it, else on the roomier side clamped to the visible frame;
    // horizontally centred on the anchor and kept inside the frame.
    public final Pair<Integer, Integer> computePopupPosition(View view, int width, int height) {
        // Area of the parent's window that is actually visible; it is the bound for every clamp
        // below.
        Rect visibleFrame = new Rect();
        ReactionPickerPopup.this.parentView.getWindowVisibleDisplayFrame(visibleFrame);
        int[] location = new int[2];
        // Anchor position in screen pixels, the same coordinate space as the visible frame.
        view.getLocationOnScreen(location);
        int buttonX = location[0];
        int buttonY = location[1];
        int buttonBottom = buttonY + view.getHeight();
        float density = ReactionPickerPopup.this.parentView.getResources().getDisplayMetrics().density;
        // An 8dp gap kept between the popup and the anchor, and between the popup and the frame
        // edges: 16px at density 2.0.
        int offset = (int) (8 * density);
        // Despite its name, yAbove is the top of a popup placed below the anchor.
        int yAbove = buttonBottom + offset;
        // Example with offset 16, frame top 0 and bottom 2000, anchor at y 1700 with height 100,
        // popup height 300. yAbove is 1816 and 1816 + 300 = 2116 > 2000, so this branch is
        // skipped.
        if (height + yAbove <= visibleFrame.bottom) {
            int posY = yAbove;
            // Centring example: anchor x 100 and width 800, popup width 600, frame 0 to 1080.
            // Desired x is 100 + 100 = 200, the minimum is 16 and the maximum is 1080 - 600 - 16 =
            // 464, so x stays 200.
            int desiredX = buttonX + ((view.getWidth() - width) / 2);
            int minX = visibleFrame.left + offset;
            int posX = RangesKt.coerceAtLeast(desiredX, minX);
            int maxX = (visibleFrame.right - width) - offset;
            // The upper clamp runs last, so a popup wider than the frame minus both gaps is pushed
            // left past the left gap.
            int posX2 = RangesKt.coerceAtMost(posX, maxX);
            return TuplesKt.to(posX2, posY);
        }
        // Continuing the example: 1700 - 300 = 1400, minus the gap gives 1384, which is at or
        // below the frame top 0, so the popup goes above at 1384.
        int posY2 = buttonY - height;
        int yAbove2 = posY2 - offset;
        // Reached only when the popup fits neither below nor above with its gap.
        if (yAbove2 < visibleFrame.top) {
            int spaceBelow = visibleFrame.bottom - buttonBottom;
            int spaceAbove = buttonY - visibleFrame.top;
            // Example: frame 0 to 1000, anchor y 400 with height 100, popup height 500. Space
            // below is 500 and space above is 400, so it goes below. The top is min(516, 1000 -
            // 500 - 16 = 484) = 484, which overlaps the anchor by 16px.
            if (spaceBelow >= spaceAbove) {
                int minX2 = (yAbove);
                int maxY = visibleFrame.bottom - height;
                int maxY2 = maxY - offset;
                int posY3 = RangesKt.coerceAtMost(minX2, maxY2);
                int desiredX2 = buttonX + ((view.getWidth() - width) / 2);
                int minX3 = visibleFrame.left + offset;
                int posX3 = RangesKt.coerceAtLeast(desiredX2, minX3);
                int maxX2 = (visibleFrame.right - width) - offset;
                int posX4 = RangesKt.coerceAtMost(posX3, maxX2);
                return TuplesKt.to(posX4, posY3);
            }
            // The roomier side is above: the top is raised to at least frame top plus the gap, so
            // the popup may overlap the anchor from above.
            int maxY2 = (yAbove2);
            int minY = visibleFrame.top + offset;
            int posY5 = RangesKt.coerceAtLeast(maxY2, minY);
            int desiredX3 = buttonX + ((view.getWidth() - width) / 2);
            int minX4 = visibleFrame.left + offset;
            int posX5 = RangesKt.coerceAtLeast(desiredX3, minX4);
            int maxX3 = (visibleFrame.right - width) - offset;
            int posX6 = RangesKt.coerceAtMost(posX5, maxX3);
            return TuplesKt.to(posX6, posY5);
        }
        // Fits above with its gap, so the top sits one gap above the anchor's top edge.
        int posY6 = yAbove2;
        int desiredX4 = buttonX + ((view.getWidth() - width) / 2);
        int minX5 = visibleFrame.left + offset;
        int posX7 = RangesKt.coerceAtLeast(desiredX4, minX5);
        int maxX4 = (visibleFrame.right - width) - offset;
        int posX8 = RangesKt.coerceAtMost(posX7, maxX4);
        return TuplesKt.to(posX8, posY6);
    }

    /**
     * tipInformation and reactionListener must be non-null. currentReaction, dismissListener and
     * each action callback may be null: a null current reaction means no slot is highlighted, and
     * a null callback hides its control or button.
     */
    public final void showReactionPicker(LayoutInflater inflater, View anchorView, Reaction currentReaction, TipInformation tipInformation, final ReactionListener reactionListener, final DismissListener dismissListener, final ActionCallback onReply, final ActionCallback onMention, final ActionCallback onCopy, final ActionCallback onSelectMessages, final ActionCallback onDelete, final ActionCallback onReport) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Intrinsics.checkNotNullParameter(anchorView, "anchorView");
        Intrinsics.checkNotNullParameter(tipInformation, "tipInformation");
        Intrinsics.checkNotNullParameter(reactionListener, "reactionListener");
        // An open popup is closed first, so at most one picker is on screen. The field keeps the
        // old window until a new one is shown.
        PopupWindow popupWindow = this.popupWindow;
        if (popupWindow != null) {
            Intrinsics.checkNotNull(popupWindow);
            if (popupWindow.isShowing()) {
                PopupWindow popupWindow2 = this.popupWindow;
                Intrinsics.checkNotNull(popupWindow2);
                popupWindow2.dismiss();
            }
        }
        View pickerView = inflater.inflate(LayoutIds.reactions_picker_view, null);
        TextView reaction1 = (TextView) pickerView.findViewById(ViewIds.reaction_first);
        TextView reaction2 = (TextView) pickerView.findViewById(ViewIds.reaction_second);
        TextView reaction3 = (TextView) pickerView.findViewById(ViewIds.reaction_third);
        TextView reaction4 = (TextView) pickerView.findViewById(ViewIds.reaction_fourth);
        TextView reaction5 = (TextView) pickerView.findViewById(ViewIds.reaction_fifth);
        TextView reaction6 = (TextView) pickerView.findViewById(ViewIds.reaction_sixth);
        TextView reaction7 = (TextView) pickerView.findViewById(ViewIds.reaction_seventh);
        TextView tipAmountLabel = (TextView) pickerView.findViewById(ViewIds.reaction_adjust_tip_amount);
        TextView tvReply = (TextView) pickerView.findViewById(ViewIds.reaction_reply);
        int i = 0;
        // Slot i shows Reactions.getAll().get(i), so that list needs at least seven entries or get
        // throws.
        for (Object slot : CollectionsKt.listOf(new TextView[]{reaction1, reaction2, reaction3, reaction4, reaction5, reaction6, reaction7})) {
            int next = i + 1;
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            // Copied into a final local so each click listener captures its own slot index rather
            // than the shared counter.
            final int index = i;
            final TextView slotView = (TextView) slot;
            final Reaction reaction = (Reaction) Reactions.getAll().get(index);
            slotView.setText(reaction.getEmoji().getText());
            slotView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    ReactionPickerPopup.onReactionClicked(reactionListener, index, view);
                }
            });
            // areEqual also handles a null currentReaction, which matches no slot. Unmatched slots
            // get a null background so none keeps a highlight.
            if (Intrinsics.areEqual(reaction, currentReaction)) {
                slotView.setBackground(new ShadowedRoundRectDrawable(androidx.core.content.ContextCompat.getColor(inflater.getContext(), Colors.secondary_text_dark)));
            } else {
                slotView.setBackground(null);
            }
            i = next;
        }
        // Clicking this control closes the popup and then calls onDismiss.
        if (dismissListener != null) {
            tvReply.setVisibility(View.VISIBLE);
            tvReply.setOnClickListener(view -> ReactionPickerPopup.onDismissClicked(this, dismissListener, view));
        } else {
            tvReply.setVisibility(View.GONE);
        }
        // A tip with no maximum hides the label. Otherwise the label starts at the default or
        // current amount.
        if (tipInformation.hasNoMaximum()) {
            tipAmountLabel.setVisibility(View.GONE);
        } else {
            Context inflaterContext = inflater.getContext();
            Intrinsics.checkNotNullExpressionValue(inflaterContext, "getContext(...)");
            Intrinsics.checkNotNull(tipAmountLabel);
            bindTipAmount(inflaterContext, tipAmountLabel, tipInformation.getDefaultOrCurrent(), reactionListener);
            tipAmountLabel.setVisibility(View.VISIBLE);
        }
        View actionDivider = pickerView.findViewById(ViewIds.action_divider);
        LinearLayout actionGrid = (LinearLayout) pickerView.findViewById(ViewIds.action_grid);
        // The divider and grid are made visible only when at least one callback exists and the
        // layout has both views; otherwise they keep whatever visibility the layout gives them.
        if ((onReply != null || onMention != null || onCopy != null || onSelectMessages != null || onDelete != null || onReport != null) && actionGrid != null && actionDivider != null) {
            actionDivider.setVisibility(View.VISIBLE);
            actionGrid.setVisibility(View.VISIBLE);
            // One colour, dark on light themes and white otherwise, is shared by every button's
            // icon and label.
            int tipAmountColor = resolveTextColor();
            Context context = inflater.getContext();
            // Buttons are added in this order: reply, mention, copy, delete, report, select. This
            // differs from the parameter order, where select comes before delete.
            if (onReply != null) {
                int drawableIcon = DrawableIds.action_reply;
                String text = context.getString(StringResources.menu_chat_reply);
                Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
                addActionButton(actionGrid, drawableIcon, text, tipAmountColor, () -> ReactionPickerPopup.replyAndDismiss(this, onReply));
            }
            if (onMention != null) {
                int drawableIcon2 = DrawableIds.action_mention;
                String text2 = context.getString(StringResources.room_mention);
                Intrinsics.checkNotNullExpressionValue(text2, "getString(...)");
                addActionButton(actionGrid, drawableIcon2, text2, tipAmountColor, () -> ReactionPickerPopup.mentionAndDismiss(this, onMention));
            }
            if (onCopy != null) {
                int drawableIcon3 = DrawableIds.action_copy;
                String text3 = context.getString(StringResources.menu_chat_copy_message);
                Intrinsics.checkNotNullExpressionValue(text3, "getString(...)");
                addActionButton(actionGrid, drawableIcon3, text3, tipAmountColor, () -> ReactionPickerPopup.copyAndDismiss(this, onCopy));
            }
            if (onDelete != null) {
                int drawableIcon4 = DrawableIds.action_delete;
                String text4 = context.getString(StringResources.menu_chat_delete);
                Intrinsics.checkNotNullExpressionValue(text4, "getString(...)");
                addActionButton(actionGrid, drawableIcon4, text4, tipAmountColor, () -> ReactionPickerPopup.deleteAndDismiss(this, onDelete));
            }
            if (onReport != null) {
                int drawableIcon5 = DrawableIds.action_warning;
                String text5 = context.getString(StringResources.menu_room_invite_report);
                Intrinsics.checkNotNullExpressionValue(text5, "getString(...)");
                addActionButton(actionGrid, drawableIcon5, text5, tipAmountColor, () -> ReactionPickerPopup.reportAndDismiss(this, onReport));
            }
            if (onSelectMessages != null) {
                int drawableIcon6 = DrawableIds.ic_check_24px;
                String text6 = context.getString(StringResources.menu_chat_select_messages);
                Intrinsics.checkNotNullExpressionValue(text6, "getString(...)");
                addActionButton(actionGrid, drawableIcon6, text6, tipAmountColor, () -> ReactionPickerPopup.selectAndDismiss(this, onSelectMessages));
            }
        }
        // The last argument, false, creates the window not focusable.
        PopupWindow newPopup = new PopupWindow(pickerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // The content is measured against the parent's size so its position can be computed before
        // it is shown.
        int spec1 = View.MeasureSpec.makeMeasureSpec(ReactionPickerPopup.this.parentView.getWidth(), View.MeasureSpec.AT_MOST);
        int spec2 = View.MeasureSpec.makeMeasureSpec(ReactionPickerPopup.this.parentView.getHeight(), View.MeasureSpec.AT_MOST);
        pickerView.measure(spec1, spec2);
        // These measured sizes are what computePopupPosition uses to decide whether the popup fits
        // below or above the anchor.
        int width = pickerView.getMeasuredWidth();
        int height = pickerView.getMeasuredHeight();
        Pair<Integer, Integer> position = computePopupPosition(anchorView, width, height);
        // INPUT_METHOD_NEEDED lets the popup use the soft keyboard if it needs it.
        newPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        newPopup.setTouchable(true);
        // When the parent is detached, nothing is shown and popupWindow is left unchanged.
        if (isAttached(ReactionPickerPopup.this.parentView)) {
            try {
                // The screen coordinates from computePopupPosition are used as offsets from the
                // top-start corner.
                newPopup.showAtLocation(ReactionPickerPopup.this.parentView, Gravity.TOP | Gravity.START, position.getFirst().intValue(), position.getSecond().intValue());
                ReactionPickerPopup.this.popupWindow = newPopup;
            } catch (WindowManager.BadTokenException e) {
                ErrorLogger.log(e);
            }
        }
    }

    public final int resolveTextColor() {
        // White is used when the theme is not light.
        return ThemeUtils.isLightTheme() ? -13882322 : Color.WHITE;
    }
}
