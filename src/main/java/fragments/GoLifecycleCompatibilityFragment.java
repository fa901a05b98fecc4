package fragments;

import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.ReplaySubject;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.rxjava3.core.MaybeObserver;
import io.reactivex.rxjava3.core.Observable;

import states.LifecycleState;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.functions.Predicate;

/**
 * Fragment that ties the disposal of subscriptions to its lifecycle and exposes its lifecycle
 * state as a stream.
 */
@SuppressLint("CheckResult")
public abstract class GoLifecycleCompatibilityFragment extends Fragment {
    /**
     * Lives as long as the fragment; only the stop and pause containers below are ever swapped for
     * new ones, in onStart and onResume.
     */
    private final CompositeDisposable disposablesOnDestroy = new CompositeDisposable();
    private CompositeDisposable disposablesOnStop = new CompositeDisposable();
    private CompositeDisposable disposablesOnPause = new CompositeDisposable();

    /**
     * Volatile so that a disposeOn* call made on another thread sees what the latest lifecycle
     * callback wrote. Each callback below writes all four flags.
     */
    private volatile boolean destroyed;
    private volatile boolean paused;
    private volatile boolean resumed;
    private volatile boolean stopped;
    private final DefaultLifecycleObserver observer;

    /**
     * Fed only by observer and the constructor; everything it receives also goes on to
     * replaySubject.
     */
    private final PublishSubject subject =
            PublishSubject.create();

    // keeps the latest lifecycle state for late subscribers
    private final ReplaySubject replaySubject = ReplaySubject.createWithSize(1);

    private static boolean reachedCreated(LifecycleState lifecycleState) {
        return lifecycleState.isCreated();
    }

    /**
     * Used as the disposableBlock for withCreated, withResumed and withStarted, so each wait is
     * registered with disposeOnDestroy.
     */
    private static Unit registerCreatedWait(GoLifecycleCompatibilityFragment goLifecycleCompatibilityFragment, Disposable disposable) {
        goLifecycleCompatibilityFragment.disposeOnDestroy(disposable);
        return Unit.INSTANCE;
    }

    private static boolean reachedDestroyed(LifecycleState lifecycleState) {
        return lifecycleState.isDestroyed();
    }

    private static boolean reachedResumed(LifecycleState lifecycleState) {
        return lifecycleState.isResumed();
    }

    private static Unit registerResumedWait(GoLifecycleCompatibilityFragment goLifecycleCompatibilityFragment, Disposable disposable) {
        goLifecycleCompatibilityFragment.disposeOnDestroy(disposable);
        return Unit.INSTANCE;
    }

    private static boolean reachedStarted(LifecycleState lifecycleState) {
        return lifecycleState.isStarted();
    }

    private static Unit registerStartedWait(GoLifecycleCompatibilityFragment goLifecycleCompatibilityFragment, Disposable disposable) {
        goLifecycleCompatibilityFragment.disposeOnDestroy(disposable);
        return Unit.INSTANCE;
    }

    public GoLifecycleCompatibilityFragment() {
        // Turns each lifecycle event into a LifecycleState. It is added in onViewCreated, and the
        // registry then sends the events missed up to the current state, so CREATED arrives at
        // that point.
        DefaultLifecycleObserver observer = new DefaultLifecycleObserver() {
            @Override
            public void onCreate(LifecycleOwner owner) {
                subject.onNext(LifecycleState.CREATED);
            }

            @Override
            public void onDestroy(LifecycleOwner owner) {
                subject.onNext(LifecycleState.DESTROYED);
                owner.getLifecycle().removeObserver(this);
                subject.onComplete();
            }

            @Override
            public void onPause(LifecycleOwner owner) {
                subject.onNext(LifecycleState.PAUSED);
            }

            @Override
            public void onResume(LifecycleOwner owner) {
                subject.onNext(LifecycleState.RESUMED);
            }

            @Override
            public void onStart(LifecycleOwner owner) {
                subject.onNext(LifecycleState.STARTED);
            }

            @Override
            public void onStop(LifecycleOwner owner) {
                subject.onNext(LifecycleState.STOPPED);
            }
        };
        // replaySubject is handed to subject before INITIALIZED is sent. Sending first would pass
        // INITIALIZED before that hand-off.
        this.observer = observer;
        subject.subscribe(replaySubject);
        subject.onNext(LifecycleState.INITIALIZED);
    }

    /**
     * Pass in a disposable to be disposed when this fragment is destroyed
     *
     * @param disposable the disposable to be disposed
     */
    public final void disposeOnDestroy(Disposable disposable) {
        // destroyed is set only in onDestroyView, so the lifecycle state is checked as well. Once
        // either shows destruction, the disposable is disposed at once instead of going into a
        // container whose turn has passed.
        if (destroyed || getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            disposable.dispose();
        } else {
            disposablesOnDestroy.add(disposable);
        }
    }

    /**
     * Pass in a disposable to be disposed when this fragment is paused
     *
     * @param disposable the disposable to be disposed
     */
    public final void disposeOnPause(Disposable disposable) {
        // Only the flags are checked here, not the lifecycle. Before onViewCreated all flags are
        // false, so the disposable is added. After onPause and until onResume it is disposed at once.
        if (destroyed) {
            disposable.dispose();
        } else if (paused) {
            disposable.dispose();
        } else {
            disposablesOnPause.add(disposable);
        }
    }

    /**
     * Pass in a disposable to be disposed when this fragment is stopped
     *
     * @param disposable the disposable to be disposed
     */
    public final void disposeOnStop(Disposable disposable) {
        // Between onStop and the next onStart, stopped is true, so late arrivals are disposed at once
        // instead of waiting for a stop that already happened.
        if (destroyed || getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            disposable.dispose();
        } else if (stopped) {
            disposable.dispose();
        } else {
            disposablesOnStop.add(disposable);
        }
    }

