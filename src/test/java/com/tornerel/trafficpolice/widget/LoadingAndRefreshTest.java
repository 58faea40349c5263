/*
 * Robolectric tests that build a bare Activity and count listener calls in the shared calls field,
 * checking that CoolRefreshView starts refreshing only on a change into the refreshing state and
 * that LoadingView retries only when clicked while showing its error. JUnit makes a new instance
 * for each test, so each one starts from zero.
 */
package com.tornerel.trafficpolice.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tornerel.trafficpolice.widget.refresh.CoolRefreshView;
import com.tornerel.trafficpolice.widget.refresh.OnRefreshListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The refresh and loading views that the list and calendar screens reload through. */
@RunWith(RobolectricTestRunner.class)
public class LoadingAndRefreshTest {
    /**
     * setup() takes the Activity through create, start and resume, so the views below get a live
     * context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private int calls;

    @Test
    public void refreshStartsItsListenersOnceEachTimeItIsSetRefreshing() {
        CoolRefreshView refresh = new CoolRefreshView(activity);
        refresh.addOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(CoolRefreshView view) {
                calls++;
            }
        });

        refresh.setRefreshing(true);
        // A second true while already refreshing must not call the listener again, so the count
        // stays 1.
        refresh.setRefreshing(true);
        assertEquals(1, calls);
        // Turning refreshing off calls nothing; only the next change to true does, which makes 2.
        refresh.setRefreshing(false);
        assertEquals(1, calls);
        refresh.setRefreshing(true);
        assertEquals(2, calls);
    }

    @Test
    public void loadingRetriesOnlyFromTheErrorState() {
        LoadingView loading = new LoadingView(activity);
        loading.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                calls++;
            }
        });
        // Clicks in the loading and empty states are ignored, so only the click after showError
        // counts and the total ends at 1.
        loading.showLoading();
        loading.performClick();
        loading.showError();
        loading.performClick();
        loading.showEmpty();
        loading.performClick();
        assertEquals(1, calls);
    }
}
