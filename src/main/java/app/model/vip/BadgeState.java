/*
 * Four badge states, where isBlocked is true for each of the three disabled states and false only
 * for ENABLED.
 */
package app.model.vip;

public enum BadgeState {
	ENABLED,
	DISABLED,
	DISABLED_VERIFICATION,
	DISABLED_REVIEW;
	
	private final boolean enabled;
	private final boolean blocked;
	
	BadgeState() {
		enabled = isEnabled();
		blocked = isDisabled() || isDisabledVerification() || isDisabledReview();
	}
	
	public boolean isEnabled() {
		return this == ENABLED;
	}
	
	public boolean isDisabled() {
		return this == DISABLED;
	}
	
	public boolean isDisabledVerification() {
		return this == DISABLED_VERIFICATION;
	}
	
	public boolean isDisabledReview() {
		return this == DISABLED_REVIEW;
	}
	
	/**
	 * Rechecks the enum constants on each call rather than reading the blocked field.
	 */
	public boolean isBlocked() {
		return isDisabled() || isDisabledVerification() || isDisabledReview();
	}
}
