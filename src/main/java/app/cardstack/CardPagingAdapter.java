/*
 * Abstract PagingDataAdapter that diffs pages with CardItemCallback: id match first, then
 * equality.
 */
package app.cardstack;

import androidx.paging.PagingDataAdapter;

public abstract class CardPagingAdapter extends PagingDataAdapter {
    public CardPagingAdapter() {
        super(new CardItemCallback());
    }
}
