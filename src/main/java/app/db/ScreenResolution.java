package app.db;

/**
 * The width and height of the screen in pixels.
 */
public final class ScreenResolution {

    private final int width;
    private final int height;

    public ScreenResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ScreenResolution)) {
            return false;
        }
        ScreenResolution that = (ScreenResolution) other;
        return width == that.width && height == that.height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
