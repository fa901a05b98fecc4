package app.cardstack;

/**
 * The hint for one swipe direction: the string resources of its title and body, and whether it is
 * shown at all.
 */
public final class SwipeHint {
    private final int titleRes;
    private final int bodyRes;
    private final boolean enabled;

    public SwipeHint(int titleRes, int bodyRes, boolean enabled) {
        this.titleRes = titleRes;
        this.bodyRes = bodyRes;
        this.enabled = enabled;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getBodyRes() {
        return bodyRes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SwipeHint)) {
            return false;
        }
        SwipeHint that = (SwipeHint) o;
        return titleRes == that.titleRes && bodyRes == that.bodyRes && enabled == that.enabled;
    }

    @Override
    public int hashCode() {
        return (titleRes * 31 + bodyRes) * 31 + Boolean.hashCode(enabled);
    }

    @Override
    public String toString() {
        return "SwipeHint(titleRes=" + titleRes + ", bodyRes=" + bodyRes + ", enabled=" + enabled + ")";
    }
}
