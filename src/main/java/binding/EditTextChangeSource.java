/*
 * Serves as the OnSubscribe of an rx Observable. Each subscription builds one TextWatcher,
 * attaches it to every EditText bound so far, and detaches it through a MainThreadSubscription on
 * unsubscribe. All bound fields feed one stream, and values come only from later edits, so no
 * initial text is emitted.
 */
package binding;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.MainThreadSubscription;

/**
 * Emits the text of a bound EditText after each change to it. Bind before subscribing; the
 * watchers are added on subscribe and removed on unsubscribe.
 */
public class EditTextChangeSource implements Observable.OnSubscribe<String> {
    /**
     * Read at subscribe and again at unsubscribe. A field bound in between gets no watcher, but is
     * still passed to removeTextChangedListener.
     */
    private final List<EditText> editTexts = new ArrayList<>();

    public void bind(EditText editText) {
        editTexts.add(editText);
    }

    @Override
    public void call(final Subscriber<? super String> subscriber) {
        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Covers the window between unsubscribe and the watcher's removal, which
                // MainThreadSubscription may post to the main thread.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(s.toString());
                }
            }
        };
        for (EditText editText : editTexts) {
            editText.addTextChangedListener(watcher);
        }
        // onUnsubscribe runs on the main thread, where the EditText listeners are changed.
        subscriber.add(new MainThreadSubscription() {
            @Override
            protected void onUnsubscribe() {
                for (EditText editText : editTexts) {
                    editText.removeTextChangedListener(watcher);
                }
            }
        });
    }
}
