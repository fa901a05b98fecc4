/*
 * Builds the main screen: a toolbar whose navigation icon opens a start-side drawer, a drawer
 * header with the user's picture, name, username and level badge, drawer items that launch other
 * screens, and a banner ad view. In onCreate it subscribes to the VIP termination stream, the VIP
 * information stream, the profile stream and a combination of the last two. Each subscription is
 * handed to disposeOnDestroy and updates views on the main thread. The back key and the menu key
 * act on the drawer first. The lifecycle callbacks forward pause, resume and destroy to the banner
 * view, and they unregister and re-register ad slot 4 with AdsInitializer.
 */
package im.twogo.godroid.activities;

import app.contacts.AdManager;
import app.contacts.AdsInitializer;

import app.db.ViewUtils;
import app.db.Nullable;
import app.db.StarLevel;
import app.db.ThemeUtils;

import app.image.ImageCacheManager;

import app.model.vip.ProfileRepository;
import app.model.vip.UserProfile;
import app.model.vip.VipInformation;
import app.model.vip.VipStatus;

import app.navigation.NavigationViewUtils;

import androidx.core.util.Pair;

import app.resources.AttrIds;
import app.resources.Dimens;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import io.reactivex.rxjava3.schedulers.Schedulers;
import schedulers.AppSchedulers;
import io.reactivex.rxjava3.core.Observable;

import app.badge.StarLevelDrawable;
import app.badge.VipStatusDrawable;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.vip.VipTerminated;

import vip.VipManager;

import purchase.store.StoreConfiguration;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import im.twogo.godroid.store.ui.StoreActivity;
import im.twogo.godroid.vip.terminated.VipTerminatedDialog;
import im.twogo.godroid.vip.verification.VipMobileNumberVerificationActivity;

import java.util.List;

import views.GoBannerAdManagerView;
import views.ImageLoaderView;
import views.SystemViewsKt;

/**
 * Main navigational hub for the application
 */
