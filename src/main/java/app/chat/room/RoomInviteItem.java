/*
 * Represents one user in an invite list, identified by a Jid and shown with a display name, an
 * avatar URL and a mutable selected flag. getView inflates or reuses a row with a cached holder,
 * fills in the avatar and name, and paints either the theme's selected background or a transparent
 * one. Items are equal and hash by user alone, but sort by display name.
 */
package app.chat.room;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.list.ListEntry;

import app.image.ImageCacheManager;

import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import app.db.Jid;
import app.db.ViewUtils;

import views.ImageLoaderView;

public class RoomInviteItem implements ListEntry, Comparable<RoomInviteItem> {
    private final String displayName;
    private final String imageUrl;
    private final Jid user;
    /**
     * Reused on every selected bind as the output buffer for resolving the selection colour
     * attribute.
     */
    private final TypedValue themeValue;

    private boolean selected;

    public RoomInviteItem(Jid user, String displayName, String imageUrl) {
        themeValue = new TypedValue();
        this.user = user;
        this.displayName = displayName;
        this.imageUrl = imageUrl;

        selected = false;
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent) {
        InviteViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.private_room_invite_entry_view, parent, false);

            viewHolder = new InviteViewHolder(
                    (ImageLoaderView)convertView.findViewById(ViewIds.invite_profile_image),
                    (TextView)convertView.findViewById(ViewIds.invite_entry_name));

            convertView.setTag(viewHolder);
        } else
            viewHolder = (InviteViewHolder) convertView.getTag();

        viewHolder.applyValues(imageUrl, displayName);

        if(selected) {
            // The attribute is resolved without following references, so data holds the resource
            // id it points to, which setBackgroundResource then loads. The transparent branch
            // resets rows recycled from a selected item.
            inflater.getContext().getTheme()
                    .resolveAttribute(AttrIds.itemSelectedBackgroundColour, themeValue, false);
            convertView.setBackgroundResource(themeValue.data);
        } else {
            convertView.setBackgroundResource(android.R.color.transparent);
        }

        return convertView;
    }

    @Override public int getViewType() {
        return 0;
    }

    public Jid getUser() {
        return user;
    }

    @Override
    public int hashCode() {
        // Hashes the user only, matching equals, so two items for one user collapse in hash-based
        // collections even with different names or images.
        return user.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof RoomInviteItem))
            return false;
        if(o == this)
            return true;

        RoomInviteItem rhs = (RoomInviteItem) o;

        return this.getUser().equals(rhs.getUser());
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public int compareTo(RoomInviteItem rhs) {
        // Orders by display name ignoring case, so "apple" sorts before "Banana".
        return toString().compareToIgnoreCase(rhs.toString());
    }

    /**
     * Flips the flag and returns the new state; the row shows the change only on its next getView
     * call.
     */
    public boolean toggleSelected() {
        return selected = !selected;
    }

    public static class InviteViewHolder {
        final ImageLoaderView avatar;
        final TextView  nameView;
        final TypedValue tempValue;

        private InviteViewHolder(ImageLoaderView avatar, TextView nameView) {
            super();
            this.avatar = avatar;
            this.nameView = nameView;
            this.tempValue = new TypedValue();
        }

        private void applyValues(String imageUrl, CharSequence displayName) {
            // Without an image URL, the avatar falls back to the genderless thumbnail, which also
            // replaces any image left by a recycled row.
            if(ViewUtils.hasText(imageUrl ))
            {
                ImageCacheManager.getInstance()
                        .setProfileImage( imageUrl, avatar, 0);
            }
            else
                avatar.setImageResource(DrawableIds.genderless_avatar_thumbnail, true);

            nameView.setText(displayName);
        }
    }
}
