package app.invitations;

import java.util.Objects;

import app.db.Jid;
import app.db.StarLevel;
import app.model.vip.VipStatus;

/**
 * The profile of someone who sent a friend request, as the server's profile answer (PG) gives it:
 * "PG jid imageId name status gender age location _ roomNick relationship lookingFor star
 * timestamp verified vip". The status is the message shown with the request.
 */
public final class ProfileDetails {
    private final Jid jid;
    private final String photoUrl;
    private final String name;
    private final String message;
    private final String gender;
    private final int age;
    private final String location;
    private final int relationshipStatus;
    private final int lookingFor;
    private final StarLevel starLevel;
    private final boolean verified;
    private final VipStatus vipStatus;

    public ProfileDetails(Jid jid, String photoUrl, String name, String message, String gender, int age, String location,
                          int relationshipStatus, int lookingFor, StarLevel starLevel, boolean verified, VipStatus vipStatus) {
        this.jid = jid;
        this.photoUrl = photoUrl;
        this.name = name;
        this.message = message;
        this.gender = gender;
        this.age = age;
        this.location = location;
        this.relationshipStatus = relationshipStatus;
        this.lookingFor = lookingFor;
        this.starLevel = starLevel;
        this.verified = verified;
        this.vipStatus = vipStatus;
    }

    /** The profile of a PG answer; an age or status code that is no number reads as 0. */
    public static ProfileDetails fromArguments(String[] args) {
        return new ProfileDetails(Jid.parse(args[0]), args[1], args[2], args[3], args[4], toInt(args[5]), args[6],
                toInt(args[9]), toInt(args[10]), StarLevel.Companion.parse(args[11]), "1".equals(args[13]),
                VipStatus.fromCode(args[14]));
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public Jid getJid() {
        return jid;
    }

    /** The id of the profile picture in the image cache, or empty. */
    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getGender() {
        return gender;
    }

    public int getAge() {
        return age;
    }

    public String getLocation() {
        return location;
    }

    public int getRelationshipStatus() {
        return relationshipStatus;
    }

    public int getLookingFor() {
        return lookingFor;
    }

    public StarLevel getStarLevel() {
        return starLevel;
    }

    public boolean isVerified() {
        return verified;
    }

    public VipStatus getVipStatus() {
        return vipStatus;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProfileDetails)) {
            return false;
        }
        ProfileDetails o = (ProfileDetails) other;
        return age == o.age && relationshipStatus == o.relationshipStatus && lookingFor == o.lookingFor && verified == o.verified
                && Objects.equals(jid, o.jid) && Objects.equals(photoUrl, o.photoUrl) && Objects.equals(name, o.name)
                && Objects.equals(message, o.message) && Objects.equals(gender, o.gender) && Objects.equals(location, o.location)
                && Objects.equals(starLevel, o.starLevel) && vipStatus == o.vipStatus;
    }

    @Override
    public int hashCode() {
        return Objects.hash(jid, photoUrl, name, message, gender, age, location, relationshipStatus, lookingFor, starLevel, verified, vipStatus);
    }

    @Override
    public String toString() {
        return "ProfileDetails(jid=" + jid + ", name=" + name + ")";
    }
}
