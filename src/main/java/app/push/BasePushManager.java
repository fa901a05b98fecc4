/*
 * Holds a push token and publishes it through a stream that replays only the latest value. The
 * constructor subscribes tokenStream at once to a merge of two sources: a lookup that emits the
 * token stored under "push_token" or asks requestToken for one, and the tokens later passed to
 * saveToken. Because of that immediate subscription, the lookup runs once, during construction, on
 * the constructing thread. A fetched token and a saved token are both written back to
 * "push_token", so a later lookup finds one without a new request. Subclasses supply requestToken,
 * isSupported and the unavailable message.
 */
package app.push;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import app.db.AppPrefs;
import app.db.ViewUtils;

import io.reactivex.rxjava3.subjects.MaybeSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.ReplaySubject;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

public abstract class BasePushManager {
    /**
     * Keeps one value, so each new subscriber gets only the most recent token.
     */
    public final ReplaySubject tokenStream = ReplaySubject.createWithSize(1);
    /**
     * A MaybeSubject takes a single success, so only the first token given to saveToken is kept
     * here.
     */
    public final MaybeSubject tokenSubject = MaybeSubject.create();
    private final PublishSubject<String> savedTokens = PublishSubject.create();
    public final Context context;

    public BasePushManager(Context context) {
        this.context = context;

        // Shared by the stored-token path and both task callbacks, so calls on the emitter are
        // serialised.
        final Object lock = new Object();
        Observable fetched = Observable.create(emitter -> resolveToken(lock, context, emitter));

        Observable.merge(
                fetched,
                savedTokens
        ).subscribe(tokenStream);
    }

    // Emits the stored token, or requests a new one from the provider and stores it
    public final void resolveToken(Object lock, Context context, ObservableEmitter emitter) {
        // An empty default stands for "nothing stored" and sends control on to the provider
        // request.
        final String storedToken = AppPrefs.getStringPref("push_token", "");
        if (ViewUtils.hasLength(storedToken)) {
            synchronized (lock) {
                emitter.onNext(storedToken);
            }
            return;
        }

        Task<String> task = requestToken(context);
        task.addOnSuccessListener(token -> {
            // Blank tokens are neither stored nor emitted, so the stream keeps waiting.
            if (ViewUtils.isBlank(token)) {
                return;
            }

            AppPrefs.setStringPref("push_token", token);

            synchronized (lock) {
                emitter.onNext(token);
            }
        });
        // The error ends the created Observable, and merge passes it on to tokenStream.
        task.addOnFailureListener(error -> {
            synchronized (lock) {
                emitter.onError(error);
            }
        });
    }

    public abstract boolean isSupported();

    public abstract String getUnavailableMessage();

    public abstract Task<String> requestToken(Context context);

    public final void saveToken(String token) {
        // Tokens failing hasLength are dropped without touching the preference or either subject.
        if (!ViewUtils.hasLength(token)) return;

        AppPrefs.setStringPref("push_token", token);
        tokenSubject.onSuccess(token);
        savedTokens.onNext(token);
    }

    /**
     * hide lets callers subscribe but not push values into the subject.
     */
    public Observable tokenSingle() {
        return tokenStream.hide();
    }
}
