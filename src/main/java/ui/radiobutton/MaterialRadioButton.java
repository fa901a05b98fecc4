/*
 * Radio button that can tint itself with colors derived from the current theme. The constructor
 * applies any explicit buttonTint and records the useMaterialThemeColors flag, which
 * onAttachedToWindow turns into a tint only when no tint is set; setUseMaterialThemeColors applies
 * or clears it directly. The theme tint list is built once and cached in a field.
 */
package ui.radiobutton;

import com.google.android.material.internal.ThemeEnforcement;

import androidx.core.widget.CompoundButtonCompat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.google.android.material.R.attr;
import com.google.android.material.R.style;
import com.google.android.material.R.styleable;

import com.google.android.material.resources.MaterialResources;

import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import com.google.android.material.color.MaterialColors;

public class MaterialRadioButton
        extends AppCompatRadioButton {
    public static final int defStyleRes = style.Widget_MaterialComponents_CompoundButton_RadioButton;
    // enabled/checked, enabled/unchecked, disabled/checked, disabled/unchecked
    public static final int[][] stateList = {{android.R.attr.state_enabled, android.R.attr.state_checked}, {android.R.attr.state_enabled, -android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr.state_enabled, -android.R.attr.state_checked}};

    /**
     * Built lazily on first use and never rebuilt, so later theme changes do not affect it.
     */
    public ColorStateList materialThemeColorsTintList;

    public boolean useMaterialThemeColors;

    public MaterialRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, attr.radioButtonStyle);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if ((this.materialThemeColorsTintList == null)) {
            int accent = MaterialColors.getColor(this, attr.colorControlActivated);
            int emphasisMedium = MaterialColors.getColor(this, attr.colorOnSurface);
            int surface = MaterialColors.getColor(this, attr.colorSurface);
            // Sized from stateList so that the colors stay index-aligned with the state specs.
            int[] radioColorStateList = new int[stateList.length];

            // Colors are layered over the surface color with the given alpha.
            radioColorStateList[0] = MaterialColors.layer(surface, accent, 1.0F);
            // Each color lines up by index with stateList: enabled unchecked uses the on-surface
            // color at 0.54 alpha, and both disabled states use it at 0.38.
            radioColorStateList[1] = MaterialColors.layer(surface, emphasisMedium, 0.54F);
            radioColorStateList[2] = MaterialColors.layer(surface, emphasisMedium, 0.38F);
            radioColorStateList[3] = MaterialColors.layer(surface, emphasisMedium, 0.38F);

            this.materialThemeColorsTintList = new ColorStateList(stateList, radioColorStateList);
        }
        return this.materialThemeColorsTintList;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An explicit tint, such as a buttonTint from XML, takes precedence over the theme colors.
        if ((this.useMaterialThemeColors) && (CompoundButtonCompat.getButtonTintList(this) == null)) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean shouldUseMaterialThemeColors) {
        this.useMaterialThemeColors = shouldUseMaterialThemeColors;
        if (shouldUseMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Turning the flag off clears the tint entirely, including one set from buttonTint.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    public MaterialRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped with the theme overlay before super runs, and getContext then
        // returns the wrapped context, so the attributes below are read with the overlay applied.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);

        Context context2 = getContext();

        TypedArray a = ThemeEnforcement.obtainStyledAttributes(context2, attrs, styleable.MaterialRadioButton, defStyleAttr, defStyleRes);

        if (a.hasValue(styleable.MaterialRadioButton_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context2, a, styleable.MaterialRadioButton_buttonTint));
        }
        // The flag is only stored here; applying it waits for onAttachedToWindow.
        this.useMaterialThemeColors = a.getBoolean(styleable.MaterialRadioButton_useMaterialThemeColors, false);
        a.recycle();
    }
}
