package app.model.vip;

import kotlin.jvm.internal.Intrinsics;

import app.db.StarLevel;

/**
 * A record to define a level
 *
 * @property starLevel the star level
 * @property pointsForNextStarLevel the points for next star level
 * @property pointsAtThisStarLevel the points at this star level
 */
public final class Level {

    private final StarLevel starLevel;
    private final int pointsForNextStarLevel;
    private final int pointsAtThisStarLevel;

    /**
     * Instantiates a new level.
     *
     * @param starLevel the star level
     * @param pointsForNextStarLevel the points for next star level
     * @param pointsAtThisStarLevel the points at this star level
     */
    public Level(StarLevel starLevel, int pointsForNextStarLevel, int pointsAtThisStarLevel) {
        this.starLevel = starLevel;
        this.pointsForNextStarLevel = pointsForNextStarLevel;
        this.pointsAtThisStarLevel = pointsAtThisStarLevel;
    }

    /**
     * Gets the points at this star level.
     *
     * @return the points at this star level
     */
    public final int getPointsAtThisStarLevel() {
        return this.pointsAtThisStarLevel;
    }

    /**
     * Gets the points to be achieved to reach the next star level.
     *
     * @return the points for next star level
     */
    public final int getPointsForNextStarLevel() {
        return this.pointsForNextStarLevel;
    }

    /**
     * Gets the star level.
     *
     * @return the star level
     */
    public final StarLevel getStarLevel() {
        return this.starLevel;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof Level)) return false;

        Level thatLevel = (Level) other;

        if (!Intrinsics.areEqual(this.starLevel, thatLevel.starLevel)) return false;

        // Both point counts take part in equality, so two Levels with the same star level but
        // different progress are unequal.
        if (this.pointsForNextStarLevel != thatLevel.pointsForNextStarLevel) return false;

        if (this.pointsAtThisStarLevel != thatLevel.pointsAtThisStarLevel) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Fields are folded with multiplier 31 in declaration order. For a star level hash h, 100
        // points for next and 40 at this level, this gives (h*31+100)*31+40 = 961h+3140. starLevel
        // must be non-null here.
        int result = ((((this.starLevel.hashCode() * 31) + this.pointsForNextStarLevel) * 31) + this.pointsAtThisStarLevel);
        return result;
    }

    @Override
    public String toString() {
        return "Level(starLevel=" + this.starLevel + ", " +
                       "pointsForNextStarLevel=" + this.pointsForNextStarLevel + ", " +
                       "pointsAtThisStarLevel=" + this.pointsAtThisStarLevel + ")";
    }

}
