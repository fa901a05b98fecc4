package app.cardstack;

import androidx.recyclerview.widget.n_2;

public abstract class CardListAdapter extends n_2 {
    public CardListAdapter() {
        // Items are diffed with CardItemCallback, so every item must implement Identifiable.
        super(new CardItemCallback());
    }
}
