/*
 * Shows a pie chart of accident-report counts split into three buckets, with a case-state filter
 * ("未结案"/"已结案") that decides which reports are fetched. initData builds the AccidentApi service,
 * and initAfterViews seeds the type list and the state before the first loadData, which reads
 * stateCommonBean.id. Each fetch runs on the io scheduler and delivers on the main thread. There a
 * successful result is stored in accidentReportBean and drawn by updateChart, which passes its
 * entries to setChartData. Picking a state in the dialog or a type in the popup starts a new
 * loadData, and tapping a bucket opens DataAccidentListActivity with that bucket's code and the
 * matching state flag.
 */
package com.tornerel.trafficpolice.ui.home.dataanalysis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.TypeListAdapter;

import app.api.AccidentApi;

import app.util.AppUtils;

import com.github.mikephil.charting.animation.Easing;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.AccidentReportBean;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.TypeBean;
import com.tornerel.trafficpolice.dialog.EntrySelectDialog;
import com.tornerel.trafficpolice.dialog.TypeSelectPopup;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import rx.Subscriber;
import rx.Subscription;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据分析页面
 */
@PageConfig(priority = R.layout.activity_data_analysis)
public class DataAnalysisActivity extends BaseToolbarActivity implements TypeListAdapter.OnTypeSelectedListener {

    private static final int REQUEST_CODE = 1001;

    @FieldOption
    private PieChart pic_chart;
    @FieldOption
    private LoadingView mLoadingView;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    RelativeLayout btn_type;
    @FieldOption(required = true)
    TextView tv_type_state;
    @FieldOption(required = true)
    View v_thirty_click, v_sixty_click, v_ninety_click;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private TextView tv_thirty_count, tv_sixty_count, tv_ninety_count;
    @FieldOption
    TextView tv_type;
    AccidentApi service;
    Subscription subscription;
    private TypeSelectPopup popupWindow;
    private List<TypeBean> mTypeList = new ArrayList<>();
    /**
     * onTypeSelected stores the chosen list index here, turning index 0 into 1.
     */
    private int type = 1;
    AccidentReportBean accidentReportBean;
    /**
     * The selected case state: id 1 is "未结案" and id 2 is "已结案". initStateData must set it before
     * loadData or onClick dereference it.
     */
    CommonBean stateCommonBean;

