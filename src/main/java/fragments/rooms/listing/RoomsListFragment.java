package fragments.rooms.listing;

import fragments.GoFragment;

/**
 * Fragment that shows a list of rooms.
 *
 */
public abstract class RoomsListFragment extends GoFragment {

	/**
	 * Returns true when the fragment consumed the back press itself.
	 */
	public abstract boolean onBackPressed();

}
