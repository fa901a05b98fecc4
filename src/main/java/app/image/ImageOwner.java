/*
 * Contract for an identifiable object that exposes a string id and accepts a list of image
 * sources.
 */
package app.image;

import loading.Identifiable;

import java.util.List;

public interface ImageOwner extends Identifiable {

    String getUniqueStringId();

    void setImageWrappers(List<ImageSourceBase> list, String str, int color);
}
