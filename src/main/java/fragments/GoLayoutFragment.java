/*
 * Base for fragments whose view is a single layout: subclasses return its resource id from viewId,
 * and onCreateView inflates it.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.jetbrains.annotations.NotNull;

public abstract class GoLayoutFragment extends GoFragment {

    @NotNull
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. The container only supplies the layout parameters.
        View view = inflater.inflate(viewId(), container, false);

        return view;
    }

    public abstract int viewId();
}
