/*
 * Shows a month calendar of duty days from DutyService, starting with today's month, and lets the
 * user page to earlier or later months. Every load goes through requestDuty, which keeps one live
 * subscription, cancels the one before it, and delivers results on the main thread. There are four
 * triggers: the first load with its retry, the prev/next arrows, a broadcast notice of type 100,
 * and onTabSelected. All of them share the selected-date fields year/month/day, the shown-month
 * fields currentYear/currentMonth, and the isLoading and isFirstLoading flags. Paging and tab
 * refresh stay disabled until the first load succeeds.
 */
package com.tornerel.trafficpolice.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.adapter.DutyCalendarAdapter;
import app.api.DutyService;
import app.util.AppUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.DutyDay;
import com.tornerel.trafficpolice.bean.NoticeMsg;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.DutyDetailActivity;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.calendar.CalendarDay;
import com.tornerel.trafficpolice.widget.calendar.CalendarUtils;
import com.tornerel.trafficpolice.widget.calendar.CalendarView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MineDutyFragment extends BaseFragment {

    @FieldOption
    private TextView tv_current;
    @FieldOption
    private TextView tv_leader;
    @FieldOption
    private TextView tv_duty;
    @FieldOption
    private CalendarView cv_dutys;

    /**
     * Holds the handle of the latest duty request. requestDuty replaces it, and onDestroyView
     * calls unsubscribe() on it.
     */
    private Subscription dutySubscription;
    /**
     * Built once in initData; requestDuty uses it for every month query.
     */
    private DutyService dutyService;

    @FieldOption
    private View sv_root;
    @FieldOption(required = true)
    private View iv_pre;
    @FieldOption(required = true)
    private View iv_next;
    @FieldOption
    private LoadingView mLoadingView;

    /**
     * 加载动画的标志位
     */
    private boolean isLoading;

    /**
     * 当前选中的年份
     */
    private int year;
    /**
     * 当前选中的月份
     */
    private int month;
    /**
     * 当前选中的日期
     */
    private int day;

    /**
     * 当前显示的年份
     */
    private int currentYear;
    /**
     * 当前显示的月份
     */
    private int currentMonth;
    /**
     * Created in onViewCreated before any request starts, because each success path calls
     * setSelectedDate on it before handing month data to cv_dutys.
     */
    private DutyCalendarAdapter adapter;

    /**
     * Cleared only by a successful onNext in loadTodayDuty. Until then, arrow taps and
     * onTabSelected return at once, so a failed first load leaves only the retry path.
     */
    private boolean isFirstLoading = true;

    public static MineDutyFragment newInstance() {

        return new MineDutyFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine_duty;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        dutyService = HttpFactory.getInstance(app).create(DutyService.class);
    }

    @Override
    protected void initView(View view) {

        // Opens the detail screen for the tapped day, with the date built by
        // CalendarUtils.formatDate from the cell's year, month and day.
        cv_dutys.setOnItemClickListener(new CalendarView.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position, CalendarDay calendarDay) {
                DutyDetailActivity.launch(mContext, CalendarUtils.formatDate(calendarDay.year, calendarDay.month,
                        calendarDay.day));
            }
        });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        adapter = new DutyCalendarAdapter();
        cv_dutys.setAdapter(adapter);
        // While offline, retry does nothing and the error view stays. Otherwise it shows the
        // loading state and reruns the full first load.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (!AppUtils.isNetworkAvailable(mContext)) {
                    return;
                }
                mLoadingView.showLoading();
                loadTodayDuty();
            }
        });
        // Without a network no request is made and the error view is shown, so the user has to go
        // through retry.
        if (!AppUtils.isNetworkAvailable(mContext)) {
            mLoadingView.showError();
        } else {
            loadTodayDuty();
        }
    }

    @Override
    public void onClick(View view) {
        // This local month shadows the field month, so paging never changes the selected date.
        int month;
        switch (view.getId()) {
            case R.id.iv_pre:
                // Taps are dropped while any request is running or before the first load has
                // succeeded.
                if (isLoading || isFirstLoading) {
                    return;
                }
                if (!checkNetwork()) {
                    return;
                }
                // Wraps across the year. With currentMonth 1 in year Y it loads month 12 of Y-1;
                // with currentMonth 5 it loads month 4 of Y. currentMonth changes only in onNext,
                // so after a failed load the next tap works from the same month.
                boolean preYear = currentMonth <= 1;
                month = 12;
                if (!preYear) {
                    month = currentMonth - 1;
                }
                loadMonthDuty(preYear ? currentYear - 1 : currentYear, month);
                break;
            case R.id.iv_next:
                if (isLoading || isFirstLoading) {
                    return;
                }
                if (!checkNetwork()) {
                    return;
                }
                // With currentMonth 12 in year Y it loads month 1 of Y+1; otherwise it loads the
                // next month of the same year.
                boolean nextYear = currentMonth >= 12;
                month = 1;
                if (!nextYear) {
                    month = currentMonth + 1;
                }
                loadMonthDuty(nextYear ? currentYear + 1 : currentYear, month);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // The pending request's callbacks write to this fragment's views, so unsubscribe() is
        // called on its handle here, ahead of super.
        if (dutySubscription != null) {
            dutySubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    @Override
    protected String[] getBroadcastActions() {

        return new String[]{"MSG_NOTIFICATION"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // Only a NoticeMsg of type 100 in the "noticeMsg" extra triggers a reload. A missing
        // extra, a null message or any other type is ignored.
        if ("MSG_NOTIFICATION".equals(action)){
            if (intent !=null && intent.hasExtra("noticeMsg")){
                NoticeMsg msg = (NoticeMsg) intent.getSerializableExtra("noticeMsg");
                if (msg != null) {
                    if (msg.type == 100){
                        Logger.log("onReceive msg duty");
                        refreshOnNotice();
                    }
                }
            }
        }
    }

    /**
     * Quietly reloads today's month: errors and bad responses leave the screen as it was, with no
     * toast. If a request is already running, the notice is dropped and that request is not
     * replaced.
     */
    private void refreshOnNotice() {
        if (isLoading) {
            return;
        }
        Calendar c = Calendar.getInstance();
        final int dutyYear = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to get the 1–12 value that formatMonth, the
        // labels and getMonthData use.
        final int dutyMonth = c.get(Calendar.MONTH) + 1;
        final int dutyDay = c.get(Calendar.DAY_OF_MONTH);
        requestDuty(dutyYear, dutyMonth, dutyDay, new Subscriber<HttpResult<List<DutyDay>>>() {
            @Override
            public void onError(Throwable throwable) {
                isLoading = false;
            }

            @Override
            public void onNext(HttpResult<List<DutyDay>> listHttpResult) {
                if (listHttpResult == null) {
                    return;
                }
                if (listHttpResult.code != 0) {
                    return;
                }
                if (listHttpResult.data == null) {
                    return;
                }
                // The selected and shown dates change only after a usable response, so a failed
                // refresh keeps the earlier state.
                year = dutyYear;
                month = dutyMonth;
                day = dutyDay;
                //  设置显示值
                currentYear = year;
                currentMonth = month;

                tv_duty.setText(getString(R.string.currentMonthDuty2));
                tv_current.setText(getString(R.string.dutyMonth, month));
                adapter.setSelectedDate(year, month, day);
                cv_dutys.setData(CalendarUtils.getMonthData(dutyYear, month, toDutyDayNumbers(listHttpResult.data)), true);

            }

            @Override
            public void onStart() {
                isLoading = true;
            }

            @Override
            public void onCompleted() {
                isLoading = false;
            }
        });
    }

    /**
     * <p>载入当天的值班情况</p>
     */
    private void loadTodayDuty() {
        // Unlike the other paths, this one sets the selected and shown fields before the request,
        // so they hold today's date even if the load fails.
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        currentYear = year;
        currentMonth = month;
        requestDuty(year, month, day, new Subscriber<HttpResult<List<DutyDay>>>() {
            @Override
            public void onNext(HttpResult<List<DutyDay>> listHttpResult) {
                // Every failure shows the error view so the retry listener can be used. A nonzero
                // code or null data also shows the server's msg as a toast.
                if (listHttpResult == null) {
                    mLoadingView.showError();
                    return;
                }
                if (listHttpResult.code != 0) {
                    mLoadingView.showError();
                    showToast(listHttpResult.msg);
                    return;
                }
                if (listHttpResult.data == null) {
                    mLoadingView.showError();
                    showToast(listHttpResult.msg);
                    return;
                }
                // Success hides the loading view and shows the content and both arrows. Clearing
                // isFirstLoading afterwards enables paging and onTabSelected.
                mLoadingView.setVisibility(View.GONE);
                sv_root.setVisibility(View.VISIBLE);
                iv_pre.setVisibility(View.VISIBLE);
                iv_next.setVisibility(View.VISIBLE);
                tv_duty.setText(getString(R.string.currentMonthDuty2));
                tv_current.setText(getString(R.string.dutyMonth, month));
                adapter.setSelectedDate(year, month, day);
                cv_dutys.setData(CalendarUtils.getMonthData(year, month, toDutyDayNumbers(listHttpResult.data)), true);
                isFirstLoading = false;
            }

            @Override
            public void onStart() {
                isLoading = true;
            }

            @Override
            public void onCompleted() {
                isLoading = false;
            }

            @Override
            public void onError(Throwable throwable) {
                isLoading = false;
                mLoadingView.showError();
            }
        });
    }

    /**
     * Only one request is tracked. unsubscribe() is called on the previous handle before the new
     * one replaces it. The query covers the whole month given by year and month.
     */
    private void requestDuty(int year, int month, int day, Subscriber<HttpResult<List<DutyDay>>> subscriber) {
        String yearMonth = CalendarUtils.formatMonth(year, month);
        if (dutySubscription != null) {
            dutySubscription.unsubscribe();
        }
        // The request runs on the io scheduler and its callbacks run on the main thread, where the
        // views can be touched. Subscriber.onStart runs inside subscribe on the calling thread, so
        // isLoading is already true when this method returns.
        dutySubscription = dutyService.getHolidayDutiesByMonth(yearMonth).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    /**
     * Joins leaderArr with commas and cuts the trailing comma, so ["A","B"] gives "A,B". A null
     * day or an empty or null list gives "".
     */
    private String getLeaderNames(DutyDay dutyDay) {
        if (dutyDay == null) {
            return "";
        }
        if (dutyDay.leaderArr== null || dutyDay.leaderArr.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String s : dutyDay.leaderArr) {
            sb.append(s).append(",");
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Called through MineFragment.refresh. It reloads only when today differs from the selected
     * date, so a page viewed on the same day stays on whatever month the user paged to.
     */
    public void onTabSelected() {
        if (isLoading || isFirstLoading) {
            return;
        }
        final Calendar c = Calendar.getInstance();
        final int dutyYear = c.get(Calendar.YEAR);
        final int dutyMonth = c.get(Calendar.MONTH) + 1;
        final int dutyDay = c.get(Calendar.DAY_OF_MONTH);
        Logger.log("onTabSelected ..." + dutyYear + " " + dutyMonth + " " + dutyDay +
                "  --  " + year + " " + month + " " + day);
        // Example: with the selected day 31 and today the 1st of the next month, the month differs
        // and today's month is loaded and selected.
        if (dutyYear != year || dutyMonth != month || dutyDay != day) {
            Logger.log("onTabSelected refresh");
            requestDuty(dutyYear, dutyMonth, dutyDay, new Subscriber<HttpResult<List<DutyDay>>>() {
                @Override
                public void onNext(HttpResult<List<DutyDay>> listHttpResult) {
                    if (listHttpResult == null) {
                        return;
                    }
                    if (listHttpResult.code != 0) {
                        return;
                    }
                    if (listHttpResult.data == null) {
                        return;
                    }
                    year = dutyYear;
                    month = dutyMonth;
                    day = dutyDay;
                    currentYear = year;
                    currentMonth = month;

                    tv_duty.setText(getString(R.string.currentMonthDuty2));
                    tv_current.setText(getString(R.string.dutyMonth, dutyMonth));
                    adapter.setSelectedDate(year, month, day);
                    cv_dutys.setData(CalendarUtils.getMonthData(dutyYear, dutyMonth, toDutyDayNumbers(listHttpResult.data)), true);

                }

                @Override
                public void onStart() {
                    isLoading = true;
                }

                @Override
                public void onCompleted() {
                    isLoading = false;
                }

                @Override
                public void onError(Throwable throwable) {
                    isLoading = false;
                }
            });
        }

    }

    /**
     * <p>加载上/下月的日历</p>
     */
    private void loadMonthDuty(final int dutyYear, final int dutyMonth) {
        // Passes the current selected day, so the selected date stays fixed while the shown month
        // moves. A progress dialog covers the request from onStart until onCompleted or onError.
        requestDuty(dutyYear, dutyMonth, day, new Subscriber<HttpResult<List<DutyDay>>>() {
            @Override
            public void onNext(HttpResult<List<DutyDay>> listHttpResult) {
                if (listHttpResult == null) {
                    return;
                }
                if (listHttpResult.code != 0) {
                    showToast(listHttpResult.msg);
                    return;
                }
                if (listHttpResult.data == null) {
                    showToast(listHttpResult.msg);
                    return;
                }
                currentYear = dutyYear;
                currentMonth = dutyMonth;
                // Back on the selected month, the label is currentMonthDuty2. For any other month
                // it is currentMonthDuty formatted with that month's number.
                if (currentYear == year && currentMonth == month) {
                    tv_duty.setText(getString(R.string.currentMonthDuty2));
                } else {
                    tv_duty.setText(getString(R.string.currentMonthDuty, dutyMonth));
                }
                tv_current.setText(getString(R.string.dutyMonth, dutyMonth));
                adapter.setSelectedDate(year, month, day);
                cv_dutys.setData(CalendarUtils.getMonthData(dutyYear, dutyMonth, toDutyDayNumbers(listHttpResult.data)), true);
            }

            @Override
            public void onStart() {
                isLoading = true;
                showProgressDialog();
            }

            @Override
            public void onCompleted() {
                isLoading = false;
                dismissProgressDialog();
            }

            @Override
            public void onError(Throwable throwable) {
                isLoading = false;
                dismissProgressDialog();
            }
        });
    }

    /**
     * Maps each DutyDay to its dutyDay number, keeping order and duplicates, for
     * CalendarUtils.getMonthData. An empty list gives a new empty list. Callers check for null
     * data first, because a null list would throw here.
     */
    public List<Integer> toDutyDayNumbers(List<DutyDay> list) {
        List<Integer> result = new ArrayList<>();
        if (list.isEmpty()) {
            return result;
        }
        for (DutyDay dutyDay : list) {
            result.add(dutyDay.dutyDay);
        }
        return result;
    }
}
