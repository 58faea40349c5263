/*
 * Turns clicks on a set of views into an RxJava stream. bind only collects views, and each
 * subscription puts one shared listener on every view bound so far. A view bound after subscribing
 * gets no listener from that subscription.
 */
package binding;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.MainThreadSubscription;

/**
 * Emits each bound view when it is clicked. Bind the views before subscribing; the click
 * listeners are set on subscribe and cleared on unsubscribe.
 */
public class ViewClickSource implements Observable.OnSubscribe<View> {
    private final List<View> views = new ArrayList<>();

    public void bind(View view) {
        views.add(view);
    }

    @Override
    public void call(final Subscriber<? super View> subscriber) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that arrives after unsubscribing, but before the listeners are cleared,
                // is dropped here.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(v);
                }
            }
        };
        for (View view : views) {
            view.setOnClickListener(listener);
        }
        // MainThreadSubscription runs onUnsubscribe on the main thread, where view listeners can
        // be changed. Clearing to null also removes a listener that a later subscription set on
        // the same views.
        subscriber.add(new MainThreadSubscription() {
            @Override
            protected void onUnsubscribe() {
                for (View view : views) {
                    view.setOnClickListener(null);
                }
            }
        });
    }
}
