/*
 * Callback for results, errors and a completion signal.
 */
package app.api;

public interface ResultCallback<T> {
    void onComplete();

    void onResult(T result);

    void onError(String error);
}
