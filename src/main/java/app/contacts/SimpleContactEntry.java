/*
 * List row for a contact, holding its id, display name and subtitle, sorted case-insensitively by
 * display name. getView inflates or reuses a row and binds it through the static view holder,
 * which loads a cached profile image and sets the name text.
 */
package app.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.db.Jid;
import app.image.ImageCacheManager;
import app.list.ListEntry;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import views.ImageLoaderView;

public class SimpleContactEntry implements ListEntry, Comparable<SimpleContactEntry> {

    private final Jid user;
    private final String displayName;
    private final String subtitle;

    public SimpleContactEntry(final Jid user, final String displayName, final String subtitle) {
        this.user = user;
        this.displayName = displayName;
        this.subtitle = subtitle;
    }

    public static class SimpleContactViewHolder {

        final ImageLoaderView profileImage;
        final TextView nameView;

        private SimpleContactViewHolder(final ImageLoaderView profileImage,
                final TextView nameView) {
            this.profileImage = profileImage;
            this.nameView = nameView;
        }

        public static void bind(final SimpleContactViewHolder holder,
                final String profileImageId, final CharSequence displayName) {
            holder.applyBinding(profileImageId, displayName);
        }

        private void applyBinding(final String profileImageId,
                final CharSequence displayName) {
            // With a null image id the image view is not touched; only the name text is set.
            if(profileImageId != null) {
                ImageCacheManager.getInstance().setProfileImage(profileImageId, profileImage, 0);
            }
            nameView.setText(displayName);
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public View getView(View convertView, final LayoutInflater inflater,
                        final ViewGroup parent) {
        SimpleContactViewHolder holder;
        // The holder is created once per inflated row and kept in the view tag; a reused
        // convertView must come from the same layout or the cast fails.
        if(convertView == null) {
            convertView = inflater.inflate(LayoutIds.contact_simple_entry_view, parent, false);
            holder = new SimpleContactViewHolder(convertView.findViewById(
                            ViewIds.contact_simple_profile_image),
                    convertView.findViewById(ViewIds.contact_simple_entry_name));
            convertView.setTag(holder);
        } else {
            holder = (SimpleContactViewHolder) convertView.getTag();
        }
        // The subtitle is what gets passed as the profile image id, so it drives the picture
        // rather than being shown as text.
        SimpleContactViewHolder.bind(holder, subtitle, displayName);
        return convertView;
    }

    @Override
    public int getViewType() {
        return 0;
    }

    public Jid getUser() {
        return user;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override public int compareTo(final SimpleContactEntry other) {
        // Case is ignored, so "alice" and "Alice" compare as 0 and both sort before "Bob"; a null
        // display name throws NullPointerException.
        return getDisplayName().compareToIgnoreCase(other.getDisplayName());
    }
}
