package bb;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.File;

import app.db.ViewUtils;
import app.image.ImageCacheManager;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import views.ImageLoaderView;

/**
 * A row of the file explorer: a file or folder with its title, an info line (the size, or the
 * storage description) and either an icon resource or, for images, the path of a preview.
 * Folders come before files, each group ordered by title ignoring case; two entries are equal
 * when they name the same file.
 */
public class FileEntry implements Comparable<FileEntry> {

    private final File file;
    private final String title;
    private final String info;
    private final String previewPath;
    private final int iconResId;

    public FileEntry(File file, String title, String info, String previewPath, int iconResId) {
        this.file = file;
        this.title = title;
        this.info = info;
        this.previewPath = previewPath;
        this.iconResId = iconResId;
    }

    public File getFile() {
        return file;
    }

    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.file_list_item, parent, false);
        }
        ImageLoaderView icon = convertView.findViewById(ViewIds.file_thumb_icon);
        // Setting the icon drops the image wrapper, so a preview still loading for the row's
        // previous entry cannot replace it.
        if (ViewUtils.hasLength(previewPath)) {
            ImageCacheManager.getInstance().setLocalImage(previewPath, null, icon, 0);
        } else {
            icon.setImageResource(iconResId, true);
        }
        ((TextView) convertView.findViewById(ViewIds.file_title)).setText(title);
        ((TextView) convertView.findViewById(ViewIds.file_info)).setText(info);
        return convertView;
    }

    @Override
    public int compareTo(@NonNull FileEntry other) {
        if (file.isDirectory() != other.file.isDirectory()) {
            return file.isDirectory() ? -1 : 1;
        }
        return title.compareToIgnoreCase(other.title);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof FileEntry)) return false;
        return file.equals(((FileEntry) obj).file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
