/*
 * Makes a ViewPager loop over a user adapter and advance by itself. The user adapter is wrapped in
 * LoopPagerAdapter, which reports a very large page count and starts in the middle at
 * START_POSITION. toRealPosition maps each virtual position back to a real page for the adapter,
 * getCurrentItem and the forwarded page listener. A Handler posts AutoScrollTask to move one page
 * every AUTO_RUN_DELAY. Auto-run begins only after setAutoRun(true) or the end of a touch. init
 * swaps the pager's private scroller by reflection so that every page scroll lasts
 * SCROLL_DURATION.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class AutoScrollViewPager extends ViewPager {

    public AutoScrollViewPager(Context context) {
        super(context);
        init(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * This is the virtual page count for any non-empty adapter. Starting at START_POSITION leaves
     * room to scroll backwards as well as forwards.
     */
    private static final int MAX_COUNT = 65534 * 100;
    private static final int START_POSITION = 65534 * 10;
    private static final int SCROLL_DURATION = 2000;
    private static final int AUTO_RUN_DELAY = 4000;

    private int touchSlop;
    /**
     * Handler() binds to the looper of the thread that builds the view, so AutoScrollTask runs on
     * that thread.
     */
    private Handler handler = new Handler();
    private OnPageChangeListener userPageListener;
    private AutoScrollTask autoRunTask = new AutoScrollTask();
    private PagerAdapter adapter;
    private LoopPagerAdapter loopAdapter;
    /**
     * Keeps the wrapper in step with the user adapter by calling notifyDataSetChanged on it
     * whenever the user data changes.
     */
    private DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (loopAdapter != null) {
                loopAdapter.notifyDataSetChanged();
            }
        }
    };
    private boolean attached;

    private void init(Context context) {
        // Registered through super because the overridden add method only stores the user
        // listener. This forwarding listener is therefore the single real listener, and it
        // converts positions to real pages.
        super.addOnPageChangeListener(new ForwardingPageListener());
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        try {
            // Replaces the private mScroller with a Scroller that ignores the requested duration
            // and always uses SCROLL_DURATION. If the reflection fails, the default scroller stays
            // and the error is only printed.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(this, new Scroller(getContext()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
                }
            });
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private float downX;
    private float downY;
    private boolean gestureDecided;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On API 14 and later the event passes straight through. The manual parent-interception
        // handling below runs only on older versions.
        if (isSupported()) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                gestureDecided = false;
                // Takes the gesture from the parent on down. The parent gets it back on up or
                // cancel, or once a mostly vertical move passes the touch slop.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (gestureDecided) {
                    break;
                }
                float mdx = ev.getX() - downX;
                mdx = Math.abs(mdx);
                float mdy = ev.getY() - downY;
                mdy = Math.abs(mdy);
                // Horizontal wins only when dx passes the slop and is more than twice dy. With dx
                // 40 and dy 15, 20 > 15 and the pager keeps the gesture. With dx 40 and dy 25, 20
                // < 25, so the parent gets it back if 25 passes the slop.
                if (mdx > touchSlop && mdx * 0.5 > mdy) {
                    gestureDecided = true;
                } else if (mdy > touchSlop) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    gestureDecided = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        return super.dispatchTouchEvent(ev);

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Down or move cancels the pending auto step. Up or cancel schedules the next step a full
        // AUTO_RUN_DELAY later.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setAutoRun(false);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setAutoRun(true);
                break;
            case MotionEvent.ACTION_MOVE:
                setAutoRun(false);
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void setAutoRun(boolean enable) {
        // Removing first leaves at most one pending post of the task, so repeated calls never
        // stack extra steps.
        handler.removeCallbacks(autoRunTask);
        if (enable) {
            handler.postDelayed(autoRunTask, AUTO_RUN_DELAY);
        }
    }


    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        // This replaces the user listener rather than adding one. Only the last listener set
        // through either method receives forwarded events.
        userPageListener = listener;
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        userPageListener = listener;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // A null adapter is ignored and the current one is kept. A new adapter gets a fresh
        // wrapper, and the pager jumps without animation to START_POSITION, which is real page 0.
        if (adapter == null) {
            return;
        }
        if (this.adapter != null) {
            // The observer moves to the new adapter, so changes in the old adapter no longer reach
            // the wrapper.
            this.adapter.unregisterDataSetObserver(adapterObserver);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(adapterObserver);
        loopAdapter = new LoopPagerAdapter();
        super.setAdapter(loopAdapter);
        super.setCurrentItem(START_POSITION, false);
    }

    @Override
    public int getCurrentItem() {
        int position = super.getCurrentItem();
        if (adapter == null) {
            // Returns -1 before any adapter is set. Otherwise it returns the virtual position
            // reduced to a real page.
            return -1;
        }
        return toRealPosition(position);
    }

    @Override
    public void setCurrentItem(int item) {
        // The real index item maps to virtual START_POSITION + item. It is counted from the start
        // position, not from the current virtual page.
        super.setCurrentItem(START_POSITION + item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(START_POSITION + item, smoothScroll);
    }

    @Override
    public PagerAdapter getAdapter() {
        // Returns the user adapter, not the loop wrapper that is actually installed.
        return adapter;
    }

    private boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending auto steps are dropped on detach, and the attached flag also stops
        // AutoScrollTask from moving the page.
        handler.removeCallbacks(autoRunTask);
        attached = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    class LoopPagerAdapter extends PagerAdapter {
        boolean isFragmentAdapter = adapter instanceof FragmentPagerAdapter ||
                adapter instanceof FragmentStatePagerAdapter;

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return adapter.isViewFromObject(view, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            adapter.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            adapter.finishUpdate(container);
        }

        @Override
        public int getItemPosition(Object object) {
            // Any answer other than POSITION_NONE is reported as unchanged, so a real position
            // from the user adapter is never taken as a virtual one.
            return adapter.getItemPosition(object) == POSITION_NONE ? POSITION_NONE : POSITION_UNCHANGED;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Each delegating method passes the real position, so the user adapter only sees
            // indices from 0 to its count minus 1.
            adapter.destroyItem(container, toRealPosition(position), object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return adapter.getPageTitle(toRealPosition(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return adapter.instantiateItem(container, toRealPosition(position));
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            adapter.setPrimaryItem(container, toRealPosition(position), object);
        }

        @Override
        public int getCount() {
            // Any non-empty adapter gives MAX_COUNT virtual pages, and an empty one gives none.
            return adapter.getCount() == 0 ? 0 : MAX_COUNT;
        }
    }


    /**
     * Example with 3 real pages: START_POSITION + 4 gives 4 % 3 = 1. START_POSITION - 1 gives -1,
     * which is corrected to 2. A zero count maps every position to 0.
     */
    private int toRealPosition(int position) {
        int realPosition = 0;
        if (adapter != null && adapter.getCount() > 0) {
            realPosition = (position - START_POSITION) % adapter.getCount();
            if (realPosition < 0) {
                realPosition += adapter.getCount();
            }
        }
        return realPosition;
    }

    class AutoScrollTask implements Runnable {
        @Override
        public void run() {
            // With no adapter the task ends without reposting, so auto-run stops until setAutoRun
            // is called again. While detached it skips the step but keeps reposting.
            if (adapter != null) {
                if (attached) {
                    // Uses super because this class's getCurrentItem and setCurrentItem work in
                    // real indices and add the START_POSITION offset. Here the virtual position
                    // must advance by exactly one.
                    int position = AutoScrollViewPager.super.getCurrentItem();
                    position++;
                    AutoScrollViewPager.super.setCurrentItem(position);
                }
                handler.postDelayed(this, AUTO_RUN_DELAY);
            }
        }
    }


    class ForwardingPageListener implements OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
            if (userPageListener != null) {
                userPageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions are converted to real pages before reaching the user listener. Scroll and
            // select events are dropped while no adapter is set, but state changes are always
            // forwarded.
            if (userPageListener != null && adapter != null) {
                userPageListener.onPageScrolled(toRealPosition(position), positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (userPageListener != null && adapter != null) {
                userPageListener.onPageSelected(toRealPosition(position));
            }
        }
    }
}
