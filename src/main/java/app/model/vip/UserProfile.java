package app.model.vip;

import android.content.ContentValues;
import android.database.Cursor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import java.util.Collection;

import app.db.ChatDatabase;
import app.db.ViewUtils;
import app.db.Jid;
import app.db.StarLevel;

/**
 * Container class for a user's profile.
 *
 * @property jid the jid
 * @property imageId the image id
 * @property displayName the display name
 * @property statusMessage the status message
 * @property gender the gender
 * @property age the age
 * @property mobileNumber the user's mobile number
 * @property location the location
 * @property level the level
 * @property creditsRemaining the number of credits remaining
 * @property reward the reward
 * @property relationshipStatus the relationship status in an integer
 * @property lookingForStatus what are you looking for in an integer
 * @property verified whether this user is verified
 * @property vipInformation information about vip status, such as badge state
 * @property tipAllocation A record of the current allocation of tips, and when they'll expire.
 */
public final class UserProfile {

    public static final Factory Companion = new Factory(null);

    private final Jid jid;
    private final String imageId;
    private final String displayName;
    private final String statusMessage;
    private final String gender;
    private final Integer age;
    private final String mobileNumber;
    private final String location;
    private final Level level;
    private final int creditsRemaining;
    private final Reward reward;
    private final int relationshipStatus;
    private final int lookingForStatus;
    private final boolean verified;
    private final VipInformation vipInformation;
    private final TipAllocation tipAllocation;

    /**
     * Instantiates a new user profile.
     *
     * @param jid the jid
     * @param imageId the image id
     * @param displayName the display name
     * @param statusMessage the status message
     * @param gender the gender
     * @param age the age
     * @param mobileNumber the mobile number
     * @param location the location
     * @param level the level
     * @param creditsRemaining the credits remaining
     * @param reward the reward
     * @param relationshipStatus the relationship status
     * @param lookingForStatus the looking for status
     * @param verified whether this user is verified
     * @param vipInformation the vip information
     * @param tipAllocation the tip allocation
     */
    public UserProfile(Jid jid,
                       String imageId,
                       String displayName,
                       String statusMessage,
                       String gender,
                       Integer age,
                       String mobileNumber,
                       String location,
                       Level level,
                       int creditsRemaining,
                       Reward reward,
                       int relationshipStatus,
                       int lookingForStatus,
                       boolean verified,
                       VipInformation vipInformation,
                       TipAllocation tipAllocation) {
        this.jid = jid;
        this.imageId = imageId;
        this.displayName = displayName;
        this.statusMessage = statusMessage;
        this.gender = gender;
        this.age = age;
        this.mobileNumber = mobileNumber;
        this.location = location;
        this.level = level;
        this.creditsRemaining = creditsRemaining;
        this.reward = reward;
        this.relationshipStatus = relationshipStatus;
        this.lookingForStatus = lookingForStatus;
        this.verified = verified;
        this.vipInformation = vipInformation;
        this.tipAllocation = tipAllocation;
    }

    public static UserProfile copyWithDefaults(UserProfile userProfile, Jid jid, String imageId, String displayName,
                                               String statusMessage, String gender, Integer age, String mobileNumber,
                                               String location, Level level, int creditsRemaining, Reward reward,
                                               int relationshipStatus, int lookingForStatus, boolean verified,
                                               VipInformation vipInformation, TipAllocation tipAllocation, int mask,
                                               Object marker) {
        // Each set bit in the mask keeps the current value of the matching property
        return userProfile.copy(
                (mask & 1) != 0 ? userProfile.jid : jid,
                (mask & 2) != 0 ? userProfile.imageId : imageId,
                (mask & 4) != 0 ? userProfile.displayName : displayName,
                (mask & 8) != 0 ? userProfile.statusMessage : statusMessage,
                (mask & 16) != 0 ? userProfile.gender : gender,
                (mask & 32) != 0 ? userProfile.age : age,
                (mask & 64) != 0 ? userProfile.mobileNumber : mobileNumber,
                (mask & 128) != 0 ? userProfile.location : location,
                (mask & 256) != 0 ? userProfile.level : level,
                (mask & 512) != 0 ? userProfile.creditsRemaining : creditsRemaining,
                (mask & 1024) != 0 ? userProfile.reward : reward,
                (mask & 2048) != 0 ? userProfile.relationshipStatus : relationshipStatus,
                (mask & 4096) != 0 ? userProfile.lookingForStatus : lookingForStatus,
                (mask & 8192) != 0 ? userProfile.verified : verified,
                (mask & 16384) != 0 ? userProfile.vipInformation : vipInformation,
                (mask & 32768) != 0 ? userProfile.tipAllocation : tipAllocation
        );
    }

