package im.twogo.godroid.activities;

import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Screen base for Android 15 onward, where an app targeting it draws behind the system bars: it
 * pads the screen's content by the bars the screen asks for (needsAdjustedInsetsForEdgeToEdge),
 * and keeps a view clear of the status and action bars (applyTopMarginToProtectActionBar).
 * Elsewhere the system keeps the content clear of the bars and nothing is changed.
 */
public abstract class GoEdgeToEdgeCompatibilityActivity extends AppCompatActivity {

    /**
     * Which system bars the content is kept clear of.
     */
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.BOTH;
    }

    /**
     * Whether the window draws behind the system bars.
     */
    public final boolean isEdgeToEdge() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final EdgeToEdgeInsets needed = needsAdjustedInsetsForEdgeToEdge();
        if (!isEdgeToEdge() || needed == EdgeToEdgeInsets.NONE) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            boolean top = needed == EdgeToEdgeInsets.ONLY_SYSTEM_BAR || needed == EdgeToEdgeInsets.BOTH;
            boolean bottom = needed == EdgeToEdgeInsets.ONLY_NAVIGATION_BAR || needed == EdgeToEdgeInsets.BOTH;
            view.setPadding(bars.left, top ? bars.top : 0, bars.right, bottom ? bars.bottom : 0);
            return insets;
        });
    }

    /**
     * Gives the view a top margin of the status bar and the action bar, so the action bar drawn
     * over the content does not hide it.
     */
    public final void applyTopMarginToProtectActionBar(int viewId) {
        View view = findViewById(viewId);
        if (view == null || !isEdgeToEdge()) {
            return;
        }
        final int actionBarHeight = getActionBarHeight();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.topMargin = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top + actionBarHeight;
            v.setLayoutParams(params);
            return insets;
        });
    }

    private int getActionBarHeight() {
        TypedArray attrs = obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        try {
            return attrs.getDimensionPixelSize(0, 0);
        } finally {
            attrs.recycle();
        }
    }
}