    public static void start(Context context) {
        Intent intent = new Intent(context, DataAnalysisActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        service = HttpFactory.getInstance(app).create(AccidentApi.class);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(getString(R.string.data_analysis));

        // A retry only reloads when the network is available; otherwise the error view stays as it
        // is.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadData();
                }
            }
        });

        // Both init calls must come before loadData below, because loadData reads
        // stateCommonBean.id, which initStateData sets.
        initTypeList();
        initStateData();

        if (AppUtils.isNetworkAvailable(this)) {
            loadData();
        } else {
            setLoading(false);
            mLoadingView.showError();
        }
    }

    /**
     * Any earlier subscription is passed through unsubscribe() before the field is overwritten, the
     * same call onDestroy makes, so the old reference is never dropped unreleased.
     */
    private void loadData() {
        if (subscription != null) {
            subscription.unsubscribe();
        }

        // State id 2 sends isEnd 1 to the API, and any other id sends 0.
        int isEnd = 0;
        if (stateCommonBean.id == 2L) {
            isEnd = 1;
        }
        subscription = service.getAccidentReports(isEnd)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<AccidentReportBean>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        mLoadingView.showError();
                    }

                    @Override
                    public void onNext(HttpResult<AccidentReportBean> accidentReportHttpResult) {
                        // Only code 0 with non-null data hides the loading view and redraws the
                        // chart. A null result, a nonzero code or null data shows the error view,
                        // and the nonzero-code case also toasts the server msg.
                        if (accidentReportHttpResult != null) {
                            if (accidentReportHttpResult.code == 0 && accidentReportHttpResult.data != null) {
                                mLoadingView.setVisibility(View.GONE);
                                accidentReportBean = accidentReportHttpResult.data;
                                updateChart();
                            } else {
                                mLoadingView.showError();
                                showShortToast(accidentReportHttpResult.msg);
                            }
                        } else {
                            mLoadingView.showError();
                        }
                    }
                });
    }

    private void updateChart() {
        // Percent mode makes the chart size slices by each entry's share of the total; the 67f
        // hole radius turns the pie into a ring.
        pic_chart.setUsePercentValues(true);
        pic_chart.getDescription().setEnabled(false);
        pic_chart.setHoleRadius(67f);

        // These defaults of 33.3/33.3/33.4 draw three equal slices when the sum is zero or a count
        // cannot be parsed.
        float thirty = 33.3f, sixty = 33.3f, ninety = 33.4f;
        int thirtyCount = 0, sixtyCount = 0, ninetyCount = 0;

        // The counts arrive as strings. If Integer.valueOf throws on non-numeric text, the catch
        // below keeps the default percentages, although the text views set before the failure
        // still show the raw values.
        try {
            tv_thirty_count.setText(accidentReportBean.thirty);
            tv_sixty_count.setText(accidentReportBean.sixty);
            tv_ninety_count.setText(accidentReportBean.ninety);
            thirtyCount = Integer.valueOf(accidentReportBean.thirty);
            sixtyCount = Integer.valueOf(accidentReportBean.sixty);
            ninetyCount = Integer.valueOf(accidentReportBean.ninety);
            int sum = thirtyCount + sixtyCount + ninetyCount;
            if (sum != 0) {
                // Example: counts 2, 3 and 5 give sum 10, so thirty = 20 and sixty = 30. ninety is
                // taken as 100 - 20 - 30 = 50, which keeps the three slices summing to 100 despite
                // float rounding.
                thirty = thirtyCount * 1.0f / sum * 100f;
                sixty = sixtyCount * 1.0f / sum * 100f;
                ninety = 100 - thirty - sixty;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Entry order matters because setChartData colors slices by index: thirty, sixty and
        // ninety take the first, second and third color. The labels are left empty.
        ArrayList<PieEntry> pieEntries = new ArrayList<>();
        pieEntries.add(new PieEntry(thirty, ""));
        pieEntries.add(new PieEntry(sixty, ""));
        pieEntries.add(new PieEntry(ninety, ""));
        setChartData(pieEntries);

        // Animates the slices in over 1400 ms, then hides the legend.
        pic_chart.animateY(1400, Easing.EaseInOutQuad);
        // 图例样式
        com.github.mikephil.charting.components.Legend l = pic_chart.getLegend();
        l.setVerticalAlignment(com.github.mikephil.charting.components.Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(com.github.mikephil.charting.components.Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(com.github.mikephil.charting.components.Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setEnabled(false);
    }

    /**
     * 设置数据
     */
    private void setChartData(ArrayList<PieEntry> pieEntries) {
        PieDataSet dataSet = new PieDataSet(pieEntries, "数据分析");
        dataSet.setSliceSpace(0f);
        dataSet.setSelectionShift(0f);
        // Colors are applied to entries by position, so this list must stay in the same order as
        // the entries built in updateChart.
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(getColorCompat(R.color.color_4BD287));
        colors.add(getColorCompat(R.color.color_FDA731));
        colors.add(getColorCompat(R.color.color_3396fc));

        dataSet.setColors(colors);
        dataSet.setValueLinePart1OffsetPercentage(80f);
        dataSet.setValueLinePart1Length(0.2f);
        dataSet.setValueLinePart2Length(0.4f);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        dataSet.setDrawValues(false);
        PieData data = new PieData(dataSet);
        pic_chart.setData(data);
        // Passing null clears any highlighted slice, so redrawing with new data does not keep an
        // earlier selection.
        pic_chart.highlightValues((com.github.mikephil.charting.highlight.Highlight[]) null);
        pic_chart.invalidate();
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.iv_return) {
            finish();
        } else if (i == R.id.tv_type_state) {
            showStateDialog();
        } else if (i == R.id.v_thirty_click) {
            // The third argument is the bucket code "1", "2" or "3". The last one maps state id 1
            // to 0 and any other id to 1, which is the same flag loadData sends as isEnd.
            DataAccidentListActivity.launchAccidentList(this, "本月", "1", stateCommonBean.id == 1 ? 0 : 1);
        } else if (i == R.id.v_sixty_click) {
            DataAccidentListActivity.launchAccidentList(this, "上个月", "2", stateCommonBean.id == 1 ? 0 : 1);
        } else if (i == R.id.v_ninety_click) {
            DataAccidentListActivity.launchAccidentList(this, "2个月前", "3", stateCommonBean.id == 1 ? 0 : 1);
        } else if (i == R.id.btn_type) {
            showTypePopup();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops the pending request's callbacks from touching views after the
        // activity is destroyed.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    private void setLoading(boolean isSuccess) {
    }


    /**
     * Builds a one-entry type list marked as shown and puts its label in tv_type; onTypeSelected
     * indexes into this list.
     */
    private void initTypeList() {
        mTypeList.clear();
        TypeBean typeBean = new TypeBean();
        typeBean.type = getString(R.string.data_analysis_accident);
        typeBean.isShow = true;
        mTypeList.add(typeBean);
        tv_type.setText(typeBean.type);
    }

    private void showTypePopup() {
        // The popup is created once and reused, so it always works on the same mTypeList instance.
        if (popupWindow == null) {
            popupWindow = new TypeSelectPopup(this, mTypeList, this);
        }
        popupWindow.showAsDropDown(btn_type);
    }

    @Override
    public void onTypeSelected(int type) {
        this.type = type;
        // Clears every isShow flag and then sets only the chosen entry, so exactly one entry is
        // marked. The index must be inside mTypeList, which holds one entry here, or get throws.
        for (TypeBean typeBean : mTypeList) {
            typeBean.isShow = false;
        }
        mTypeList.get(type).isShow = true;
        tv_type.setText(mTypeList.get(type).type);
        if (this.type == 0) {
            this.type = 1;
        }
        popupWindow.dismiss();

        loadData();
    }

    /**
     * 事故状态相关
     */

    private void initStateData() {
        // The default state is "未结案" (id 1), the same as the first option in showStateDialog.
        stateCommonBean = new CommonBean();
        stateCommonBean.isSelect = true;
        stateCommonBean.id = 1L;
        stateCommonBean.name = "未结案";
        tv_type_state.setText(stateCommonBean.name);
    }

    private void showStateDialog() {
        // The two options are rebuilt each time the dialog opens, and the current stateCommonBean
        // is passed as the preselected entry.
        List<CommonBean> commonBeanList = new ArrayList<>();
        CommonBean commonBean = new CommonBean();
        commonBean.id = 1L;
        commonBean.name = "未结案";
        CommonBean commonBean1 = new CommonBean();
        commonBean1.id = 2L;
        commonBean1.name = "已结案";
        commonBeanList.add(commonBean);
        commonBeanList.add(commonBean1);
        EntrySelectDialog dialog = new EntrySelectDialog<CommonBean>(this, commonBeanList, getString(R.string.data_is_end), stateCommonBean);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {
            @Override
            public void onSelect(CommonBean data) {
                // The chosen bean replaces the current state, so the next loadData and later
                // bucket clicks use its id.
                stateCommonBean = data;
                tv_type_state.setText(stateCommonBean.name);
                loadData();
            }
        });
        dialog.show();
    }
}
