package app.upload;

/**
 * The outcome of a finished image upload: the id the server gave the stored image.
 */
public final class UploadResult {
    private final String imageId;

    public UploadResult(String imageId) {
        this.imageId = imageId;
    }

    public String getImageId() {
        return imageId;
    }
}
