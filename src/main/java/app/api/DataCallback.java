/*
 * Callback that receives either an error message or the loaded data.
 */
package app.api;

public interface DataCallback<T> {
    void onError(String error);

    void onData(T data);
}
