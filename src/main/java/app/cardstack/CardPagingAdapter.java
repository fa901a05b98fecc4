package app.cardstack;

import s1.G_2;

public abstract class CardPagingAdapter extends G_2 {
    public CardPagingAdapter() {
        // Diffs with CardItemCallback, so every item must implement Identifiable.
        super(new CardItemCallback(), null, null, 6, null);
    }
}
