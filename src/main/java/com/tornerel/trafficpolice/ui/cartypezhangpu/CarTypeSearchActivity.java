/*
 * Shows a searchable list of car types loaded from the server and hands the one the user taps back
 * to the calling screen. bindViews starts the car-type request through findLastVisiblePosition,
 * and a successful reply fills both the datas cache and the adapter. Text typed into et_search
 * goes through a debounced Rx pipeline that filters datas with filterDatas off the main thread and
 * replaces the adapter's contents on the main thread. A tap puts the chosen item in the result
 * Intent and finishes. onDestroy cancels both subscriptions. A global layout listener also resizes
 * the root view to fit the visible area when the keyboard opens or closes.
 */
package com.tornerel.trafficpolice.ui.cartypezhangpu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import app.adapter.CarTypeAdapter;

import app.api.IllegalParkApi;

import binding.EditTextChangeSource;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Func1;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 车型搜索的界面
 */
@PageConfig(priority = R.layout.activity_car_type_search)
public class CarTypeSearchActivity extends RecyclerViewActivity<CommonBean> {
    @FieldOption
    private EditText et_search;

    @FieldOption
    private TextView tv_title;

    @FieldOption(required = true)
    private View iv_return, tv_cancel;

    /**
     * subscription carries the search-text pipeline and carTypeSubscription the car-type network
     * request; onDestroy releases both so no callback reaches destroyed views.
     */
    private Subscription subscription,carTypeSubscription;

    private String searchKey;

    private IllegalParkApi mCollectService;
    /**
     * Full car-type list from the last successful reply. filterDatas searches it and createAdapter
     * seeds the adapter from it, so it is empty until a request succeeds.
     */
    private ArrayList<CommonBean> datas = new ArrayList<>();

    //启动车型搜索的Activity
    public static void start(Activity context, int requestCode){
        // The caller receives the choice in onActivityResult with the same requestCode; the item
        // is in the extra "commonBean".
        context.startActivityForResult(new Intent(context, CarTypeSearchActivity.class), requestCode);
    }
    @Override
    protected void initData(Bundle savedInstanceState) {
        // Service that findLastVisiblePosition uses for getParkCarTypes.
        mCollectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
    }

    /**
     * 布局的总的容器的高度
     */
    private int mLastHeight;

