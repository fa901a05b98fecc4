/*
 * An immutable value that pairs a VIP status with a badge state and a membership duration. The
 * constructor reads the badge state once and caches its flags. The badge state must be non-null,
 * because the constructor calls methods on it. The class defines equals, hashCode and toString
 * over the three constructor arguments.
 */
package app.model.vip;

import kotlin.jvm.internal.Intrinsics;

public final class VipInformation {
	
	private final VipStatus vip;
	
	private final BadgeState badgeState;
	
	private final Duration membershipDuration;
	
	private final boolean enabled;
	private final boolean blocked;
	private final boolean verificationDisabled;
	private final boolean reviewDisabled;
	
	public VipInformation(
		VipStatus vip, BadgeState badgeState,
		Duration membershipDuration
	) {
		this.vip = vip;
		this.badgeState = badgeState;
		this.membershipDuration = membershipDuration;
		enabled = badgeState.isEnabled();
		blocked = badgeState.isBlocked();
		verificationDisabled = badgeState.isDisabledVerification();
		reviewDisabled = badgeState.isDisabledReview();
	}
	
	public boolean isReviewDisabled() {
		return reviewDisabled;
	}
	
	public boolean isVerificationDisabled() {
		return verificationDisabled;
	}
	
	public BadgeState getBadgeState() {
		return badgeState;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public VipStatus getVip() {
		return vip;
	}
	
	public boolean hasVipStatus() {
		return vip.isAnyVip();
	}
	
	@Override
	public boolean equals(Object other) {
		if(this == other) {
			return true;
		} else if(!(other instanceof VipInformation)) {
			return false;
		} else {
			// Both enum fields are compared by identity. The duration is compared with a null-safe
			// equality, so two null durations match.
			if(vip != ((VipInformation) other).vip) {
				return false;
			} else if(badgeState != ((VipInformation) other).badgeState) {
				return false;
			} else if(!Intrinsics.areEqual(membershipDuration, ((VipInformation) other).membershipDuration)) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	@Override
	public int hashCode() {
		int result = vip.hashCode();
		// (result << 5) - result is result * 31. For example, vip hash 7 and badge hash 2 give
		// 7*31+2 = 219.
		result = (result << 5) - result + badgeState.hashCode();
		
		Duration duration = membershipDuration;
		// A null duration contributes 0 instead of throwing.
		return (result << 5) - result + (duration == null ? 0 : duration.hashCode());
	}
	
	@Override
	public String toString() {
		VipStatus vip = this.vip;
		BadgeState badgeState = this.badgeState;
		Duration membershipDuration = this.membershipDuration;
		return "VipInformation(vip=" +
			vip + ", badgeState=" +
			badgeState + ", membershipDuration=" +
			membershipDuration + ")";
	}
}
