/*
 * Abstract ListAdapter that diffs its cards with CardItemCallback: by id first, then by equality.
 */
package app.cardstack;

import androidx.recyclerview.widget.ListAdapter;

public abstract class CardListAdapter extends ListAdapter {
    public CardListAdapter() {
        super(new CardItemCallback());
    }
}
