package daldanix;

/**
 * Every override returns the superclass result unchanged, so registering this hook adds no
 * behavior of its own.
 */
public class PluginPassThrough extends rx.plugins.RxJavaCompletableExecutionHook {

    @Override
    public rx.Completable.OnSubscribe a(rx.Completable.OnSubscribe subscriber) {
        return super.a(subscriber);
    }

    @Override
    public rx.Completable.OnSubscribe a(rx.Completable onSubscribe, rx.Completable.OnSubscribe subscriber) {
        return super.a(onSubscribe, subscriber);
    }

    @Override
    public Throwable a(Throwable original) {
        return super.a(original);
    }

    @Override
    public rx.Completable.Operator a(rx.Completable.Operator subscriber) {
        return super.a(subscriber);
    }

}
