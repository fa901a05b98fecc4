/*
 * Expandable floating action menu: a main button that, once shown, toggles three labelled
 * sub-buttons for adding a contact, starting a chat and creating a private room. Two booleans
 * track whether the main button and the sub-buttons are visible, and each show or hide method
 * checks its flag first, so repeated calls do nothing. Opening the menu wires click listeners,
 * focusability and an optional dimming background view; closing removes them, either animated or
 * at once. A tap on any sub-button closes the menu immediately and then forwards the choice to the
 * registered listener.
 */
package views;

import app.system.ActivityManagerProvider;

import app.resources.AnimIds;
import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A {@link LinearLayout} consisting of a main FAB. When clicked, additional buttons for different
 * purposes appear.
 * <p>
 * The different available purposes of the sub-FABs are: 1) add contact 2) new chat 3) new private room
 * <p>
 * An optional backgrounding view (background fade-out) can be passed with
 * {@link #setBackgroundFadeOutView(View)} so that the backgrounding view is animated accordingly.
 *
 */
public class ChatsTabFab extends LinearLayout {
    //-----------------------------------------------------------------------------------------------------------------
    //---
    //--- Callbacks
    //---
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Interface definition a callback to be invoked when a fab button has been clicked.
     */
    public interface OnFabButtonClickedListener {
        /**
         * Each callback runs only after the sub-FABs have been hidden without animation, so the
         * menu is already closed when the receiver acts.
         */
        void onAddContactClicked();
        void onCreateNewChatClicked();
        void onCreateNewPrivateRoomClicked();
    }

    //-----------------------------------------------------------------------------------------------------------------
    //---
    //--- Constructor
    //---
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Container views for the sub fabs
     */
    private final LinearLayout            subLayoutAddContact;
    private final LinearLayout            subLayoutPrivateRoom;
	private final LinearLayout            subLayoutCreateChat;

    /**
     * Toggles the menu; in this class it gets its click listener only from
     * showMainFloatingActionButton, so before that call a tap on it runs no code from here.
     */
    private final FloatingActionButton	                     mainFloatingActionButton;
    private final FloatingActionButton                      addContactFloatingActionButton;
    /**
     * Each label sits next to its sub-FAB and becomes a tap target of its own while the menu is
     * open.
     */
    private final TextView                                         addContactTextDescription;
	private final FloatingActionButton                      createChatFloatingActionButton;
    private final TextView                                         createChatTextDescription;
    private final FloatingActionButton                      privateRoomFloatingActionButton;
    private final TextView                                         privateRoomTextDescription;

	/**
	 * OnFabButtonClickedListener
	 */
    private OnFabButtonClickedListener listener;

    /**
     * Optional dimming view; it stays null unless setBackgroundFadeOutView is called, and every
     * use below checks for null first.
     */
    private View                       backgroundFadeOutView;

    public ChatsTabFab(Context context) {
        this(context, null);
    }

    /**
     * The layout is inflated with this view as its root before the lookups, so every id below must
     * exist in chats_tab_fab_view or findViewById leaves that final field null.
     */
    public ChatsTabFab(Context context, AttributeSet attrs) {
        super(context, attrs);
        //inflate layout
        LayoutInflater inflater = ActivityManagerProvider.getLayoutInflater(context);
        inflater.inflate(LayoutIds.chats_tab_fab_view, this);

        //set references to views
        this.mainFloatingActionButton = findViewById(ViewIds.fab_main);
        this.addContactFloatingActionButton = findViewById(ViewIds.fab_add_contact);
        this.createChatFloatingActionButton = findViewById(ViewIds.fab_create_chat);
        this.privateRoomFloatingActionButton = findViewById(ViewIds.fab_create_private_room);
        this.addContactTextDescription = findViewById(ViewIds.fab_description_add_contact);
        this.createChatTextDescription = findViewById(ViewIds.fab_description_create_chat);
        this.privateRoomTextDescription = findViewById(ViewIds.fab_description_create_private_room);
        this.subLayoutAddContact          = findViewById(ViewIds.sub_layout_add_contact);
        this.subLayoutPrivateRoom         = findViewById(ViewIds.sub_layout_private_room);
        this.subLayoutCreateChat          = findViewById(ViewIds.sub_layout_create_chat);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // ---
    // --- Booleans to indicate the current visibility state of the fabs.
    // ---
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Indicates whether or not the main fab button is visible.
     */
    private boolean mainFabButtonVisible;

    /**
     * Indicates whether or not the sub fab buttons are visible.
     */
    private boolean subFabButtonsVisible;

    //-----------------------------------------------------------------------------------------------------------------
    //---
    //--- Public methods
    //---
    //-----------------------------------------------------------------------------------------------------------------

	/**
	 * Hide the main FAB.
	 */
	public boolean hideMainFloatingActionButton(boolean animated) {
		// Acts only when the flag says visible; the flag starts false, so a hide call before any
		// show does nothing.
		if (mainFabButtonVisible) {
			if (animated) {
				Animation hideAnim = AnimationUtils.loadAnimation(this.getContext(), AnimIds.normal_fab_hide);
				this.mainFloatingActionButton.startAnimation(hideAnim);
				// Visibility is set right after the animation starts; a view animation still draws
				// while it runs, and the button stays invisible once it ends.
				this.mainFloatingActionButton.setVisibility(View.INVISIBLE);
			} else {
				this.mainFloatingActionButton.clearAnimation();
				this.mainFloatingActionButton.setVisibility(View.INVISIBLE);
			}

			// Removing the listener keeps the invisible button from toggling the menu.
			this.mainFloatingActionButton.setOnClickListener(null);
			mainFabButtonVisible = false;
		}
		// Returns false in every case, unlike hideSubFloatingActionButtons.
		return false;
	}

	/**
	 * Hide the sub-FABs.
	 */
	public boolean hideSubFloatingActionButtons(boolean animated) {
		// Acts only when the menu is open; the true or false result is what onBackPressed passes
		// on.
		if (subFabButtonsVisible) {
			if (animated) {
				// The background fades out and loses its tap-to-close listener.
				if (backgroundFadeOutView != null) {
					Animation fadeOutAnim = AnimationUtils.loadAnimation(getContext(), AnimIds.fab_screen_background_fade_out);
					backgroundFadeOutView.startAnimation(fadeOutAnim);
					backgroundFadeOutView.setVisibility(View.INVISIBLE);
					backgroundFadeOutView.setOnClickListener(null);
				}

				Animation hideAnim = AnimationUtils.loadAnimation(getContext(), AnimIds.mini_fab_hide);
				// When hideAnim ends, the three rows become GONE, so they stop taking layout
				// space.
				hideAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						subLayoutAddContact.setVisibility(View.GONE);
						subLayoutCreateChat.setVisibility(View.GONE);
						subLayoutPrivateRoom.setVisibility(View.GONE);
					}
				});
				// The labels use one fade animation of their own, started at the same moment as
				// the button animation.
				Animation fabTransitionToPlusAnim = AnimationUtils.loadAnimation(getContext(), AnimIds.fab_text_description_hide);

				hideAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						subLayoutAddContact.setVisibility(View.GONE);
						subLayoutCreateChat.setVisibility(View.GONE);
						subLayoutPrivateRoom.setVisibility(View.GONE);
					}
				});

				// One Animation instance is started on all three sub-FABs, so they move together.
				this.addContactFloatingActionButton.startAnimation(hideAnim);
				this.createChatFloatingActionButton.startAnimation(hideAnim);
				this.privateRoomFloatingActionButton.startAnimation(hideAnim);
                this.addContactTextDescription.startAnimation(fabTransitionToPlusAnim);
                this.createChatTextDescription.startAnimation(fabTransitionToPlusAnim);
                this.privateRoomTextDescription.startAnimation(fabTransitionToPlusAnim);
			} else {
				// Immediate path: running animations are cleared so each view jumps straight to
				// its final state.
				if (backgroundFadeOutView != null) {
					backgroundFadeOutView.clearAnimation();
					backgroundFadeOutView.setVisibility(View.INVISIBLE);
				}
				this.addContactFloatingActionButton.clearAnimation();
                this.createChatFloatingActionButton.clearAnimation();
                this.privateRoomFloatingActionButton.clearAnimation();
                this.addContactTextDescription.clearAnimation();
                this.createChatTextDescription.clearAnimation();
                this.privateRoomTextDescription.clearAnimation();

                // Rows stay INVISIBLE here and keep their layout space, unlike the GONE set at the
                // end of the animated path.
                this.subLayoutAddContact.setVisibility(View.INVISIBLE);
                this.subLayoutPrivateRoom.setVisibility(View.INVISIBLE);
                this.subLayoutCreateChat.setVisibility(View.INVISIBLE);
			}
            // Both paths end here: every sub-FAB and label is hidden, then clickability, listeners
            // and focus are removed, so nothing hidden can be tapped or reached by keyboard.
            this.addContactFloatingActionButton.setVisibility(View.INVISIBLE);
            this.createChatFloatingActionButton.setVisibility(View.INVISIBLE);
            this.privateRoomFloatingActionButton.setVisibility(View.INVISIBLE);
            addContactTextDescription.setVisibility(View.INVISIBLE);
            createChatTextDescription.setVisibility(View.INVISIBLE);
            privateRoomTextDescription.setVisibility(View.INVISIBLE);

            addContactTextDescription.setClickable(false);
            addContactFloatingActionButton.setClickable(false);
            subLayoutAddContact.setOnClickListener(null);

            createChatTextDescription.setClickable(false);
            createChatFloatingActionButton.setClickable(false);
            subLayoutCreateChat.setOnClickListener(null);

            privateRoomTextDescription.setClickable(false);
            privateRoomFloatingActionButton.setClickable(false);
            subLayoutPrivateRoom.setOnClickListener(null);

            addContactTextDescription.setFocusable(false);
            addContactFloatingActionButton.setFocusable(false);
            subLayoutAddContact.setFocusable(false);

            createChatTextDescription.setFocusable(false);
            createChatFloatingActionButton.setFocusable(false);
            subLayoutCreateChat.setFocusable(false);

            privateRoomTextDescription.setFocusable(false);
            privateRoomFloatingActionButton.setFocusable(false);
            subLayoutPrivateRoom.setFocusable(false);

			// Cleared before returning, so the next main-button tap opens the menu again.
			this.subFabButtonsVisible = false;

            // The main icon returns to the expand glyph, the reverse of the clear glyph set when
            // opening.
            this.mainFloatingActionButton.setImageResource(DrawableIds.fab_expand_white);

			return true;
		}
		return false;
	}

	/**
	 * True only when an open menu was closed, which lets the caller tell whether the back press
	 * was used; false when the menu was already closed.
	 */
	public boolean onBackPressed() {
		return hideSubFloatingActionButtons(true);
	}

	/**
	 * Set the view that is faded in behind the sub-FABs while they are shown.
	 */
	public void setBackgroundFadeOutView(View view) {
		this.backgroundFadeOutView = view;
	}

    public void setOnFabButtonClickListener(OnFabButtonClickedListener listener) {
        this.listener = listener;
    }

	/**
	 * Show the main FAB.
	 */
	public boolean showMainFloatingActionButton(boolean animated) {
		// Guarded by the flag, which starts false, so the first call after construction always
		// runs the full show.
		if (!mainFabButtonVisible) {
			if (animated) {
				Animation hideAnim = AnimationUtils.loadAnimation(this.getContext(), AnimIds.normal_fab_show);
				this.mainFloatingActionButton.startAnimation(hideAnim);
				this.mainFloatingActionButton.setVisibility(View.VISIBLE);
			} else {
				this.mainFloatingActionButton.clearAnimation();
				this.mainFloatingActionButton.setVisibility(View.VISIBLE);
			}
			// A layout that is INVISIBLE is made visible; one that is GONE is left as it is.
			if (getVisibility() == View.INVISIBLE) {
				setVisibility(View.VISIBLE);
			}
			// This is the only place the main button gets its toggle listener.
			this.mainFloatingActionButton.setOnClickListener(mainFabOnClickListener);
			mainFabButtonVisible = true;
		}
		// Returns false in every case, matching hideMainFloatingActionButton.
		return false;
	}

	/**
	 * Show the sub-FABs.
	 */
	public boolean showSubFloatingActionButtons() {
		// Acts only when the menu is closed; returns true when it opened the menu.
		if (!subFabButtonsVisible) {
			if (backgroundFadeOutView != null) {
				Animation fadeInAnim = AnimationUtils.loadAnimation(getContext(), AnimIds.fab_screen_background_fade_in);
				backgroundFadeOutView.startAnimation(fadeInAnim);
				backgroundFadeOutView.setVisibility(View.VISIBLE);
				// Tapping the dimmed background closes the menu with animation.
				backgroundFadeOutView.setOnClickListener(view -> hideSubFloatingActionButtons(true));
			}

            // Loaded fresh on each open; one instance is started on all three buttons and another
            // on all three labels.
            Animation showAnim = AnimationUtils.loadAnimation(getContext(), AnimIds.mini_fab_show);
            Animation fabTransitionToMessageAnim = AnimationUtils.loadAnimation(getContext(), AnimIds.fab_text_descritption_show);
            Animation fabTransitionToPlusAnim = AnimationUtils.loadAnimation(getContext(), AnimIds.fab_transition_plus_to_message);

            //apply animations
            this.addContactFloatingActionButton.startAnimation(showAnim);
            this.createChatFloatingActionButton.startAnimation(showAnim);
            this.privateRoomFloatingActionButton.startAnimation(showAnim);
            this.addContactTextDescription.startAnimation(fabTransitionToMessageAnim);
            this.createChatTextDescription.startAnimation(fabTransitionToMessageAnim);
            this.privateRoomTextDescription.startAnimation(fabTransitionToMessageAnim);

            // Made visible right after their animations start, so the animations draw and the
            // views stay visible afterwards.
            this.addContactFloatingActionButton.setVisibility(View.VISIBLE);
            this.createChatFloatingActionButton.setVisibility(View.VISIBLE);
            this.privateRoomFloatingActionButton.setVisibility(View.VISIBLE);
            this.addContactTextDescription.setVisibility(View.VISIBLE);
            this.createChatTextDescription.setVisibility(View.VISIBLE);
            this.privateRoomTextDescription.setVisibility(View.VISIBLE);

            this.subFabButtonsVisible = true;

            //change fab to a cancel view
            this.mainFloatingActionButton.setImageResource(DrawableIds.fab_clear_white);

            // Label, button and whole row each get the same listener, so a tap anywhere on a row
            // picks that option.
            addContactTextDescription.setOnClickListener(addContactClickListener);
            addContactFloatingActionButton.setOnClickListener(addContactClickListener);
            subLayoutAddContact.setOnClickListener(addContactClickListener);

            createChatTextDescription.setOnClickListener(createChatClickListener);
            createChatFloatingActionButton.setOnClickListener(createChatClickListener);
            subLayoutCreateChat.setOnClickListener(createChatClickListener);

            privateRoomTextDescription.setOnClickListener(privateRoomClickListener);
            privateRoomFloatingActionButton.setOnClickListener(privateRoomClickListener);
            subLayoutPrivateRoom.setOnClickListener(privateRoomClickListener);

            // Focus is turned back on, undoing the setFocusable(false) calls from the hide path.
            addContactTextDescription.setFocusable(true);
            addContactFloatingActionButton.setFocusable(true);
            subLayoutAddContact.setFocusable(true);

            createChatTextDescription.setFocusable(true);
            createChatFloatingActionButton.setFocusable(true);
            subLayoutCreateChat.setFocusable(true);

            privateRoomTextDescription.setFocusable(true);
            privateRoomFloatingActionButton.setFocusable(true);
            subLayoutPrivateRoom.setFocusable(true);

            // Rows are shown last; after an animated hide they are GONE and must be restored here,
            // or the sub-FABs inside would stay hidden.
            subLayoutAddContact.setVisibility(View.VISIBLE);
            subLayoutPrivateRoom.setVisibility(View.VISIBLE);
            subLayoutCreateChat.setVisibility(View.VISIBLE);

            return true;
		}
		return false;
	}

    /**
     * Toggles on subFabButtonsVisible: a closed menu opens, an open one closes with animation.
     */
    private final OnClickListener mainFabOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (subFabButtonsVisible) {
                hideSubFloatingActionButtons(true);
            } else {
                showSubFloatingActionButtons();
            }
        }
    };

    /**
     * Closes the menu without animation before notifying; if no listener is set the tap only
     * closes the menu.
     */
    private final OnClickListener addContactClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSubFloatingActionButtons(false);
            if (listener != null) listener.onAddContactClicked();
        }
    };

    /**
     * Same order as the add-contact action: close at once, then call onCreateNewChatClicked if a
     * listener is set.
     */
    private final OnClickListener createChatClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSubFloatingActionButtons(false);
            if (listener != null) listener.onCreateNewChatClicked();
        }
    };

    /**
     * Same order again: close at once, then call onCreateNewPrivateRoomClicked if a listener is
     * set.
     */
    private final OnClickListener privateRoomClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSubFloatingActionButtons(false);
            if (listener != null) listener.onCreateNewPrivateRoomClicked();
        }
    };
}
