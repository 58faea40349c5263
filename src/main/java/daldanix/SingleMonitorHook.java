/*
 * Registered by DaldaNix.install as the Single execution hook and built like
 * ObservableMonitorHook. Only onSubscribeReturn adds behavior. It records into the same
 * DaldaNix.activeSubscriptions map that the Observable hook fills, so every printed count mixes
 * Singles and Observables.
 */
package daldanix;

import rx.Single;
import rx.Subscription;

public class SingleMonitorHook extends rx.plugins.RxJavaSingleExecutionHook {


    @Override
    public <T> Single.OnSubscribe<T> onCreate(Single.OnSubscribe<T> onSubscribe) {
        return super.onCreate(onSubscribe);
    }

    @Override
    public <T> rx.Observable.OnSubscribe<T> onSubscribeStart(Single<? extends T> source, rx.Observable.OnSubscribe<T> onLift) {
        return super.onSubscribeStart(source, onLift);
    }

    /**
     * Only rx.observers.SafeSubscriber instances are recorded, keyed to the thread calling this hook; recording the
     * same one again replaces its thread and leaves the count unchanged.
     */
    @Override
    public <T> Subscription onSubscribeReturn(Subscription onSubscribe) {

        if(onSubscribe instanceof rx.observers.SafeSubscriber){
            DaldaNix.activeSubscriptions.put(onSubscribe,Thread.currentThread());
            // The size is that of the shared map, so a recorded Observable raises this Single
            // count too.
            System.out.println("Rxjavamonitor 记录当前还剩下几个single在运行（包括回收和未回收）:"+ DaldaNix.activeSubscriptions.size());
        }

        // Logged for every returned subscription, recorded or not.
        System.out.println("Rxjavamonitor 记录当前的single : "+onSubscribe.toString());
        return super.onSubscribeReturn(onSubscribe);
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
