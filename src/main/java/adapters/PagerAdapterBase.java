package adapters;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Pager adapter over an ordered list of page factories. Each position builds a fresh page instance
 * from its factory on request.
 */
public class PagerAdapterBase extends FragmentStatePagerAdapter {
    public interface PageFactory {
        Fragment getNewInstance();

        int getPageIconId(Context context);
    }
    private final List<PageFactory> pages;
    // Factory that built each page instance handed out by getItem
    private final Map<Fragment, PageFactory> factoriesByPage = new WeakHashMap<>();
    public PagerAdapterBase(FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
        this.pages = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return this.pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        int position = this.pages.indexOf(this.factoriesByPage.get(object));
        // POSITION_NONE marks a page that is no longer part of the adapter
        return position == -1 ? POSITION_NONE : position;
    }

    @Override
    public Fragment getItem(int position) {
        // position must be in 0..getCount()-1, or ArrayList.get throws.
        PageFactory factory = this.pages.get(position);
        Fragment fragment = factory.getNewInstance();
        this.factoriesByPage.put(fragment, factory);
        return fragment;
    }

    /**
     * position must be in 0..size. Later pages shift up by one.
     */
    public void addPage(int position, PageFactory page) {
        // The state adapter keeps its pages by position, so pages that shift are rebuilt
        if (position < this.pages.size()) {
            this.factoriesByPage.clear();
        }
        this.pages.add(position, page);
        this.notifyDataSetChanged();
    }

    public int getPageIcon(Context context, int position) {
        return this.pages.get(position).getPageIconId(context);
    }
}
