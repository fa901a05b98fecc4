/*
 * Chooses the icon shown for a VIP status and star level, or null when there is nothing to show.
 * With star levels hidden or missing, only a VIP badge is used; otherwise the star-level icon
 * stands alone or is joined, VIP badge on the left, through CombinedDrawable.
 */
package app.badge;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.db.StarLevel;
import app.model.vip.VipStatus;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.NoWhenBranchMatchedException;

public final class VipStatusDrawable {
	public final Drawable drawable;

	public VipStatusDrawable(
			Context context,
			StarLevel starLevel,
			VipStatus vip,
			boolean defaultStarsEnabled,
			boolean hideStarLevels,
			float sizePx,
			float spacePx
	) {
		Drawable starIcon;

		// IS_NOT_VIP gives null here, so getDrawable can return null; IS_VIP always passes no
		// level and gets the verified badge, while IS_VIP_LEVEL_2 passes starLevel, which may
		// itself be null.
		if (hideStarLevels || starLevel == null) {
			starIcon = switch (vip) {
				case IS_NOT_VIP -> null;
				case IS_VIP -> new VipIconDrawable(context, null, defaultStarsEnabled, sizePx).getDrawable();
				case IS_VIP_LEVEL_2 -> new VipIconDrawable(context, starLevel, defaultStarsEnabled, sizePx).getDrawable();
				default -> throw new NoWhenBranchMatchedException();
			};
		} else {
			starIcon = new StarLevelDrawable(context, starLevel, sizePx).getDrawable();
			starIcon = switch (vip) {
				case IS_NOT_VIP -> starIcon;
				// sizePx and spacePx become CombinedDrawable's icon and margin sizes, which it
				// converts with dipToPixelsInt.
				case IS_VIP -> new CombinedDrawable(context.getResources(),
						new VipIconDrawable(context, null, defaultStarsEnabled, sizePx).getDrawable(),
						starIcon,
						sizePx,
						spacePx
				).getCombined();
				case IS_VIP_LEVEL_2 -> new CombinedDrawable(context.getResources(),
						new VipIconDrawable(context, starLevel, defaultStarsEnabled, sizePx).getDrawable(),
						starIcon,
						sizePx,
						spacePx
				).getCombined();
				default -> throw new NoWhenBranchMatchedException();
			};
		}

		drawable = starIcon;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	// Applies the default size and spacing where their bits are set in mask.
	public VipStatusDrawable(
			Context context,
			StarLevel starLevel,
			VipStatus vip,
			boolean defaultStarsEnabled,
			boolean hideStarLevels,
			float sizePx,
			float spacePx,
			int mask,
			DefaultConstructorMarker marker
	) {
		// Mask 0x60 sets both bits, giving size 16 and spacing 2.
		this(context, starLevel, vip, defaultStarsEnabled, hideStarLevels,
				(mask & 0x20) != 0 ? 16.0F : sizePx,
				(mask & 0x40) != 0 ? 2.0F : spacePx);
	}
}
