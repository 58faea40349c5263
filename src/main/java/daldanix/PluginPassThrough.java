/*
 * Registered by DaldaNix.install as the Completable execution hook. Each override only returns the
 * superclass result, so Completables are neither logged nor recorded in
 * DaldaNix.activeSubscriptions, unlike Observables and Singles.
 */
package daldanix;

public class PluginPassThrough extends rx.plugins.RxJavaCompletableExecutionHook {

    @Override
    public rx.Completable.OnSubscribe onCreate(rx.Completable.OnSubscribe subscriber) {
        return super.onCreate(subscriber);
    }

    @Override
    public rx.Completable.OnSubscribe onSubscribeStart(rx.Completable onSubscribe, rx.Completable.OnSubscribe subscriber) {
        return super.onSubscribeStart(onSubscribe, subscriber);
    }

    @Override
    public Throwable onSubscribeError(Throwable original) {
        return super.onSubscribeError(original);
    }

    @Override
    public rx.Completable.Operator onLift(rx.Completable.Operator subscriber) {
        return super.onLift(subscriber);
    }

}
