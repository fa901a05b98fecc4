package app.contacts;

import app.db.ViewUtils;

/**
 * The preview of the first link in a private chat message: the page's address and what the page
 * says about itself (title, description, site name and image), as stored with the message.
 */
public final class LinkPreview {
    private final String url;
    private final String title;
    private final String description;
    private final String siteName;
    private final String imageUrl;

    public LinkPreview(String url, String title, String description, String siteName, String imageUrl) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.siteName = siteName;
        this.imageUrl = imageUrl;
    }

    /** A preview is worth showing and storing when it has an address and a title or description. */
    public boolean isValid() {
        return ViewUtils.hasLength(url) && hasTitleOrDescription();
    }

    public boolean hasTitleOrDescription() {
        return ViewUtils.hasLength(title) || ViewUtils.hasLength(description);
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
