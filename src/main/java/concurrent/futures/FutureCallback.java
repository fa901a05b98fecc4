/*
 * Callback that receives either a future's failure cause or its successful result.
 */
package concurrent.futures;

public interface FutureCallback {
    void onFailure(Throwable t);

    void onSuccess(Object result);
}
