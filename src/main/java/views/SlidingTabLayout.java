package views;

import app.resources.AttrIds;

import adapters.PagerAdapterBase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * <p>
 * To use the component, add it to your view hierarchy and call
 * {@link #setViewPager(ViewPager)} providing it the ViewPager this layout is being used for.
 * <p>
 * The colors can be customized in two ways. The first and simplest is to provide an array of colors
 * via {@link #setSelectedIndicatorColors(int...)}. The
 * alternative is via the {@link TabColorizer} interface which provides you complete control over
 * which color is used for any individual position.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Allows complete control over the colors drawn in the tab layout. Set with
     * {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public interface TabColorizer {

        /**
         * @return return the color of the indicator used when {@code position} is selected.
         */
        int getIndicatorColor(int position);
    }

    /**
     * Tabs scrolled to stop this far short of their left edge, so part of the previous tab stays
     * in view; converted to pixels once in the constructor.
     */
    private static final int TITLE_OFFSET_DIPS = 24;

    private static final int TAB_VIEW_PADDING_TOP_DIPS = 4;
    private static final int TAB_VIEW_PADDING_BOTTOM_DIPS = 12;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 16;
    /**
     * One slot per adapter page, indexed like the strip's children; reallocated by setViewPager
     * from the adapter count.
     */
    private ImageView[] icons;

    private final int mTitleOffset;

    private final SlidingTabStrip mTabStrip;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    /**
     * Keyed by tab index and read only while the strip is built, so entries must be set before
     * setViewPager.
     */
    private final SparseArray<String> mContentDescriptions = new SparseArray<String>();

    /**
     * Read only in populateTabIconStrip, so it must be set before setViewPager to take effect.
     */
    private boolean mDistributeEvenly;

    /**
     * A TabClickListener is set on all tabs.
     */
    public class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Finds the clicked tab's index by identity among the strip's children; a view not in
            // the strip changes nothing.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                if (v == mTabStrip.getChildAt(i)) {
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // For example 24 dp at density 2.0 gives 48 px; the cast truncates any fraction.
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Create a default view to be used for tabs.
     */
    public TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Use the theme's tab selector so that the View has a pressed state
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(AttrIds.tabSelector, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);

        // The TypedValue is reused; its data is taken as a packed color, so the attribute must
        // resolve to a plain color.
        getContext().getTheme().resolveAttribute(AttrIds.colorPrimaryText, outValue, true);
        textView.setTextColor(outValue.data);

        // At density 1.5 this gives 6 px top and 18 px bottom padding.
        int top = (int) (TAB_VIEW_PADDING_TOP_DIPS * getResources().getDisplayMetrics().density);
        int bottom = (int) (TAB_VIEW_PADDING_BOTTOM_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(0, top, 0, bottom);

        return textView;
    }

    /**
     * Create an image view to be used for tabs.
     */
    public ImageView createImageTabView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Use the theme's tab selector so that the View has a pressed state
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(AttrIds.tabSelector, outValue, true);
        imageView.setBackgroundResource(outValue.resourceId);


        int top = (int) (TAB_VIEW_PADDING_TOP_DIPS * getResources().getDisplayMetrics().density);
        int bottom = (int) (TAB_VIEW_PADDING_BOTTOM_DIPS * getResources().getDisplayMetrics().density);
        imageView.setPadding(0,top,0,bottom);

        return imageView;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the scroll position for the current page once the view has a window; without a
        // pager nothing moves.
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Needs mViewPager and a sized icons array first, and the adapter must be a PagerAdapterBase
     * or the cast throws.
     */
    private void populateTabIconStrip() {
        final PagerAdapterBase adapter = (PagerAdapterBase) mViewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {

            ImageView tabView = createImageTabView(getContext());
            icons[i] = tabView;

            if (mDistributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Zero width with weight 1 gives every tab an equal share of the strip width.
                lp.width = 0;
                lp.weight = 1;
            }

            tabView.setImageResource(adapter.getPageIcon(getContext(),i));

            tabView.setOnClickListener(tabClickListener);

            String desc = mContentDescriptions.get(i, null);
            if (desc != null) {
                tabView.setContentDescription(desc);
            }

            mTabStrip.addView(tabView);

            // Marks the pager's current page as selected so its icon starts in the selected state.
            if (i == mViewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }

            updateIconState(i);
        }
    }

    public void setContentDescription(int i, String desc) {
        mContentDescriptions.put(i, desc);
    }

    /**
     * Set the custom {@link TabColorizer} to be used.
     *
     * If you only require simple custmisation then you can use
     * {@link #setSelectedIndicatorColors(int...)} to achieve
     * similar effects.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Sets the colors to be used for indicating the selected tab. These colors are treated as a
     * circular array. Providing one color will mean that all tabs are indicated with the same color.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        // An empty strip or an out-of-range index leaves the scroll position unchanged.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // The first tab at rest scrolls to 0; otherwise the tab's left edge minus the title
            // offset, e.g. left 300 with offset 48 scrolls to 252.
            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= mTitleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * The index must lie within icons; the tint and alpha are reapplied because the image changed.
     */
    public void setTabIcon(int index,int iconId){
        icons[index].setImageResource(iconId);
        updateIconState(index);
        mTabStrip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared first so repeated calls do not stack duplicate tabs.
        mTabStrip.removeAllViews();

        mViewPager = viewPager;

        icons = new ImageView[viewPager.getAdapter().getCount()];

        if (viewPager != null) {
            // Replaces the pager's listener with the internal one; outside listeners receive
            // events only through setOnPageChangeListener.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabIconStrip();
        }
    }

    /**
     * The lint suppression covers setImageTintList, which was added in API 21.
     */
    @SuppressLint("NewApi")
    public void updateIconState(int i) {

        boolean selected = i == mViewPager.getCurrentItem();

        icons[i].setImageTintList(ColorStateList.valueOf(Color.WHITE));
        // Every icon is tinted white; the selected one is fully opaque, the others use 0xB3, about
        // 70% alpha.
        icons[i].setImageAlpha(selected ? 255 : 0xB3);
    }

    public class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Latest scroll state, used to tell whether onPageSelected must move the strip itself.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);
            // Moves the scroll in step with the swipe, e.g. offset 0.5 on a 200 px tab adds 100
            // px.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the strip; only a selection
            // made at rest needs the jump here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }

            // Updates the selected flag and icon alpha on every tab so exactly the new page
            // appears selected.
            for(int i = 0 ; i < mTabStrip.getChildCount() ; i++){
                mTabStrip.getChildAt(i).setSelected(position == i);
                updateIconState(i);
            }


            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

};
