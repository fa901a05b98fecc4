/*
 * Immutable value describing one GIF: numeric id, slug, title, preview and display URLs, and pixel
 * width and height. Getters exist only for the two URLs and the size. equals compares all seven
 * fields, and hashCode folds them with the multiplier 31 (0x1F).
 */
package app.gif;

import java.util.Objects;

public final class GifItem {
    private final long id;
    private final String slug;
    private final String title;
    private final String previewUrl;
    private final String displayUrl;
    private final int width;
    private final int height;

    public final String getDisplayUrl() {
        return this.displayUrl;
    }

    public final int getHeight() {
        return this.height;
    }

    public final String getPreviewUrl() {
        return this.previewUrl;
    }

    public final int getWidth() {
        return this.width;
    }

    public GifItem(long id, String slug, String title, String previewUrl, String displayUrl, int width, int height) {
        this.id = id;
        this.slug = slug;
        this.title = title;
        this.previewUrl = previewUrl;
        this.displayUrl = displayUrl;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        else if(!(o instanceof app.gif.GifItem)) {
            return false;
        }
        else if(this.id != ((app.gif.GifItem)o).id) {
            return false;
        }
        else if(!Objects.equals(this.slug, ((app.gif.GifItem)o).slug)) {
            return false;
        }
        else if(!Objects.equals(this.title, ((app.gif.GifItem)o).title)) {
            return false;
        }
        else if(!Objects.equals(this.previewUrl, ((app.gif.GifItem)o).previewUrl)) {
            return false;
        }
        else if(!Objects.equals(this.displayUrl, ((app.gif.GifItem)o).displayUrl)) {
            return false;
        }
        else if(this.width != ((app.gif.GifItem)o).width) {
            return false;
        }
        else {
            return this.height == ((app.gif.GifItem)o).height ? true : false;
        }
    }

    @Override
    public int hashCode() {
        // Requires slug, title, previewUrl and displayUrl to be non-null, since a null one throws
        // NullPointerException. Each step computes result * 31 + the next field's hash.
        int result = (Long.hashCode(this.id) * 0x1F + this.slug.hashCode()) * 0x1F + this.title.hashCode();
        return (((result * 0x1F + this.previewUrl.hashCode()) * 0x1F + this.displayUrl.hashCode()) * 0x1F + this.width) * 0x1F + this.height;
    }

    @Override
    public String toString() {
        // Lists all seven fields, including id, slug and title, which have no getters.
        return "GifItem(id=" + this.id + ", slug=" + this.slug + ", title=" + this.title + ", previewUrl=" + this.previewUrl
                + ", displayUrl=" + this.displayUrl + ", width=" + this.width + ", height=" + this.height + ")";
    }
}
