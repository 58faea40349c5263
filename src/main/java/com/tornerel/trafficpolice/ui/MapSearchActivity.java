/*
 * Looks up address suggestions from the AMap input-tips service within one city and returns the
 * chosen one to the calling activity. Text in the search box is debounced by 500 ms and passed to
 * searchTips, and the search button runs the same lookup at once. Each lookup is an asynchronous
 * request whose answer arrives in onGetInputtips, which fills or clears the list. A popup sets a
 * search radius, which is sent back with the tapped tip as a RESULT_OK result.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.adapter.MapTipAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;

import binding.EditTextChangeSource;

import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.dialog.MapSearchPopupwindow;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

@PageConfig(priority = R.layout.activity_mapsearch, order = R.layout.actionbar_mapsearch)
public class MapSearchActivity extends RecyclerViewActivity<Tip> implements Inputtips.InputtipsListener {
    private static final int DEF_PAGECOUNT = 50;

    /**
     * A null city becomes an empty string, so the extra is always present. The result comes back
     * to the caller under requestCode.
     */
    public static void start(Activity activity, String city, int requestCode) {
        if (city == null) {
            city = "";
        }
        Intent intent = new Intent(activity, MapSearchActivity.class);
        intent.putExtra("city", city);
        activity.startActivityForResult(intent, requestCode);
    }

    @FieldOption
    private EditText et_search;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private View tv_search;
    @FieldOption(required = true)
    private TextView tv_menu;

    private Subscription subscription;
    private String city;
    /**
     * Starts at 3000 until a value is picked from the menu popup. It is only returned with the
     * result and is not put into the tips query.
     */
    private int radius = 3000;
    private MapSearchPopupwindow searchPw;

    @Override
    protected void initData(Bundle savedInstanceState) {
        city = getIntent().getStringExtra("city");
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        // The loading view stays invisible until the first lookup reports results or an error.
        mLoadingView.setVisibility(View.INVISIBLE);

        int space = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(space));

        EditTextChangeSource source = new EditTextChangeSource();
        source.bind(et_search);

        // Each change to the search box is emitted through the source. debounce waits for 500 ms
        // without a new emission before passing on the latest string, so fast typing triggers one
        // lookup.
        subscription = Observable.create(source)
                .debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String s) {
                        searchTips(s);
                    }
                });
    }

    @Override
    protected RecyclerBaseAdapter<Tip> createAdapter() {
        MapTipAdapter adapter = new MapTipAdapter(mContext);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Returns the tapped tip and the current radius to the caller under the keys "tip"
                // and "radius", then closes this screen.
                Tip tip = mAdapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("tip", tip);
                intent.putExtra("radius", radius);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        return adapter;
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.searchAddress);
    }

    @Override
    public void onGetInputtips(List<Tip> tips, int rCode) {
        // Any of these four result codes clears the list and shows the error state.
        if (rCode == 1806
                || rCode == 1102
                || rCode == 1103
                || rCode == 1802) {
            mAdapter.clear();
            mLoadingView.showError();
            return;
        }

        // Tips are shown only for code 1000 with a non-empty list; every other case clears the
        // list and shows the empty state.
        if (rCode == 1000 && tips != null && !tips.isEmpty()) {
            mAdapter.setData(tips);
            mLoadingView.setVisibility(View.INVISIBLE);
        } else {
            mAdapter.clear();
            mLoadingView.showEmpty();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_search: {
                String keyWord = et_search.getText().toString().trim();
                // The button rejects a blank keyword with a toast; the debounced typing path has
                // no such check.
                if (TextUtils.isEmpty(keyWord)) {
                    showShortToastRes(R.string.notEmptySearch);
                    return;
                }
                searchTips(keyWord);
            } break;

            case R.id.tv_menu:
            {
                // The radius popup is built on first use and reused afterwards. Its listener
                // closes it, stores the chosen radius and shows the chosen label on the menu view.
                if (searchPw == null) {
                    searchPw = new MapSearchPopupwindow(mContext);
                    searchPw.setListener(new MapSearchPopupwindow.OnRadiusSelectedListener() {
                        @Override
                        public void onRadiusSelected(MapSearchPopupwindow popupwindow, int radius, String info) {
                            popupwindow.dismiss();
                            MapSearchActivity.this.radius = radius;
                            tv_menu.setText(info);
                        }
                    });
                }
                // The keyboard is hidden first, and the popup is shifted up by 12dp so it sits
                // closer to the menu view.
                int offY = getResources().getDimensionPixelOffset(R.dimen.size_12dp);
                AppUtils.hideKeyboard(mContext);
                searchPw.showAsDropDown(tv_menu, 0, -offY);
            } break;

            case R.id.iv_return: {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops the debounced text stream, so no lookup starts after the activity is
        // destroyed.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * 根据关键词搜索备选地址
     */
    private void searchTips(String keyWord) {
        // Every call builds a new query and client; setCityLimit(true) keeps suggestions within
        // the given city.
        InputtipsQuery query = new InputtipsQuery(keyWord, city);
        query.setCityLimit(true);
        Inputtips inputTips = new Inputtips(mContext, query);
        inputTips.setInputtipsListener(this);
        inputTips.requestInputtipsAsyn();
    }
}
