/*
 * Plain RecyclerView view holder for a card view; beyond its base class, it only rejects a null
 * itemView.
 */
package app.cardstack;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class CardViewHolder extends RecyclerView.ViewHolder {
    public CardViewHolder(View itemView) {
        super(itemView);
        Intrinsics.checkNotNullParameter(itemView, "itemView");
    }
}
