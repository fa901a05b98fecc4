/*
 * Receives error values from an RxJava subscription and discards them. The shared INSTANCE serves
 * as the profile request's onError consumer.
 */
package im.twogo.godroid.rooms.profiles;

import io.reactivex.rxjava3.functions.Consumer;

public final class ProfileErrorHandler implements Consumer {
  public static final ProfileErrorHandler INSTANCE = new ProfileErrorHandler();

  // Errors from the profile request are ignored.
  public final void handleError(Throwable error) {}

  @Override
  public void accept(Object obj) {
    handleError((Throwable) obj);
  }
}
