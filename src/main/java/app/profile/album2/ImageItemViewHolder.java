/*
 * Wraps one page view for a RecyclerView and adds no state of its own beyond the null-checked
 * itemView.
 */
package app.profile.album2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class ImageItemViewHolder extends RecyclerView.ViewHolder {
    public ImageItemViewHolder(View itemView) {
        super(itemView);
        Intrinsics.checkNotNullParameter(itemView, "itemView");
    }
}
