/*
 * Lets the user pick one CommonBean from a list the caller passes in, filtered by the text typed
 * into et_search. Text changes from EditTextChangeSource pass through a 500 ms debounce and
 * distinctUntilChanged into switchMap, which filters datas on the io scheduler and replaces the
 * adapter contents on the main thread. Tapping a row returns that item under "commonBean" with
 * RESULT_OK and finishes. A caller-supplied key is shortened and placed into the search box once
 * the view is ready.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import app.adapter.LocationAdapter;

import app.recycler.RecyclerBaseAdapter;

import binding.EditTextChangeSource;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Func1;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@PageConfig(priority = R.layout.activity_location_search)
public class LocationSearchActivity extends RecyclerViewActivity<CommonBean> {

    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private View tv_cancel;
    @FieldOption
    private EditText et_search;

    private ArrayList<CommonBean> datas;
    private int mLastHeight;
    private String searchKey;
    private Subscription subscription;

    /**
     * With null or empty data, nothing is started and the caller gets no result at all. This guard
     * is what keeps datas non-null for createAdapter and filterByKey.
     */
    public static void launch(Activity activity, ArrayList<CommonBean> datas, String key,
                              int requestCode) {
        if (datas == null || datas.isEmpty()) return;
        Intent intent = new Intent(activity, LocationSearchActivity.class);
        intent.putExtra("datas", datas);
        intent.putExtra("searchKey", key);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launchFromFragment(Fragment fragment, ArrayList<CommonBean> datas, String key,
                                          int requestCode) {
        if (datas == null || datas.isEmpty()) return;
        Intent intent = new Intent(fragment.getContext(), LocationSearchActivity.class);
        intent.putExtra("datas", datas);
        intent.putExtra("searchKey", key);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Read once here; createAdapter seeds the list from it and filterByKey searches it.
        datas = (ArrayList<CommonBean>) getIntent().getSerializableExtra("datas");
        searchKey = getIntent().getStringExtra("searchKey");
    }

    @Override
    protected void bindViews(final View contentView) {
        super.bindViews(contentView);

        // Separates rows with a half-dp gap.
        int space = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(space));

        tv_title.setText(R.string.accidentLocation2);
        final View decorView = getWindow().getDecorView();
        // Resizes the content view to the visible frame, as in the law form, so the result list
        // stays above the soft keyboard.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // 获取活动窗口可见区域：左上点(0, 0) 和右下点(statusWidth, statusHeight-statusBar)
                        Rect r = new Rect();
                        decorView.getWindowVisibleDisplayFrame(r);
                        // 避免重回出现的唤起和收回
                        if (mLastHeight != r.bottom) {
                            mLastHeight = r.bottom;
                            ViewGroup.LayoutParams params = contentView.getLayoutParams();
                            params.height = r.bottom - contentView.getTop();
                            contentView.setLayoutParams(params);
                        }
                    }
                }
        );

        EditTextChangeSource source = new EditTextChangeSource();
        source.bind(et_search);
        // Only a 500 ms pause in typing triggers a filter, and an unchanged key is skipped.
        // switchMap drops an older filter when a newer key arrives, so stale results never
        // overwrite newer ones.
        subscription = Observable.create(source)
                .debounce(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
                .switchMap(new Func1<String, Observable<List<CommonBean>>>() {
                    @Override
                    public Observable<List<CommonBean>> call(final String key) {
                        return Observable.create(new Observable.OnSubscribe<List<CommonBean>>() {
                            @Override
                            public void call(Subscriber<? super List<CommonBean>> subscriber) {
                                List<CommonBean> beanList = filterByKey(key);
                                // Checked after filtering, so a result whose key has been
                                // superseded is not delivered. The inner source emits one list and
                                // never completes.
                                if (subscriber.isUnsubscribed()) return;
                                subscriber.onNext(beanList);
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                    }
                }).subscribe(new Subscriber<List<CommonBean>>() {
                    // Filter errors are swallowed, and the list keeps its last contents.
                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(List<CommonBean> beanList) {
                        showResults(beanList);
                    }

                    private void showResults(List<CommonBean> beanList) {
                        // Replaces rather than appends, so an empty match leaves the list blank.
                        mAdapter.getData().clear();
                        if (beanList != null && !beanList.isEmpty()) {
                            mAdapter.getData().addAll(beanList);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });

        // The key is shortened before it is shown: longer than two characters keeps the first two,
        // exactly two keeps the first one, and one stays as is. For example, "ABCD" becomes "AB"
        // and "AB" becomes "A". Posting runs the change after the current layout pass.
        if (!TextUtils.isEmpty(searchKey)) {
            et_search.post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(searchKey)) {
                        if (searchKey.length() > 2) {
                            searchKey = searchKey.substring(0, 2);
                        } else if (searchKey.length() == 2) {
                            searchKey = searchKey.substring(0, 1);
                        }
                    }
                    et_search.setText(searchKey);
                }
            });
        }
    }

    @Override
    protected RecyclerBaseAdapter<CommonBean> createAdapter() {
        // The adapter starts with the full list before any filtering. A tap reads the item at the
        // tapped position from mAdapter, which holds the filtered rows currently shown.
        LocationAdapter locationAdapter = new LocationAdapter(mContext);
        locationAdapter.getData().addAll(datas);
        locationAdapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int postion) {
                Intent intent = new Intent();
                intent.putExtra("commonBean", mAdapter.getItem(postion));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        return locationAdapter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
            case R.id.tv_cancel:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops any pending debounce or filter from updating the adapter after
        // destruction.
        if (subscription != null) subscription.unsubscribe();
        super.onDestroy();
    }

    /**
     * Matches by case-sensitive substring of name and skips null beans or names. An empty key
     * returns every item.
     */
    private List<CommonBean> filterByKey(String key) {
        List<CommonBean> filterList = new ArrayList<>();
        if (!TextUtils.isEmpty(key)) {
            for (CommonBean bean : datas) {
                if (bean != null && bean.name != null && bean.name.contains(key)) {
                    filterList.add(bean);
                }
            }
        } else {
            filterList.addAll(datas);
        }
        return filterList;
    }
}
