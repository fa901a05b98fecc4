package permissions;

/**
 * Whether a denied permission may still be asked for: after "don't ask again" it is permanently
 * denied; a result that was never checked against the platform is unknowable.
 */
public enum DenialState {
    PERMANENTLY_DENIED,
    NOT_PERMANENTLY_DENIED,
    UNKNOWABLE
}
