/*
 * Host callbacks for rooms-list fragments: recommended-rooms loading, current-fragment
 * registration, and pager swipe toggling.
 */
package fragments.rooms.listing;

public interface RoomsListFragmentListener {
    void onRecommendedRoomsLoaded();

    void setCurrentRoomsFragment(RoomsListFragment fragment);

    void toggleViewPagerSwiping(boolean shouldAllowSwiping);
}
