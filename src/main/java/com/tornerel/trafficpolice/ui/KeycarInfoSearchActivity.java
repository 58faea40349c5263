/*
 * Lets the user search key vehicles by keyword and shows the results in tabbed pages. Four
 * triggers start a search: the keyboard search action, the search icon, switching tabs, and a 500
 * ms pause in typing. Each one sends the keyword and a query type, chosen from the current tab, to
 * VehicleService. Every reply overwrites the shared keyVehicleList, which is set to null when the
 * reply is missing or unsuccessful, and then asks the page currently shown to refresh its list.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.adapter.KeycarPagerAdapter;

import app.api.VehicleService;

import binding.EditTextChangeSource;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.KeyVehicleResult;
import com.tornerel.trafficpolice.bean.KeyVehicleSearch;
import com.tornerel.trafficpolice.fragment.KeycarInfoFragment;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Func1;

import rx.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 重点车辆信息搜索页面
 */
@PageConfig(priority = R.layout.activity_keycarinfo_search, order = R.layout.actionbar_keycar_search)
public class KeycarInfoSearchActivity extends BaseToolbarActivity {

    @FieldOption(required = true)
    private View iv_return, iv_search;
    @FieldOption
    private EditText et_search;
    @FieldOption
    public TabLayout pager_tabs;
    @FieldOption(maxLength = R.id.vp_list)
    public ViewPager vp_list;

    /**
     * currentPosition is the selected tab index and decides the query type. mLastHeight is the
     * last seen bottom of the visible window frame; it starts at 0, so the first layout pass
     * always resizes.
     */
    private int currentPosition = 0, mLastHeight;
    private KeycarPagerAdapter adapter;
    /**
     * Holds the latest search result read by getKeyVehicleList; it is null before any reply and
     * after a reply with a non-zero code or no data.
     */
    private List<KeyVehicleSearch> keyVehicleList;
    /**
     * Only the request started by searchVehicles is kept here, so the next explicit search, a tab
     * change or onDestroy can cancel it.
     */
    private Subscription subscription;
    private VehicleService service;

    /**
     * Opens the screen with no extras; the keyword always comes from the input field, not the
     * intent.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, KeycarInfoSearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The service must exist before any search runs, because every search trigger calls it.
        service = HttpFactory.getInstance(app).create(VehicleService.class);
    }

    @Override
    protected void bindViews(final View view) {
        final View decorView = getWindow().getDecorView();
        // 可见区域变化（如软键盘弹出）时，调整内容高度
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                // The resize runs only when the visible bottom has moved, so repeated layout
                // passes don't keep resetting layout params.
                if (mLastHeight != r.bottom) {
                    mLastHeight = r.bottom;
                    ViewGroup.LayoutParams p = view.getLayoutParams();
                    // The root view is stretched from its top down to the visible bottom. With a
                    // frame bottom of 1200 px and a view top of 200 px, the height becomes 1000
                    // px, so the content ends above the soft keyboard.
                    p.height = r.bottom - view.getTop();
                    view.setLayoutParams(p);
                }
            }
        });

        vp_list.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The tab index is stored first because searchVehicles reads it to pick query type
                // 1 or 2. The old request is dropped so that a late reply for the previous tab
                // can't overwrite the list.
                currentPosition = position;
                if (null != subscription) {
                    subscription.unsubscribe();
                }
                searchVehicles();
            }
        });

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    searchVehicles();
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the search starts.
                return false;
            }
        });

        // 输入停顿 500 毫秒后自动搜索
        EditTextChangeSource source = new EditTextChangeSource();
        source.bind(et_search);
        Observable.create(source)
                .debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .switchMap(new Func1<String, Observable<HttpResult<KeyVehicleResult>>>() {
                    // A failed request ends as an empty stream instead of an error. The outer
                    // subscription therefore stays alive for later keystrokes, and nothing reaches
                    // onNext for that keyword.
                    @Override
                    public Observable<HttpResult<KeyVehicleResult>> call(String s) {
                        // 第一个标签页查询类型为 1，其余为 2
                        return service.searchVehicles(s, currentPosition == 0 ? 1 : 2)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .onErrorResumeNext(Observable.<HttpResult<KeyVehicleResult>>empty());
                    }
                }).subscribe(new Subscriber<HttpResult<KeyVehicleResult>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(HttpResult<KeyVehicleResult> keyCarInfoHttpResult) {
                handleResult(keyCarInfoHttpResult);
            }

            public void handleResult(HttpResult<KeyVehicleResult> keyCarInfoHttpResult) {
                // A reply that is null, has a code other than 0, or has no data clears the list.
                // The fragment is refreshed either way, so old results don't stay on screen.
                if (null != keyCarInfoHttpResult && keyCarInfoHttpResult.code == 0 && null != keyCarInfoHttpResult.data) {
                    keyVehicleList = keyCarInfoHttpResult.data.vehicleList;
                } else {
                    keyVehicleList = null;
                }
                refreshFragment();
            }
        });

    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Tab titles come from a string array resource and are handed to the adapter.
        // setupWithViewPager links the tabs to the pager, so tapping a tab changes the page and
        // fires onPageSelected.
        String[] titles = getResources().getStringArray(R.array.keycarInfos);
        adapter = new KeycarPagerAdapter(getSupportFragmentManager(), titles);
        vp_list.setAdapter(adapter);
        pager_tabs.setupWithViewPager(vp_list);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_search:
                searchVehicles();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the last explicit search, so its reply can't reach the views after destruction.
        if (null != subscription) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Returns the latest reply's list, which may be null, so callers must handle null.
     */
    public List<KeyVehicleSearch> getKeyVehicleList() {
        return keyVehicleList;
    }

    /**
     * Only the page the adapter reports as current is refreshed, and only when it is a
     * KeycarInfoFragment that is not detached; other pages are left unchanged.
     */
    private void refreshFragment() {
        Fragment activeFragment = adapter.getCurrentFragment();
        if (activeFragment instanceof KeycarInfoFragment && !activeFragment.isDetached()) {
            ((KeycarInfoFragment) activeFragment).refreshList();
        }
    }

    private void searchVehicles() {
        // Cancelling first keeps at most one explicit request in flight, so replies can't arrive
        // out of order.
        if (null != subscription) {
            subscription.unsubscribe();
        }
        // The keyword is trimmed, so surrounding spaces are not sent; an empty field still sends
        // an empty keyword.
        String keyWord = et_search.getText().toString().trim();
        // Query type is 1 for the first tab and 2 for any other; for example, tab index 2 sends
        // type 2.
        subscription = service.searchVehicles(keyWord, currentPosition == 0 ? 1 : 2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<KeyVehicleResult>>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Errors are ignored, so a failed request leaves the previous list and the
                    // fragment unchanged.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(HttpResult<KeyVehicleResult> keyCarInfoHttpResult) {
                        handleResult(keyCarInfoHttpResult);
                    }

                    public void handleResult(HttpResult<KeyVehicleResult> keyCarInfoHttpResult) {
                        if (null != keyCarInfoHttpResult && keyCarInfoHttpResult.code == 0 && null != keyCarInfoHttpResult.data) {
                            keyVehicleList = keyCarInfoHttpResult.data.vehicleList;
                        } else {
                            keyVehicleList = null;
                        }
                        refreshFragment();
                    }
                });
    }
}