    public UserProfile copy(Jid jid, String imageId, String displayName, String statusMessage, String gender,
                            Integer age, String mobileNumber, String location, Level level, int creditsRemaining,
                            Reward reward, int relationshipStatus, int lookingForStatus, boolean verified,
                            VipInformation vipInformation, TipAllocation tipAllocation) {
        Intrinsics.checkNotNullParameter(jid, "jid");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(reward, "reward");
        Intrinsics.checkNotNullParameter(vipInformation, "vipInformation");
        return new UserProfile(jid, imageId, displayName, statusMessage, gender, age, mobileNumber, location, level, creditsRemaining, reward, relationshipStatus, lookingForStatus, verified, vipInformation, tipAllocation);
    }

    public Integer getAge() {
        return age;
    }

    public int getCreditsRemaining() {
        return creditsRemaining;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof UserProfile)) return false;

        UserProfile thatUserProfile = (UserProfile) other;

        if (!Intrinsics.areEqual(this.jid, thatUserProfile.jid)) return false;

        if (!Intrinsics.areEqual(this.imageId, thatUserProfile.imageId)) return false;

        if (!Intrinsics.areEqual(this.displayName, thatUserProfile.displayName)) return false;

        if (!Intrinsics.areEqual(this.statusMessage, thatUserProfile.statusMessage)) return false;

        if (!Intrinsics.areEqual(this.gender, thatUserProfile.gender)) return false;

        if (!Intrinsics.areEqual(this.age, thatUserProfile.age)) return false;

        if (!Intrinsics.areEqual(this.mobileNumber, thatUserProfile.mobileNumber)) return false;

        if (!Intrinsics.areEqual(this.location, thatUserProfile.location)) return false;

        if (!Intrinsics.areEqual(this.level, thatUserProfile.level)) return false;

        if (this.creditsRemaining != thatUserProfile.creditsRemaining) return false;

        if (!Intrinsics.areEqual(this.reward, thatUserProfile.reward)) return false;

        if (this.relationshipStatus != thatUserProfile.relationshipStatus) return false;

        if (this.lookingForStatus != thatUserProfile.lookingForStatus) return false;

        if (this.verified != thatUserProfile.verified) return false;

        if (!Intrinsics.areEqual(this.vipInformation, thatUserProfile.vipInformation)) return false;

        if (!Intrinsics.areEqual(this.tipAllocation, thatUserProfile.tipAllocation)) return false;

        return true;
    }

    public String getGender() {
        return gender;
    }

    public String getImageId() {
        return imageId;
    }

    public Jid getJid() {
        return jid;
    }

    public Level getLevel() {
        return level;
    }

    public String getLocation() {
        return location;
    }

    public int getLookingForStatus() {
        return lookingForStatus;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public int getRelationshipStatus() {
        return relationshipStatus;
    }

    public Reward getReward() {
        return reward;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isVerified() {
        return verified;
    }

    public VipInformation getVipInformation() {
        return vipInformation;
    }

    @Override
    public int hashCode() {
        int genderHash;
        int headHash = ((((((this.jid.hashCode() * 31) + (this.imageId == null ? 0 : this.imageId.hashCode())) * 31) + this.displayName.hashCode()) * 31) + (this.statusMessage == null ? 0 : this.statusMessage.hashCode())) * 31;
        if (this.gender == null) {
            genderHash = 0;
        } else {
            genderHash = this.gender.hashCode();
        }
        int middleHash = (((((((((headHash + genderHash) * 31) + (this.age == null ? 0 : this.age.hashCode())) * 31) + (this.mobileNumber == null ? 0 : this.mobileNumber.hashCode())) * 31) + (this.location == null ? 0 : this.location.hashCode())) * 31) + this.level.hashCode()) * 31;
        int creditsRemaining = this.creditsRemaining;
        int tailHash = (((((((((((middleHash + creditsRemaining) * 31) + this.reward.hashCode()) * 31) + this.relationshipStatus) * 31) + this.lookingForStatus) * 31) + Boolean.hashCode(this.verified)) * 31) + this.vipInformation.hashCode()) * 31;
        return tailHash + (this.tipAllocation != null ? this.tipAllocation.hashCode() : 0);
    }

    /**
     * Create a ContentValues from the profile.
     *
     * @return the content values
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("jid", this.jid.toString());

        if (ViewUtils.hasText(this.imageId))
            contentValues.put("imageId", this.imageId);

        if (ViewUtils.hasText(this.displayName))
            contentValues.put("displayName", this.displayName);

        if (ViewUtils.hasText(this.statusMessage))
            contentValues.put("statusMessage", this.statusMessage);

        if (ViewUtils.hasText(this.gender))
            contentValues.put("gender", this.gender);

        if ((null != this.age) && (this.age > 0))
            contentValues.put("age", this.age);

        if (ViewUtils.hasText(this.mobileNumber))
            contentValues.put("mobileNumber", this.mobileNumber);

        if (ViewUtils.hasText(this.location))
            contentValues.put("location", this.location);

        contentValues.put("starLevel", this.level.getStarLevel().getValue());

        if (this.creditsRemaining >= 0)
            contentValues.put("creditsRemaining", this.creditsRemaining);

        contentValues.put("rewardDisplayBalance", this.reward.getRewardDisplayBalance());
        contentValues.put("rewardBalance", this.reward.getRewardBalance());

        if (level.getPointsForNextStarLevel() > 0)
            contentValues.put("pointsRequiredForNextLevel", this.level.getPointsForNextStarLevel());

        if (level.getPointsAtThisStarLevel() >= 0)
            contentValues.put("pointsAtThisStarLevel", this.level.getPointsAtThisStarLevel());

        if (this.relationshipStatus >= 0)
            contentValues.put("relationshipStatus", this.relationshipStatus);

        if (this.lookingForStatus >= 0)
            contentValues.put("lookingForStatus", this.lookingForStatus);

        contentValues.put("verified", this.verified);

        contentValues.put("vip", this.vipInformation.hasVipStatus() ? "IS_VIP" : "IS_NOT_VIP");
        contentValues.put("vip_badge_state", this.vipInformation.getBadgeState().name());

        contentValues.put("tipAllocation", this.tipAllocation != null ? this.tipAllocation.getAmount() : 0d);
        contentValues.put("tipAllocationExpiration", this.tipAllocation != null ? this.tipAllocation.getExpiration() : null);

        return contentValues;
    }

    @Override
    public String toString() {
        return "UserProfile(jid=" + this.jid + ", " +
                       "imageId=" + this.imageId + ", " +
                       "displayName=" + this.displayName + ", " +
                       "status=" + this.statusMessage + ", " +
                       "gender=" + this.gender + ", " +
                       "age=" + this.age + ", " +
                       "mobileNumber=" + this.mobileNumber + ", " +
                       "location=" + this.location + ", " +
                       "level=" + this.level + ", " +
                       "creditsRemaining=" + this.creditsRemaining + ", " +
                       "reward=" + this.reward + ", " +
                       "relationshipStatus=" + this.relationshipStatus + ", " +
                       "lookingForStatus=" + this.lookingForStatus + ", " +
                       "verified=" + this.verified + ", " +
                       "vipInformation=" + this.vipInformation + ", " +
                       "tipAllocation=" + this.tipAllocation + ")";
    }

    public static final class Factory {
        // Used to create the shared companion instance
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        private Factory() {
        }

        public final UserProfile fromCursor(Cursor cursor) {
            Intrinsics.checkNotNullParameter(cursor, "cursor");
            if (!cursor.isFirst()) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            Jid.JidCompanion companion = Jid.Companion;
            String jidColumn = ChatDatabase.getStringColumn(cursor, "jid", null);
            if (jidColumn == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            Jid jid = companion.parseJid(jidColumn);
            String displayName = ChatDatabase.getStringColumn(cursor, "displayName", jid.getLocalPart());
            if (displayName == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            String imageId = ChatDatabase.getStringColumn(cursor, "imageId", null);
            String statusMessage = ChatDatabase.getStringColumn(cursor, "statusMessage", null);
            String gender = ChatDatabase.getStringColumn(cursor, "gender", null);
            int age = ChatDatabase.getIntColumn(cursor, "age", -1);
            String location = ChatDatabase.getStringColumn(cursor, "location", null);
            int relationshipStatus = ChatDatabase.getIntColumn(cursor, "relationshipStatus", 0);
            int lookingForStatus = ChatDatabase.getIntColumn(cursor, "lookingForStatus", 0);
            int starLevel = ChatDatabase.getIntColumn(cursor, "starLevel", 0);
            int pointsAtThisStarLevel = ChatDatabase.getIntColumn(cursor, "pointsAtThisStarLevel", 0);
            int pointsRequiredForNextLevel = ChatDatabase.getIntColumn(cursor, "pointsRequiredForNextLevel", 0);
            int creditsRemaining = ChatDatabase.getIntColumn(cursor, "creditsRemaining", 0);
            String rewardDisplayBalance = ChatDatabase.getStringColumn(cursor, "rewardDisplayBalance", null);
            String rewardBalance = ChatDatabase.getStringColumn(cursor, "rewardBalance", null);
            String mobileNumber = ChatDatabase.getStringColumn(cursor, "mobileNumber", "");
            boolean verified = ChatDatabase.getBooleanColumn(cursor, "verified", false);
            String vip = ChatDatabase.getStringColumn(cursor, "vip", "");
            VipStatus vipStatus = ViewUtils.hasText(vip) ? VipStatus.valueOf(vip) : VipStatus.IS_NOT_VIP;
            String badgeStateName = ChatDatabase.getStringColumn(cursor, "vip_badge_state", null);
            if (badgeStateName == null) {
                badgeStateName = BadgeState.DISABLED.name();
            }
            BadgeState badgeState = BadgeState.valueOf(badgeStateName);
            double tipAmount = ChatDatabase.getDoubleColumn(cursor, "tipAllocation", 0.0d);
            String tipExpiration = ChatDatabase.getStringColumn(cursor, "tipAllocationExpiration", null);
            TipAllocation tipAllocation;
            if (ViewUtils.isBlank(tipExpiration)) {
                tipAllocation = null;
            } else {
                if (tipExpiration == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                tipAllocation = new TipAllocation(tipAmount, tipExpiration);
            }

            return new UserProfile(jid,
                    imageId,
                    displayName,
                    ViewUtils.nullIfBlank(statusMessage),
                    ViewUtils.nullIfBlank(gender),
                    age > 0 ? Integer.valueOf(age) : null,
                    ViewUtils.nullIfBlank(mobileNumber),
                    ViewUtils.nullIfBlank(location),
                    new Level(StarLevel.Companion.of(RangesKt.coerceAtMost(RangesKt.coerceAtLeast(starLevel, 0), 18)),
                            RangesKt.coerceAtLeast(pointsRequiredForNextLevel, 0),
                            RangesKt.coerceAtLeast(pointsAtThisStarLevel, 0)),
                    RangesKt.coerceAtLeast(creditsRemaining, 0),
                    new Reward(ViewUtils.nullIfBlank(rewardDisplayBalance), ViewUtils.nullIfBlank(rewardBalance)),
                    RangesKt.coerceAtMost(RangesKt.coerceAtLeast(relationshipStatus, 0), 5),
                    RangesKt.coerceAtMost(RangesKt.coerceAtLeast(lookingForStatus, 0), 3),
                    verified,
                    new VipInformation(vipStatus, badgeState, null),
                    tipAllocation
            );
        }

        public final UserProfile fromArguments(String[] arguments) {
            Intrinsics.checkNotNullParameter(arguments, "arguments");
            Jid jid = Jid.Companion.parseJid(arguments[0]);
            String imageId = arguments[1];
            String displayName = arguments[2];
            String statusMessage = arguments[3];
            String gender = arguments[4];
            int age = Integer.parseInt(arguments[5]);
            String mobileNumber = arguments[6];
            String location = arguments[7];
            int starLevel = Integer.parseInt(arguments[8]);
            int creditsRemaining = Integer.parseInt(arguments[9]);
            int pointsForNextStarLevel = Integer.parseInt(arguments[10]);
            int pointsAtThisStarLevel = Integer.parseInt(arguments[11]);
            int relationshipStatus = Integer.parseInt(arguments[12]);
            int lookingForStatus = Integer.parseInt(arguments[13]);
            boolean verified = Integer.parseInt(arguments[14]) == 1;
            String reward = arguments[15];
            String rewardDisplayBalance = null;
            String rewardBalance = null;
            if (ViewUtils.hasText(reward)) {
                // The reward is sent as "displayBalance\u0002balance"
                kotlin.text.Regex splitter = new kotlin.text.Regex("\u0002");
                String[] rewardParts = (String[]) ((Collection) splitter.split(reward, 0)).toArray(new String[0]);
                rewardDisplayBalance = rewardParts[0];
                rewardBalance = rewardParts[1];
            }
            VipStatus vipStatus = VipStatus.fromCode(arguments[16]);
            BadgeState badgeState;
            if (vipStatus.isNotVip()) {
                badgeState = BadgeState.DISABLED;
            } else if (Intrinsics.areEqual(arguments[17], "0")) {
                badgeState = BadgeState.DISABLED_VERIFICATION;
            } else if (Intrinsics.areEqual(arguments[17], "1")) {
                badgeState = BadgeState.ENABLED;
            } else if (Intrinsics.areEqual(arguments[17], "2")) {
                badgeState = BadgeState.DISABLED_REVIEW;
            } else {
                badgeState = BadgeState.DISABLED;
            }

            double tipAmount = Double.parseDouble(arguments[18]);
            String tipExpiration = arguments[19];
            return new UserProfile(
                    jid,
                    ViewUtils.nullIfBlank(imageId),
                    displayName,
                    ViewUtils.nullIfBlank(statusMessage),
                    ViewUtils.nullIfBlank(gender),
                    age > 0 ? Integer.valueOf(age) : null,
                    ViewUtils.nullIfBlank(mobileNumber),
                    ViewUtils.nullIfBlank(location),
                    new Level(StarLevel.Companion.of(RangesKt.coerceAtMost(RangesKt.coerceAtLeast(starLevel, 0), 18)),
                            RangesKt.coerceAtLeast(pointsForNextStarLevel, 0),
                            RangesKt.coerceAtLeast(pointsAtThisStarLevel, 0)),
                    RangesKt.coerceAtLeast(creditsRemaining, 0),
                    new Reward(ViewUtils.nullIfBlank(rewardDisplayBalance), ViewUtils.nullIfBlank(rewardBalance)),
                    RangesKt.coerceAtMost(RangesKt.coerceAtLeast(relationshipStatus, 0), 5),
                    RangesKt.coerceAtMost(RangesKt.coerceAtLeast(lookingForStatus, 0), 3),
                    verified,
                    new VipInformation(vipStatus, badgeState, null),
                    new TipAllocation(tipAmount, tipExpiration)
            );
        }
    }
}
