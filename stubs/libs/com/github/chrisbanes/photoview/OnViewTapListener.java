// Stand-in for com.github.chrisbanes.photoview.OnViewTapListener (PhotoView, which no registry serves).
package com.github.chrisbanes.photoview;

import android.view.View;

/** Told of a tap on the view, with where it landed. */
public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
