package app.icons;

import android.content.Context;
import android.os.Parcelable;

/**
 * An icon shown beside a purchase option or a purchase result; it names its drawable resource
 * once a context (and so a theme) is known.
 */
public interface IconSource extends Parcelable {

    int getIconResourceId(Context context);
}
