package im.twogo.godroid.rooms.profiles;

import adapters.AlbumAdapter;

import app.image.ProfileAlbumImageState;

// Taps on album thumbnails do nothing in the preview.
public final class AlbumThumbnailListener implements AlbumAdapter.OnImageActionListener {
  /**
   * Holds no state, so each album bind can create its own instance.
   */
  @Override
  public void onImageTapped(ProfileAlbumImageState state) {}

  @Override
  public void onAddNewImageTapped(int position) {}
}