public final class MainActivity
extends MainActivityBuildFlavourBase
implements AdManager.BannerSlotHandler {

    /**
     * Looked up in onCreate and then read by the toolbar, header and menu handlers and by
     * onBackPressed and onKeyDown, so none of these can run before onCreate has assigned it.
     */
    private DrawerLayout drawerLayout;
    /**
     * These four header views are found inside the drawer's first header view, not the activity
     * layout, and updateHeader refills them on every present profile emission.
     */
    private TextView headerNameView;
    private TextView headerUsernameView;
    private ImageLoaderView headerProfilePicView;
    private ImageLoaderView headerBackgroundProfilePicView;
    /**
     * onPause, onResume and onDestroy call it without a null check, so it has to be found in
     * onCreate before those callbacks run.
     */
    private GoBannerAdManagerView bannerAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the layout
        // inflated below is built with its attributes.
        ThemeUtils.applyThemeNoActionBar(this);

        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_main);

        // toolbar, vipTerminatedView, vipVerificationNeededView, chatsTabFab, currentTabPosition
        // and currentRoomsFragment are not declared in this class; they come from the superclass.
        initialiseViews(savedInstanceState);

        toolbar.setNavigationIcon(DrawableIds.action_menu);
        // A tap on the toolbar body opens the profile, while the navigation icon gets its own
        // listener below that opens the drawer instead.
        toolbar.setOnClickListener(view ->
                showUserProfileActivity()
        );

        this.drawerLayout = findViewById(ViewIds.drawer_layout);
        toolbar.setNavigationOnClickListener(view ->
                drawerLayout.openDrawer(GravityCompat.START)
        );

        NavigationView navigationView = findViewById(ViewIds.navigation_view);
        // The tint list is built from one colour resolved from the theme attribute, so drawer
        // icons keep the same tint in every state.
        navigationView.setItemIconTintList(
                ColorStateList.valueOf(ThemeUtils.resolveAttr(
                        this, AttrIds.navigationDrawerIconTintColour)
                )
        );

        // Index 0 is the first header attached to the navigation view, and all four header views
        // are looked up inside it.
        View headerView = navigationView.getHeaderView(0);
        headerNameView = headerView.findViewById(ViewIds.header_name_view);
        headerUsernameView = headerView.findViewById(ViewIds.header_username_view);
        headerProfilePicView = headerView.findViewById(ViewIds.header_image_view);
        headerBackgroundProfilePicView = headerView.findViewById(ViewIds.background_header_image_view);
        headerBackgroundProfilePicView.setIsDarkened(true);

        // From API 29, the profile picture is pushed below the top system inset. For example, if
        // the inset is 63 px and standard_16 resolves to 42 px, the top margin becomes 105 px. A
        // zero inset leaves the layout's margin untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ViewCompat.setOnApplyWindowInsetsListener(headerProfilePicView, (v, insetsCompat) -> {
                WindowInsets windowInsets = insetsCompat.toWindowInsets();

                // If the insets cannot be turned into platform WindowInsets, they are reported as
                // consumed and no margin is changed.
                if (windowInsets == null) {
                    return WindowInsetsCompat.CONSUMED;
                }

                int insetTop = SystemViewsKt.goSystemWindowInsetTop(windowInsets);

                if (insetTop > 0) {
                    // The cast requires the picture's parent to give it margin-capable layout
                    // params; any other kind throws ClassCastException.
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    params.topMargin = insetTop + getResources().getDimensionPixelSize(Dimens.standard_16);
                    v.setLayoutParams(params);
                }

                // The insets are passed back unchanged rather than consumed.
                return insetsCompat;
            });
        }

        // Each of the four header views does the same two steps: close the drawer, then open the
        // profile screen.
        headerProfilePicView.setOnClickListener(view -> {
            drawerLayout.closeDrawers();
            showUserProfileActivity();
        });

        headerBackgroundProfilePicView.setOnClickListener(view -> {
            drawerLayout.closeDrawers();
            showUserProfileActivity();
        });

        headerNameView.setOnClickListener(view -> {
            drawerLayout.closeDrawers();
            showUserProfileActivity();
        });

        headerUsernameView.setOnClickListener(view -> {
            drawerLayout.closeDrawers();
            showUserProfileActivity();
        });

        // Each item closes the drawer first, and each recognised id returns true to mark the event
        // handled. Any other id falls through to false.
        NavigationViewUtils.setItemSelectedListener(this, navigationView, item -> {
            drawerLayout.closeDrawers();

            if (item.getItemId() == ViewIds.menu_my_profile) {
                showUserProfileActivity();
                return true;
            }

            if (item.getItemId() == ViewIds.menu_get_credits) {
                StoreActivity.launch(this, StoreConfiguration.createDefault());
                return true;
            }

            if (item.getItemId() == ViewIds.menu_news) {
                NewsActivity.startNewsActivity(this);
                return true;
            }

            if (item.getItemId() == ViewIds.menu_settings) {
                SettingsActivity.startActivityForResult(this, 96);
                return true;
            }

            if (item.getItemId() == ViewIds.menu_logout) {
                showLoginScreenAndFinish();
                return true;
            }

            if (item.getItemId() == ViewIds.menu_help) {
                HelpActivity.startActivity(this);
                return true;
            }

            if (item.getItemId() == ViewIds.menu_network_usage) {
                NetworkUsageActivity.startActivity(this);
                return true;
            }

            return false;
        });

        bannerAdView = findViewById(ViewIds.ad_view);
        bannerAdView.setExplainerTextPositionedAtTop(true);

        // The cast is unchecked; the flow is treated as emitting Nullable wrappers, where an empty
        // value hides the terminated banner and a present one fills and shows it.
        disposeOnDestroy(
                ((Observable<Nullable<VipTerminated>>) VipManager.INSTANCE.getInfoFlow())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AppSchedulers.mainThread())
                        .doOnNext(option -> {
                            if (option.isNull()) {
                                vipTerminatedView.hide();
                                return;
                            }

                            VipTerminated vipTerminated = option.requireValue();

                            // The tap handler captures this emission's value, so the dialog opens
                            // with the termination that was current when the banner was set.
                            vipTerminatedView.setAction(
                                    vipTerminated.getBannerText(),
                                    vipTerminated.getPreviousVip(),
                                    vipTerminated.getStarLevel(),
                                    view -> VipTerminatedDialog.launch(this, vipTerminated)
                            );

                            vipTerminatedView.show();
                        })
                    .subscribe()
        );

        // Empty profile values are filtered out before the main thread, so the title and header
        // keep showing the last present profile instead of being cleared.
        disposeOnDestroy(
                ((Observable<Nullable<UserProfile>>) ProfileRepository.INSTANCE.getProfileStream())
                        .filter(Nullable::isPresent)
                        .map(Nullable::requireValue)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AppSchedulers.mainThread())
                    .subscribe(profile -> {
                        toolbar.setTitle(profile.getDisplayName());

                        updateHeader(
                                profile,
                                headerProfilePicView,
                                headerBackgroundProfilePicView,
                                headerNameView,
                                headerUsernameView
                        );
                    })
        );

        // The verification flag is checked before the review flag, so when both are set only the
        // verification message shows, with its link to the number verification screen. The review
        // message gets a null action. An empty VIP value, or neither flag set, hides the banner.
        disposeOnDestroy(
                ((Observable<Nullable<VipInformation>>) VipManager.INSTANCE.getVipFlow())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AppSchedulers.mainThread())
                    .subscribe(option -> {
                        if (option.isNull()) {
                            vipVerificationNeededView.hide();
                            return;
                        }

                        VipInformation vipInformation = option.requireValue();

                        if (vipInformation.isVerificationDisabled()) {
                            vipVerificationNeededView.setAction(
                                    getString(StringResources.vip_mobile_number_verification_needed),
                                    view -> VipMobileNumberVerificationActivity.startActivity(this)
                            );

                            vipVerificationNeededView.show();
                        } else if (vipInformation.isReviewDisabled()) {
                            vipVerificationNeededView.setAction(
                                    getString(StringResources.vip_account_under_review),
                                    null
                            );

                            vipVerificationNeededView.show();
                        } else {
                            vipVerificationNeededView.hide();
                        }
                    })
        );

        // combineLatest emits nothing until both filtered streams have produced a present value.
        // After that, a new value from either stream is paired with the latest from the other.
        // Because empty values are dropped first, a stream turning empty leaves the last logo in
        // place.
        disposeOnDestroy(
            Observable.combineLatest(
                    ((Observable<Nullable<VipInformation>>) VipManager.INSTANCE.getVipFlow())
                            .filter(Nullable::isPresent)
                            .map(Nullable::requireValue),
                    ((Observable<Nullable<UserProfile>>) ProfileRepository.INSTANCE.getProfileStream())
                            .filter(Nullable::isPresent)
                            .map(Nullable::requireValue),
                    (vip, profile) -> Pair.create(vip, profile)
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AppSchedulers.mainThread())
                .subscribe(pair ->
                    setToolbarAppLogo(pair.first, pair.second)
                )
        );
    }

    /**
     * Builds the VIP toolbar logo from the status drawable, passing the arguments shown. It wraps
     * the result in the same 4 dp InsetDrawable as the non-VIP logo, so both sit alike in the
     * toolbar.
     */
    private @NonNull Drawable createToolbarAppLogoWithVip(
            @NonNull VipStatus vipStatus,
            @NonNull StarLevel starLevel
    ) {
        VipStatusDrawable drawableView = new VipStatusDrawable(
                this,
                starLevel,
                vipStatus,
                true,
                false,
                24f,
                +4f
        );

        return new InsetDrawable(
                drawableView.getDrawable(),
                ViewUtils.dipToPixelsInt(getResources(), 4f)
        );
    }

    /**
     * Renders the star level drawable onto a square ARGB_8888 bitmap, whose side is the pixel size
     * ViewUtils.dipToPixelsInt returns for 24. It then wraps a BitmapDrawable of that bitmap, not
     * the original drawable, with a 4 dp inset.
     */
    private @NonNull Drawable createToolbarAppLogoWithoutVip(@NonNull StarLevel starLevel) {
        int size = ViewUtils.dipToPixelsInt(getResources(), 24f);

        Drawable drawable = new StarLevelDrawable(this, starLevel, 24f)
                .getDrawable();

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        drawable.draw(new Canvas(bitmap));

        return new InsetDrawable(
                new BitmapDrawable(getResources(), bitmap),
                ViewUtils.dipToPixelsInt(getResources(), 4f)
        );
    }

    /**
     * The VIP flag and VIP status here come from VipManager's stream, while updateHeader reads the
     * profile's own VIP information. The toolbar logo and the header badge therefore follow
     * different sources.
     */
    private void setToolbarAppLogo(
            @NonNull VipInformation vipInformation,
            @NonNull UserProfile profile
    ) {
        if (vipInformation.isEnabled()) {
            toolbar.setLogo(
                    createToolbarAppLogoWithVip(vipInformation.getVip(), profile.getLevel().getStarLevel())
            );
        } else {
            toolbar.setLogo(
                    createToolbarAppLogoWithoutVip(profile.getLevel().getStarLevel())
            );
        }
    }

    /**
     * Static and given every view it touches, it takes its Context from the name view. Images load
     * only when the profile has an image id; otherwise both picture views keep whatever they
     * showed before.
     */
    private static void updateHeader(
            @NonNull UserProfile profile,
            @NonNull ImageLoaderView profilePicView,
            @NonNull ImageLoaderView backgroundPicView,
            @NonNull TextView nameView,
            @NonNull TextView usernameView
    ) {
        Context context = nameView.getContext();

        String imageId = profile.getImageId();

        if (ViewUtils.hasText(imageId)) {
            ImageCacheManager.getInstance().setProfileImage(imageId, profilePicView, 6);
            ImageCacheManager.getInstance().setProfileImage(imageId, backgroundPicView, 4);
        }

        Drawable profileLevelDrawable;

        if (profile.getVipInformation().isEnabled()) {
            profileLevelDrawable = new VipStatusDrawable(
                    context,
                    profile.getLevel().getStarLevel(),
                    profile.getVipInformation().getVip(),
                    true,
                    false,
                    16f,
                    2f
            ).getDrawable();
        } else {
            profileLevelDrawable = new StarLevelDrawable(
                    context,
                    profile.getLevel().getStarLevel(),
                    16f
            ).getDrawable();
        }

        // setCompoundDrawables draws with the drawable's existing bounds rather than its intrinsic
        // size, unlike setCompoundDrawablesWithIntrinsicBounds.
        nameView.setCompoundDrawables(
                profileLevelDrawable,
                null,
                null,
                null
        );

        // The padding value is in raw pixels, not dp.
        nameView.setCompoundDrawablePadding(5);
        nameView.setText(profile.getDisplayName());

        // The username line shows only the local part of the profile's jid.
        usernameView.setText(profile.getJid().getLocalPart());
    }

    @Override
    public void onBackPressed() {
        // Back is offered to each handler in turn: an open drawer is closed, then the chats FAB
        // may consume it, then the rooms fragment. The default back handling runs only if none of
        // them took it.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        if (chatsTabFab.onBackPressed()) {
            return;
        }

        // The rooms fragment is asked only while tab position 0 is current and the fragment
        // exists.
        if (currentTabPosition == 0 && currentRoomsFragment != null && currentRoomsFragment.onBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(MenuIds.main_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menu_search) {
            SearchActivity.startActivity(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // The menu key is always consumed: it opens a closed drawer and does nothing further when
        // the drawer is already open.
        case KeyEvent.KEYCODE_MENU:
            if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.openDrawer(GravityCompat.START);
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bannerAdView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        bannerAdView.onPause();
        // Slot 4 is unregistered here and registered again in onPostResume, so the registration
        // spans from post-resume to the next pause.
        AdsInitializer.getInstance().unregisterSlot(4, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerAdView.onResume(this);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Registration comes in onPostResume, after onResume has already handed this activity to
        // the banner view.
        AdsInitializer.getInstance().onSlotRegistered(4, this);
    }

    @Override
    public List<Pair> getSuggestedTargetingKeyValues(int slot) {
        return null;
    }

    public void updateAdLogging(int slot, int adType, int width, int height, int priceCent, long impressionId, int eventType) {

    }

    @Override
    public void destroyBannerAdSlot(int slot) {
        // Both ad callbacks route their banner change through withResumed instead of calling
        // bannerAdView directly.
        withResumed(() ->
                this.bannerAdView.removeBannerAdd());
    }

    @Override
    public void initialiseBannerAdSlot(int slot, String adUnitCode, List<Pair> targetingKeyValues, long refreshPeriodMillis, AdManager.AdProvider provider) {
        withResumed(() ->
            this.bannerAdView.showBannerAdd(slot, adUnitCode, targetingKeyValues, refreshPeriodMillis, provider, MainActivity.this));
    }

    @Override
    public boolean isBannerAdViewConfiguredForAd(int slot) {
        // The slot argument is ignored; the answer comes from the single banner view.
        return bannerAdView.isBannerAdViewConfigured();
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.NONE;
    }

}