    /**
     * Get a stream of this fragment's {@link LifecycleState}
     */
    public final Observable lifecycleState() {
        return subject.hide();
    }


    /**
     * The runnable runs only from onSuccess. If onComplete is reached instead, nothing runs.
     * Errors are not rethrown; they go to FirebaseCrashlytics.getInstance().recordException.
     */
    private void withLifecycleState(final Function1 predicate,
                                    final Function1 disposableBlock,
                                    final Runnable runnable) {
        lifecycleStateReplay().filter(new Predicate() {
            @Override
            public boolean test(Object obj) {
                return test((LifecycleState) obj);
            }

            // The predicate must return a Boolean; a null result would throw on unboxing.
            public final boolean test(LifecycleState state) {
                return (Boolean) predicate.invoke(state);
            }
        }).firstElement().observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new MaybeObserver() {
            @Override
            public void onSuccess(Object value) {
                onSuccess((LifecycleState) value);
            }

            public void onSuccess(LifecycleState state) {
                runnable.run();
            }

            @Override
            public void onError(Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                // withDestroyed passes null, so its wait is never added to disposablesOnDestroy.
                if (disposableBlock != null) {
                    disposableBlock.invoke(disposable);
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Get a stream of this fragment's {@link LifecycleState} that replays the latest state
     */
    public final Observable lifecycleStateReplay() {
        return replaySubject.hide();
    }

    /**
     * Flags are set before any container is handled, so a disposeOn* call made during this
     * teardown is disposed at once instead of being added.
     */
    @Override
    public void onDestroyView() {
        resumed = false;
        paused = false;
        stopped = false;
        destroyed = true;
        // The pause and stop containers are guarded by isDisposed(); the destroy container is handled in
        // every case.
        if (!disposablesOnPause.isDisposed()) {
            disposablesOnPause.dispose();
            disposablesOnPause.clear();
        }
        if (!disposablesOnStop.isDisposed()) {
            disposablesOnStop.dispose();
            disposablesOnStop.clear();
        }
        disposablesOnDestroy.clear();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        resumed = false;
        // While paused is true, disposeOnPause does not keep new disposables for a later pause.
        paused = true;
        stopped = false;
        destroyed = false;
        disposablesOnPause.dispose();
        disposablesOnPause.clear();
        super.onPause();
    }

    @Override
    public void onResume() {
        resumed = true;
        paused = false;
        stopped = false;
        destroyed = false;
        // The old container is kept unless isDisposed() is true.
        if (disposablesOnPause.isDisposed()) {
            disposablesOnPause = new CompositeDisposable();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        resumed = false;
        paused = false;
        stopped = false;
        destroyed = false;
        // Same rule as onResume, for the stop container.
        if (disposablesOnStop.isDisposed()) {
            disposablesOnStop = new CompositeDisposable();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        resumed = false;
        paused = false;
        stopped = true;
        destroyed = false;
        disposablesOnStop.dispose();
        disposablesOnStop.clear();
        super.onStop();
    }

    /**
     * Flags are reset here so a fragment whose view is created again after onDestroyView accepts
     * disposables again.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getLifecycle().addObserver(observer);
        resumed = false;
        paused = false;
        stopped = false;
        destroyed = false;
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Runs the runnable once this fragment has reached the created state, or as soon as the
     * replayed state shows it already has
     *
     * @param runnable the work to run
     */
    public final void withCreated(Runnable runnable) {
        withLifecycleState(new Function1() {
            public final Object invoke(Object state) {
                return Boolean.valueOf(GoLifecycleCompatibilityFragment.reachedCreated((LifecycleState) state));
            }
        }, new Function1() {
            public final Object invoke(Object disposable) {
                return GoLifecycleCompatibilityFragment.registerCreatedWait(GoLifecycleCompatibilityFragment.this, (Disposable) disposable);
            }
        }, runnable);
    }

    /**
     * Runs the runnable once this fragment has reached the destroyed state, or as soon as the
     * replayed state shows it already has
     *
     * @param runnable the work to run
     */
    public final void withDestroyed(Runnable runnable) {
        withLifecycleState(new Function1() {
            public final Object invoke(Object state) {
                return Boolean.valueOf(GoLifecycleCompatibilityFragment.reachedDestroyed((LifecycleState) state));
            }
        }, null, runnable);
    }

    /**
     * Runs the runnable once this fragment has reached the resumed state, or as soon as the
     * replayed state shows it already has
     *
     * @param runnable the work to run
     */
    public final void withResumed(Runnable runnable) {
        withLifecycleState(new Function1() {
            public final Object invoke(Object state) {
                return Boolean.valueOf(GoLifecycleCompatibilityFragment.reachedResumed((LifecycleState) state));
            }
        }, new Function1() {
            public final Object invoke(Object disposable) {
                return GoLifecycleCompatibilityFragment.registerResumedWait(GoLifecycleCompatibilityFragment.this, (Disposable) disposable);
            }
        }, runnable);
    }

    /**
     * Runs the runnable once this fragment has reached the started state, or as soon as the
     * replayed state shows it already has
     *
     * @param runnable the work to run
     */
    public final void withStarted(Runnable runnable) {
        withLifecycleState(new Function1() {
            public final Object invoke(Object state) {
                return Boolean.valueOf(GoLifecycleCompatibilityFragment.reachedStarted((LifecycleState) state));
            }
        }, new Function1() {
            public final Object invoke(Object disposable) {
                return GoLifecycleCompatibilityFragment.registerStartedWait(GoLifecycleCompatibilityFragment.this, (Disposable) disposable);
            }
        }, runnable);
    }
}
