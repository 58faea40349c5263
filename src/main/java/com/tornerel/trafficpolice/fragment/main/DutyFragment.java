/*
 * Shows a month calendar that marks holiday duty days and, below it, the duty details for the
 * selected day. There are two separate request paths. loadDutyDays fetches the duty days of the
 * displayed month (year, month) and turns them into calendar marks. loadDutyDetail fetches the
 * selected date (selectYear, selectMonth, selectDay) and hands a state code plus data to
 * DutyRecordAdapter. Month changes, date taps, adapter retry and a type-100 notice broadcast
 * trigger these loads. updateSchemes rebuilds every calendar mark from the selected date plus
 * dutySchemes.
 */
package com.tornerel.trafficpolice.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.adapter.DutyRecordAdapter;

import app.api.DutyService;

import app.util.AppUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.DutyDay;
import com.tornerel.trafficpolice.bean.DutyDetail;
import com.tornerel.trafficpolice.bean.NoticeMsg;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.calendar.CalendarUtils;
import com.haibin.calendarview.CalendarView;
import com.haibin.calendarview.Calendar;

import rx.Subscriber;
import rx.Subscription;

import java.util.ArrayList;
import java.util.List;

public class DutyFragment extends BaseFragment implements
        LoadingView.OnRetryListener,
        CalendarView.OnDateSelectedListener,
        CalendarView.OnMonthChangeListener
{

    @FieldOption
    CalendarView calendarView;
    DutyRecordAdapter adapter;
    @FieldOption
    TextView tv_title;
    @FieldOption
    RecyclerView mRecyclerView;

    private DutyService dutyService;
    private DutyDetail dutyDetail;
    /**
     * One subscription per request kind, so a new request of that kind cancels the previous one.
     */
    private Subscription dutySubscription, dutyDetailSubscription;

    /**
     * year/month/day follow the month on screen; the select* fields follow the tapped date and may
     * lie in a different month.
     */
    private int year, month, day, selectYear, selectMonth, selectDay;

    /**
     * Duty-day marks for the displayed month, replaced whenever a duty-day response succeeds.
     */
    private List<Calendar> dutySchemes;


    public static DutyFragment newInstance() {
        return new DutyFragment();
    }

    @Override
    protected void initData(Bundle args) {
        super.initData(args);
        dutyService = HttpFactory.getInstance(app).create(DutyService.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_duty;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);

        dutySchemes = new ArrayList<>();
        // The adapter gets its detail data later, through setDutyState with state 2.
        adapter = new DutyRecordAdapter(mContext, dutyDetail);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);
        adapter.setRetryListener(this);

        setCalendarListeners();
        initSelectedDate();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title comes from the calendar's current year and month; onMonthChange rewrites it
        // when the page changes.
        tv_title.setText(calendarView.getCurYear() + "年" + calendarView.getCurMonth() + "月");
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadDutyDays();
            loadDutyDetail();
        } else {
            // Offline start uses the same state 1 that a failed or null detail response produces.
            mRecyclerView.removeAllViews();
            adapter.setDutyState(1, null);
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"MSG_NOTIFICATION"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent extra) {
        if ("MSG_NOTIFICATION".equals(action)) {
            if (extra != null && extra.hasExtra("noticeMsg")) {
                NoticeMsg msg = (NoticeMsg) extra.getSerializableExtra("noticeMsg");
                if (msg == null) {
                    return;
                }
                // Type 100 notices reload only the duty-day marks of the displayed month; the
                // selected day's detail is not refetched.
                if (msg.type == 100) {
                    Logger.log("onReceive msg duty");
                    loadDutyDays();
                }
            }
        }
    }

    private void setCalendarListeners() {
        calendarView.setOnMonthChangeListener(this);
        calendarView.setOnDateSelectedListener(this);
    }

    private void initSelectedDate() {
        // 初始化选中日期
        int currentYear = calendarView.getCurYear();
        int currentMonth = calendarView.getCurMonth();
        int currentDay = calendarView.getCurDay();

        // Both the displayed month and the selected date start at today.
        year = selectYear = currentYear;
        month = selectMonth = currentMonth;
        day = selectDay = currentDay;

        updateSchemes();
    }

    private void updateSchemes() {
        // Clearing first keeps marks from a previous month or selection from surviving the
        // rebuild.
        calendarView.clearSchemeDate();
        List<Calendar> schemes = new ArrayList<>();
        // The selected-date mark comes first and uses the same colour as upcoming duty days; a
        // duty day on the same date adds a second entry for that date.
        schemes.add(createScheme(selectYear, selectMonth, selectDay, 0xff3396fc, true));
        schemes.addAll(dutySchemes);
        calendarView.setSchemeDate(schemes);
    }

    /**
     * Only the selected-date mark passes selectFlag true, which adds an empty Scheme to it;
     * duty-day marks carry only a colour.
     */
    private Calendar createScheme(int year, int month, int day, int color, boolean selectFlag) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        if (selectFlag) {
            calendar.addScheme(new Calendar.Scheme());
        }
        calendar.setSchemeColor(color);
        return calendar;
    }

    private void loadDutyDays() {
        // The subscriber goes through requestDutyDays, which cancels any earlier month request
        // before subscribing.
        requestDutyDays(year, month, day, new Subscriber<HttpResult<List<DutyDay>>>() {
            private static final String TAG = "DutyFragment";

            @Override
            public void onError(Throwable e) {}

            @Override
            public void onStart() {}

            @Override
            public void onNext(HttpResult<List<DutyDay>> result) {
                handleResult(result);
            }

            @Override
            public void onCompleted() {
                dismissProgressDialog();
            }

            public void handleResult(HttpResult<List<DutyDay>> result) {
                // A null result is ignored silently; a non-zero code or missing data toasts the
                // server message and leaves the existing marks untouched.
                if (result == null) {
                    return;
                }
                if (result.code != 0 || result.data == null) {
                    showToast(result.msg);
                    return;
                }
                List<DutyDay> dutyDays = result.data;
                dutySchemes.clear();
                // Each returned dutyDay is a day-of-month placed in the displayed year and month.
                // If the shown month is the current one and today is the 15th, day 10 is drawn
                // grey and day 20 blue; every duty day in an earlier month is grey.
                for (DutyDay dutyDay : dutyDays) {
                    // duty days before today are drawn grey
                    if (year < calendarView.getCurYear()
                            || (year == calendarView.getCurYear() && (month < calendarView.getCurMonth()
                            || (month == calendarView.getCurMonth() && dutyDay.dutyDay < calendarView.getCurDay())))) {
                        dutySchemes.add(createScheme(year, month, dutyDay.dutyDay, 0xff999999, false));
                    } else {
                        dutySchemes.add(createScheme(year, month, dutyDay.dutyDay, 0xff3396fc, false));
                    }
                }

                updateSchemes();
            }
        });
    }

    private void loadDutyDetail() {
        if (dutyDetailSubscription != null) {
            dutyDetailSubscription.unsubscribe();
        }

        // State 3 is set before each request; the response then replaces it with 2 (data), 0
        // (server rejected) or 1 (null result or transport error).
        adapter.setDutyState(3, null);

        dutyDetailSubscription = dutyService.getDutyDetailByDay(CalendarUtils.formatDate(selectYear, selectMonth, selectDay))
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<DutyDetail>>() {
                    @Override
                    public void onNext(HttpResult<DutyDetail> result) {
                        handleResult(result);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        mRecyclerView.removeAllViews();
                        adapter.setDutyState(1, null);
                    }

                    public void handleResult(HttpResult<DutyDetail> result) {
                        if (result == null) {
                            mRecyclerView.removeAllViews();
                            adapter.setDutyState(1, null);
                            return;
                        }
                        if (result.code != 0 || result.data == null) {
                            mRecyclerView.removeAllViews();
                            adapter.setDutyState(0, null);
                            showToast(result.msg);
                            return;
                        }

                        dutyDetail = result.data;
                        // Existing row views are removed before every state change on this path.
                        mRecyclerView.removeAllViews();
                        adapter.setDutyState(2, dutyDetail);

                    }
                });
    }

    private void requestDutyDays(int year, int month, int day, Subscriber<HttpResult<List<DutyDay>>> subscriber) {
        // Only the year and month go into the request; the whole month's duty days come back
        // together.
        String  date = CalendarUtils.formatMonth(year, month);
        if (dutySubscription != null) {
            dutySubscription.unsubscribe();
        }
        dutySubscription = dutyService.getHolidayDutiesByMonth(date)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unsubscribe() is only called when isUnsubscribed() returns false.
        if (dutySubscription != null && !dutySubscription.isUnsubscribed()) {
            dutySubscription.unsubscribe();
        }
        if (dutyDetailSubscription != null && !dutyDetailSubscription.isUnsubscribed()) {
            dutyDetailSubscription.unsubscribe();
        }
    }

    @Override
    public void onRetry() {
        // The adapter's retry reloads only the selected day's detail.
        loadDutyDetail();
    }

    @Override
    public void onMonthChange(int year, int month) {
        tv_title.setText(year + "年" + month + "月");
        // Paging months leaves the selected date unchanged; only the duty-day marks are reloaded
        // for the new month.
        this.year = year;
        this.month = month;
        loadDutyDays();
    }

    @Override
    public void onDateSelected(Calendar calendar, boolean isClick) {
        // Selections with isClick false are ignored, so only taps move the selection and fetch
        // detail.
        if (isClick) {
            selectYear = calendar.getYear();
            selectMonth = calendar.getMonth();
            selectDay = calendar.getDay();
            updateSchemes();
            loadDutyDetail();
        }
    }

}
