/*
 * Registered by DaldaNix.install as the Observable execution hook. Every callback returns the
 * superclass result; only onSubscribeReturn adds behavior. It records subscriptions into
 * DaldaNix.activeSubscriptions, which the periodic report in DaldaNix.startMonitoring also reads,
 * so entries the weak map drops after garbage collection vanish from both counts.
 */
package daldanix;

import rx.Subscription;

public class ObservableMonitorHook extends rx.plugins.RxJavaObservableExecutionHook {

    @Override
    public <T> rx.Observable.OnSubscribe<T> onCreate(rx.Observable.OnSubscribe<T> onSubscribe) {
        return super.onCreate(onSubscribe);
    }

    @Override
    public <T> rx.Observable.OnSubscribe<T> onSubscribeStart(rx.Observable<? extends T> source, rx.Observable.OnSubscribe<T> onLift) {
        return super.onSubscribeStart(source, onLift);
    }

    /**
     * Only rx.observers.SafeSubscriber instances go into the shared weak map, keyed to the calling thread; a repeated
     * subscription just gets its thread replaced.
     */
    @Override
    public <T> Subscription onSubscribeReturn(Subscription subscription) {
        if(subscription instanceof rx.observers.SafeSubscriber){
            DaldaNix.activeSubscriptions.put(subscription,Thread.currentThread());
            // Unsubscribed entries still count, because neither hook nor monitor removes keys.
            System.out.println("Rxjavamonitor 记录当前还剩下几个observabel在运行（包括回收和未回收）:"+ DaldaNix.activeSubscriptions.size());
        }

        // Every returned subscription is logged, whether recorded or not.
        System.out.println("Rxjavamonitor 记录当前的observabel : "+subscription.toString());
        return super.onSubscribeReturn(subscription);
    }

    @Override
    public <T> Throwable onSubscribeError(Throwable e) {
        return super.onSubscribeError(e);
    }

    @Override
    public <T, R> rx.Observable.Operator<? extends R, ? super T> onLift(rx.Observable.Operator<? extends R, ? super T> lift) {
        return super.onLift(lift);
    }
}
