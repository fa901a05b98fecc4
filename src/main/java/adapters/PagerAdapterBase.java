package adapters;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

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
        int position = this.pages.indexOf(object);
        // -2 marks a page that is no longer part of the adapter
        return position == -1 ? -2 : position;
    }

    @Override
    public Fragment getItem(int position) {
        // position must be in 0..getCount()-1, or ArrayList.get throws.
        return this.pages.get(position).getNewInstance();
    }

    /**
     * position must be in 0..size. Later pages shift up by one.
     */
    public void addPage(int position, PageFactory page) {
        this.pages.add(position, page);
        this.notifyDataSetChanged();
    }

    public int getPageIcon(Context context, int position) {
        return this.pages.get(position).getPageIconId(context);
    }
}