    @Override
    protected void bindViews(final View rootView) {
        super.bindViews(rootView);
        int space = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(space));
        tv_title.setText(R.string.accidentCarType);
        //监听布局中键盘的弹出与收起，让布局的高度适应可见区域的高度
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                // setLayoutParams triggers another layout pass, which calls this listener again.
                // Comparing with mLastHeight stops that from repeating once the height is applied.
                if (mLastHeight != rect.bottom) {
                    mLastHeight = rect.bottom;
                    ViewGroup.LayoutParams params = rootView.getLayoutParams();
                    // Sizes the root view so it ends where the visible frame ends. For example, if
                    // the keyboard moves rect.bottom from 1920 to 1100 and the root's top is 60,
                    // the height becomes 1040.
                    params.height = rect.bottom - rootView.getTop();
                    rootView.setLayoutParams(params);
                }
            }
        });
        //输入流的监听防抖功能，设置输入500毫秒没有任何按键码之后的订阅者的监听
        EditTextChangeSource source = new EditTextChangeSource();
        source.bind(et_search);
        // Each emitted key is filtered on another thread and the result handled back on the thread
        // given by AndroidSchedulers.mainThread().
        subscription = Observable.create(source).debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).
                subscribeOn(AndroidSchedulers.mainThread()).distinctUntilChanged().switchMap(new Func1<String, Observable<List<CommonBean>>>() {
            @Override
            public Observable<List<CommonBean>> call(final String key) {
                return Observable.create(new Observable.OnSubscribe<List<CommonBean>>() {
                    @Override
                    public void call(Subscriber<? super List<CommonBean>> subscriber) {
                        List<CommonBean> result = filterDatas(key);
                        // Skips delivery if switchMap has already moved to a newer key or the
                        // pipeline was cancelled.
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(result);
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        }).subscribe(new Subscriber<List<CommonBean>>() {
            @Override
            public void onNext(List<CommonBean> list) {
                showResults(list);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onCompleted() {

            }

            /**
             * 展示查询出来的结果
             */
            private void showResults(List<CommonBean> list) {
                // The list is cleared first, so a null or empty result leaves the adapter empty.
                // An empty key still yields the full list, because filterDatas returns all of
                // datas.
                mAdapter.getData().clear();
                if (list != null && !list.isEmpty()) {
                    mAdapter.getData().addAll(list);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        // The prefill is posted so setText runs on et_search's message queue. Its text change goes
        // through the bound source and the same debounced search. For example, "ABC" becomes "AB",
        // "AB" becomes "A", and a one-character key stays as it is.
        if (!TextUtils.isEmpty(searchKey)) {
            et_search.post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(searchKey)) {
                        if (searchKey.length() > 2) {//如果key大于2位的话只用前两位进行查询
                            searchKey = searchKey.substring(0, 2);
                        } else if (searchKey.length() == 2) {//如果key等于2位的话只用前一位进行查询
                            searchKey = searchKey.substring(0, 1);
                        }
                    }
                    et_search.setText(searchKey);
                }
            });
        }
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() { //设置重试的动作
            @Override
            public void onRetry() {
                // Without a network connection the retry does nothing, and the error state stays
                // on screen.
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    findLastVisiblePosition();
                }
            }
        });
        // The list stays hidden behind the loading view until handleResult gets a successful
        // reply.
        mLoadingView.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        if (AppUtils.isNetworkAvailable(mContext)) {
            mLoadingView.showLoading();
            findLastVisiblePosition();
        } else {
            mLoadingView.showError();
        }
    }
    /**
     * 初始化适配器
     */
    @Override
    protected RecyclerBaseAdapter<CommonBean> createAdapter() {
        // The adapter starts with whatever datas holds at creation time. Later contents come from
        // handleResult and showResults.
        CarTypeAdapter adapter = new CarTypeAdapter(mContext);
        adapter.getData().addAll(datas);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {  //设置列表项中选择某一项的动作
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent();
                // The item comes from mAdapter, which holds the current filtered list, so position
                // refers to what is on screen.
                intent.putExtra("commonBean", mAdapter.getItem(position));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        return adapter;
    }

    /**
     * 页面中控件的点击事件的回调
     */
    @Override
    public void onClick(View v) {
        // Both buttons finish without setResult, so the caller gets Activity.RESULT_CANCELED and
        // no "commonBean" extra.
        switch (v.getId()) {
            case R.id.iv_return://返回按钮
            case R.id.tv_cancel:
                finish();
                break;
        }
    }

    /**
     * 销毁Activity时候的回调动作
     */
    @Override
    protected void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (carTypeSubscription != null) {
            carTypeSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * 根据输入框中的内容来进行对车型的搜索
     */
    private List<CommonBean> filterDatas(String key) {
        // Each name is checked with a case-sensitive substring test, and null items or null names
        // are skipped. An empty key returns every item. For example, key "car" matches "small car"
        // but not "Car".
        List<CommonBean> matchDatas = new ArrayList<>();
        if (!TextUtils.isEmpty(key)) {
            for (CommonBean carTypeValue : datas) {
                if (carTypeValue != null && carTypeValue.name != null && carTypeValue.name.contains(key)) {
                    matchDatas.add(carTypeValue);
                }
            }
        } else {
            matchDatas.addAll(datas);
        }
        return matchDatas;
    }

    /**
     * 获取车型列表的信息
     */
    private void findLastVisiblePosition() {
        // Cancels any earlier request, so a retry never leaves two replies racing to fill datas.
        if (carTypeSubscription != null) {
            carTypeSubscription.unsubscribe();
        }
        // The request runs on the io scheduler and its callbacks run on the main thread, so
        // handleResult can touch views directly.
        carTypeSubscription = mCollectService.getParkCarTypes()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CommonBean>>>() {
                    @Override
                    public void onNext(HttpResult<List<CommonBean>> v) {
                        handleResult(v);
                    }

                    @Override
                    public void onCompleted() {
                        // The progress dialog is dismissed both on completion and on error, so
                        // either ending clears it.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLoadingView.showError();
                        dismissProgressDialog();
                    }

                    /**
                     * 处理数据到页面的结果
                     */
                    private void handleResult(HttpResult<List<CommonBean>> v) {
                        if (v != null) {
                            // Only code 0 with non-null data counts as success; datas is then
                            // replaced while the adapter gets the data through addAll2. Any other
                            // code shows the error view and a toast with msg, and a null reply
                            // shows only the error view.
                            if (v.code == 0 && v.data != null) {
                                mLoadingView.setVisibility(View.GONE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                                datas.clear();
                                datas.addAll(v.data);
                                mAdapter.addAll2(v.data);
                            } else {
                                mLoadingView.showError();
                                showShortToast(v.msg);
                            }
                        } else {
                            mLoadingView.showError();
                        }
                    }
                });
    }
}
