/*
 * Callback contract for GIF search outcomes, carrying the provider code and a OneArgFunction in
 * both the error and result cases. GifResponse is the value for one page of results: its GifItem
 * list and whether another page follows.
 */
package app.gif;

import app.function.OneArgFunction;

import java.util.List;
import java.util.Objects;

public interface GifSearchListener {
    public static final class GifResponse {
        private final List<app.gif.GifItem> gifs;
        private final boolean hasNextPage;

        public GifResponse(List<app.gif.GifItem> gifs, boolean hasNextPage) {
            this.gifs = gifs;
            this.hasNextPage = hasNextPage;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            }
            else if(!(o instanceof app.gif.GifSearchListener.GifResponse)) {
                return false;
            }
            else {
                app.gif.GifSearchListener.GifResponse other = (app.gif.GifSearchListener.GifResponse)o;
                // Equal when the lists are equal element by element (null-safe) and both have the
                // same next-page flag.
                return !Objects.equals(this.gifs, other.gifs) ? false : this.hasNextPage == other.hasNextPage;
            }
        }

        public final List<app.gif.GifItem> getGifs() {
            return this.gifs;
        }

        public final boolean getHasNextPage() {
            return this.hasNextPage;
        }

        @Override
        public int hashCode() {
            // Requires a non-null gifs list; the result is list hash * 31 + the flag's hash.
            return this.gifs.hashCode() * 0x1F + Boolean.hashCode(this.hasNextPage);
        }

        @Override
        public String toString() {
            return "GifResponse(gifs=" + this.gifs + ", hasNextPage=" + this.hasNextPage + ")";
        }
    }


    /**
     * The error is identified by a String, alongside the provider code and the callback.
     */
    void onError(String errorResId, int provider, OneArgFunction callback);

    void onResult(int provider, OneArgFunction callback);
}
