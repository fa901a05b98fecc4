package purchase;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import app.icons.IconSource;

/**
 * What the server tells the user after a purchase was granted: the dialog title, an introduction,
 * an icon and a body, plus the subject and text offered for sharing the news.
 */
public final class ProductUpdate implements Parcelable {

    public static final Parcelable.Creator<ProductUpdate> CREATOR = new Parcelable.Creator<ProductUpdate>() {
        @Override
        public ProductUpdate createFromParcel(Parcel parcel) {
            return new ProductUpdate(parcel.readString(), parcel.readString(),
                    parcel.readParcelable(IconSource.class.getClassLoader()), parcel.readString(),
                    parcel.readString(), parcel.readString());
        }

        @Override
        public ProductUpdate[] newArray(int size) {
            return new ProductUpdate[size];
        }
    };

    private final String dialogConfig;
    private final String introduction;
    private final IconSource icon;
    private final String body;
    private final String shareSubject;
    private final String shareText;

    public ProductUpdate(String dialogConfig, String introduction, IconSource icon, String body, String shareSubject,
                         String shareText) {
        this.dialogConfig = dialogConfig;
        this.introduction = introduction;
        this.icon = icon;
        this.body = body;
        this.shareSubject = shareSubject;
        this.shareText = shareText;
    }

    /** The title of the post-purchase dialog. */
    public String getDialogConfig() {
        return dialogConfig;
    }

    public String getIntroduction() {
        return introduction;
    }

    public IconSource getIcon() {
        return icon;
    }

    public String getBody() {
        return body;
    }

    public String getShareSubject() {
        return shareSubject;
    }

    public String getShareText() {
        return shareText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Written in constructor order; CREATOR reads the same order. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dialogConfig);
        dest.writeString(introduction);
        dest.writeParcelable(icon, flags);
        dest.writeString(body);
        dest.writeString(shareSubject);
        dest.writeString(shareText);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProductUpdate)) {
            return false;
        }
        ProductUpdate o = (ProductUpdate) other;
        return Objects.equals(dialogConfig, o.dialogConfig) && Objects.equals(introduction, o.introduction)
                && Objects.equals(icon, o.icon) && Objects.equals(body, o.body)
                && Objects.equals(shareSubject, o.shareSubject) && Objects.equals(shareText, o.shareText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dialogConfig, introduction, icon, body, shareSubject, shareText);
    }

    @Override
    public String toString() {
        return "ProductUpdate(title=" + dialogConfig + ", introduction=" + introduction + ")";
    }
}
