/*
 * Tracks the activity lifecycle in two ways: volatile flags set in each callback override, and a
 * stream of LifecycleState values fed by an observer registered in onCreate. The flags decide
 * whether a Disposable passed to a disposeOn method is held in a composite for later or disposed
 * at once. Each callback disposes its composite, and later callbacks recreate it. The stream
 * passes through a one-item replay, so withCreated, withResumed and withDestroyed can wait for a
 * state already reached and then run their runnable on the main thread.
 */
package im.twogo.godroid.activities;

import kotlin.Unit;

import app.function.OneArgFunction;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.ReplaySubject;

import schedulers.AppSchedulers;

import io.reactivex.rxjava3.core.MaybeObserver;
import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.functions.Predicate;

import states.LifecycleState;

import logging.ErrorLogger;

@SuppressLint("CheckResult")
public abstract class GoLifecycleCompatibilityActivity
    extends GoEdgeToEdgeCompatibilityActivity
{

  /**
   * Volatile so the disposeOn methods see current values when called from another thread.
   */
  private volatile boolean resumed;
  private volatile boolean paused;
  private volatile boolean stopped;
  private volatile boolean destroyed;
  private volatile boolean instanceSaved;

  /**
   * Never recreated; after destroy, disposeOnDestroy disposes directly instead of adding.
   */
  private final CompositeDisposable disposables = new CompositeDisposable();

  /**
   * Replaced with a fresh instance once disposed, because a disposed CompositeDisposable disposes
   * anything added afterward instead of holding it.
   */
  @NonNull
  private CompositeDisposable compositeDisposableOnStop = new CompositeDisposable();

  @NonNull
  private CompositeDisposable compositeDisposableOnPause = new CompositeDisposable();

  @NonNull
  private CompositeDisposable compositeDisposableOnSaveInstanceState = new CompositeDisposable();

  /**
   * Receives each state from observer and forwards it to replaySubject; completed in onDestroy.
   */
  private final BehaviorSubject subject;

  /**
   * Keeps only the latest state, so a late subscriber first gets the current state, then each
   * later one.
   */
  private final ReplaySubject replaySubject;

  private final DefaultLifecycleObserver observer = new DefaultLifecycleObserver() {
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
      subject.onNext(LifecycleState.CREATED);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
      subject.onNext(LifecycleState.DESTROYED);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
      subject.onNext(LifecycleState.PAUSED);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
      subject.onNext(LifecycleState.RESUMED);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
      subject.onNext(LifecycleState.STARTED);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
      subject.onNext(LifecycleState.STOPPED);
    }
  };

  /**
   * Posts to the UI thread, then runs the runnable once the activity has been resumed.
   *
   * @param runnable a runnable to run
   */
  public final void withResumedOnUiThread(final Runnable runnable) {
    runOnUiThread(() -> withResumed(runnable));
  }

  /**
   * Runs the runnable once the activity has been resumed.
   *
   * @param runnable a runnable to run
   */
  public final void withResumed(final Runnable runnable) {
    // The subscription goes to disposeOnDestroy, so a wait that has not fired yet is cancelled
    // when the activity is destroyed.
    withLifecycleState(state -> ((LifecycleState) state).isResumed(),
        disposable -> {
          disposeOnDestroy((Disposable) disposable);
          return Unit.INSTANCE;
        },
        runnable
    );
  }

  /**
   * Runs the runnable once the activity has been created.
   *
   * @param runnable a runnable to run
   */
  public final void withCreated(final Runnable runnable) {
    withLifecycleState(state -> ((LifecycleState) state).isCreated(),
        disposable -> {
          disposeOnDestroy((Disposable) disposable);
          return Unit.INSTANCE;
        },
        runnable
    );
  }

  /**
   * Runs the runnable once the activity has been destroyed.
   *
   * @param runnable a runnable to run
   */
  public final void withDestroyed(final Runnable runnable) {
    // No disposal is passed: holding this subscription in the destroy composite could cancel the
    // wait at the moment it is meant to fire.
    withLifecycleState(state -> ((LifecycleState) state).isDestroyed(),
        null,
        runnable
    );
  }

  private void withLifecycleState(
      OneArgFunction testFunction,
      OneArgFunction disposal,
      Runnable runnable
  ) {
    // Takes the first replayed or later state that passes testFunction; if the replay already
    // holds a matching state, it matches at once. If subject completes in onDestroy before any
    // state passes, firstElement completes empty and the runnable never runs.
    lifecycleStateReplay().filter(
        new Predicate() {
          @Override
          public boolean test(@NonNull Object o) {
            return ((Boolean) testFunction.apply(o)).booleanValue();
          }
        }).firstElement()
        .subscribeOn(AppSchedulers.io())
        .observeOn(AppSchedulers.mainThread())
        .subscribe(
            new MaybeObserver<LifecycleState>() {
              // Empty completion means no state matched before the stream ended, so nothing runs.
              @Override
              public void onComplete() {
              }

              @Override
              public void onSuccess(LifecycleState state) {
                runnable.run();
              }

              @Override
              public void onError(Throwable e) {
                ErrorLogger.logError(e);
              }

              @Override
              public void onSubscribe(Disposable disposable) {
                // Hands the subscription to the caller's disposal, such as disposeOnDestroy, so it
                // can be cancelled before a match.
                if (disposal != null) {
                  disposal.apply(disposable);
                }
              }
            }
        );
  }

  /**
   * A flow of lifecycle state updates.
   */
  public final Observable lifecycleState() {
    // hide() stops callers from casting back to the subject and pushing states.
    return subject.hide();
  }

  /**
   * A flow of lifecycle state updates that replays the latest state.
   */
  public final Observable lifecycleStateReplay() {
    return replaySubject.hide();
  }

  /**
   * Order matters: replaySubject subscribes before INITIALIZED is emitted, so the replay starts
   * with it before any lifecycle callback.
   */
  public GoLifecycleCompatibilityActivity() {
    BehaviorSubject create = BehaviorSubject.create();
    subject = create;
    ReplaySubject createWithSize = ReplaySubject.createWithSize(1);
    replaySubject = createWithSize;
    subject.subscribe(replaySubject);
    subject.onNext(LifecycleState.INITIALIZED);
  }

  /**
   * Adds the specified {@link Disposable} to the compositeDisposable that will get called when this
   * object gets destroyed, or disposes it right away if it already is.
   *
   * @param disposable the disposable to add
   */
  public final void disposeOnDestroy(Disposable disposable) {
    if (destroyed
        || getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
      disposable.dispose();
    } else {
      disposables.add(disposable);
    }
  }

  /**
   * Unlike its siblings, this checks only the flags, not the Lifecycle state. Between onPause and
   * a later onCreate, onStart or onResume, the disposable is disposed at once.
   */
  public final void disposeOnPause(Disposable d) {
    if (destroyed) {
      d.dispose();
      return;
    }
    if (paused) {
      d.dispose();
      return;
    }
    compositeDisposableOnPause.add(d);
  }

  /**
   * Disposed at once after onStop or onSaveInstanceState until a later onCreate, onStart or
   * onResume clears the flags. Otherwise it is held until the next onSaveInstanceState, onStop or
   * onDestroy.
   */
  public final void disposeOnSaveInstanceState(Disposable d) {
    if (destroyed
        || getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
      d.dispose();
    } else {
      if (stopped) {
        d.dispose();
        return;
      }
      if (instanceSaved) {
        d.dispose();
        return;
      }
      compositeDisposableOnSaveInstanceState.add(d);
    }
  }

  /**
   * Held until onStop or onDestroy; after onStop it is disposed at once until a later onCreate,
   * onStart or onResume clears stopped.
   */
  public final void disposeOnStop(Disposable d) {
    if (destroyed
        || getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
      d.dispose();
    } else {
      if (stopped) {
        d.dispose();
        return;
      }
      compositeDisposableOnStop.add(d);
    }
  }

  /**
   * True only from onResume until the next onPause, onStop, onDestroy, onStart or onCreate.
   */
  public final boolean isActivityResumed() {
    return resumed;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    getLifecycle().addObserver(observer);
    resumed = false;
    paused = false;
    stopped = false;
    destroyed = false;
    instanceSaved = false;
    // A composite disposed by an earlier onStop, onSaveInstanceState or onDestroy is replaced, so
    // new disposables are held again.
    if (compositeDisposableOnSaveInstanceState.isDisposed()) {
      compositeDisposableOnSaveInstanceState = new CompositeDisposable();
    }
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    resumed = true;
    paused = false;
    stopped = false;
    destroyed = false;
    instanceSaved = false;
    if (compositeDisposableOnSaveInstanceState.isDisposed()) {
      compositeDisposableOnSaveInstanceState = new CompositeDisposable();
    }
    if (compositeDisposableOnPause.isDisposed()) {
      compositeDisposableOnPause = new CompositeDisposable();
    }
    super.onResume();
  }

  @Override
  public void onStart() {
    resumed = false;
    paused = false;
    stopped = false;
    destroyed = false;
    instanceSaved = false;
    if (compositeDisposableOnSaveInstanceState.isDisposed()) {
      compositeDisposableOnSaveInstanceState = new CompositeDisposable();
    }
    if (compositeDisposableOnStop.isDisposed()) {
      compositeDisposableOnStop = new CompositeDisposable();
    }
    super.onStart();
  }

  @Override
  public void onPause() {
    resumed = false;
    paused = true;
    stopped = false;
    destroyed = false;
    // Disposes everything registered with disposeOnPause; onResume creates a fresh composite.
    compositeDisposableOnPause.dispose();
    super.onPause();
  }

  @Override
  public void onStop() {
    resumed = false;
    paused = false;
    stopped = true;
    destroyed = false;
    compositeDisposableOnStop.dispose();
    // Stopping also ends anything registered with disposeOnSaveInstanceState, even if
    // onSaveInstanceState did not run.
    if (!compositeDisposableOnSaveInstanceState.isDisposed()) {
      compositeDisposableOnSaveInstanceState.dispose();
    }
    super.onStop();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // From here until a later onCreate, onStart or onResume, disposeOnSaveInstanceState disposes
    // at once.
    instanceSaved = true;
    if (!compositeDisposableOnSaveInstanceState.isDisposed()) {
      compositeDisposableOnSaveInstanceState.dispose();
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDestroy() {
    resumed = false;
    paused = false;
    stopped = false;
    destroyed = true;
    // Composites may already be disposed by onPause or onStop; these checks skip them.
    if (!compositeDisposableOnPause.isDisposed()) {
      compositeDisposableOnPause.dispose();
    }
    if (!compositeDisposableOnStop.isDisposed()) {
      compositeDisposableOnStop.dispose();
    }
    if (!compositeDisposableOnSaveInstanceState.isDisposed()) {
      compositeDisposableOnSaveInstanceState.dispose();
    }
    // After this, the composite cannot hold new items; later disposeOnDestroy calls dispose
    // directly because destroyed is set.
    disposables.dispose();
    getLifecycle().removeObserver(observer);
    // Completing subject also completes replaySubject, which subscribed to it; pending waits with
    // no matching state then complete empty.
    subject.onComplete();
    super.onDestroy();
  }
}
