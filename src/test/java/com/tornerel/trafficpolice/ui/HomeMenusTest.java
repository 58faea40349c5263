/*
 * Drives the home menus end to end under Robolectric. Each test signs an officer in through the
 * shared Screens rule, starts a screen, taps menus or tiles, and checks which screen or toast
 * follows and what the backend shows or keeps. Every tap is followed by a check of what it
 * started, and sign-in always comes before starting a screen. The older main screen test walks
 * every bottom tab in order, then reuses that same activity for its tiles, the more-menus screen
 * and the personal record lists.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.LI;
import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.fragment.ContactsFragment;
import com.tornerel.trafficpolice.fragment.main.HomePageFragment2;
import com.tornerel.trafficpolice.fragment.main.MineFragment;
import com.tornerel.trafficpolice.fragment.main.NoticeFragment;
import com.tornerel.trafficpolice.fragment.main.ScheduleFragment;
import com.tornerel.trafficpolice.ui.home.HomeActivity;
import com.tornerel.trafficpolice.ui.home.normalpage.AddNormalActivity;
import com.tornerel.trafficpolice.ui.mian.MenuActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home menu jobs (server menus, common menus, announcement, the older main screen) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenusTest {
    /**
     * JUnit builds a new test object for each method, so each test gets its own rule instance, and
     * every helper call below goes through it.
     */
    @Rule
    public final Screens s = new Screens();

    @Test
    public void aWebMenuOpensItsPageAndSmartParkingOpensForRegisteredOfficersOnly() throws Exception {
        s.signIn(LI);                                   // not registered for smart parking
        HomeActivity home = s.start(HomeActivity.class);
        // Without the registration, the tap yields only the permission toast, and
        // assertNoneStarted confirms that no screen was launched in its place.
        s.tapMenu(home, "智慧停车");
        s.waitForToast(home.getString(R.string.permission));
        s.assertNoneStarted();

        s.signIn(ZHANG);
        // Home is started again after the second sign-in, so its menus are built for the new
        // account rather than reused from the first.
        home = s.start(HomeActivity.class);
        s.tapMenu(home, "智慧停车");
        s.next(com.tornerel.trafficpolice.ui.Parkingforensics.ListActivity.class);
        s.tapMenu(home, "交通简报");                     // template "0": the menu's address in a web page
        // The web screen comes from the next started intent, and its WebView's last loaded address
        // must equal the menu's own address exactly.
        WebView page = s.open(WebActivity.class).findViewById(R.id.mWebview);
        assertEquals("http://portal.example/app/brief.htm", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void commonMenusAreToggledSavedAndServedBack() throws Exception {
        s.signIn(ZHANG);
        AddNormalActivity add = s.start(AddNormalActivity.class);   // nothing starts it: by its intent
        RecyclerView list = add.findViewById(R.id.mRecyclerView);
        TextView ok = add.findViewById(R.id.tv_menu);
        // The confirm label counts the chosen common menus, so waiting for three means the saved
        // choice has loaded before any toggle is tried.
        s.waitFor("the menus", () -> "确定(3)".contentEquals(ok.getText()));
        Screens.row(list, "日常巡逻").findViewById(R.id.iv_check).performClick();   // not 张伟's menu
        s.waitForToast(add.getString(R.string.permission));
        Screens.row(list, "交通任务").findViewById(R.id.iv_check).performClick();
        // One toggle of a held menu takes the count from three to four, which also shows that the
        // refused tap above added nothing.
        assertEquals("确定(4)", ok.getText().toString());
        ok.performClick();
        // The wait ends only once confirming has made the screen finish itself.
        s.waitFor("the menus saved", add::isFinishing);

        // A second, newly started instance must also show four, so the choice comes back from
        // where it was saved, not from the first screen.
        TextView okAgain = s.start(AddNormalActivity.class).findViewById(R.id.tv_menu);
        s.waitFor("the saved menus", () -> "确定(4)".contentEquals(okAgain.getText()));
    }

    @Test
    public void theAnnouncementMenuShowsTheStandInsText() throws Exception {
        s.signIn(ZHANG);
        s.tapMenu(s.start(HomeActivity.class), "警示公告");
        TextView content = s.open(HomeNoticeActivity.class).findViewById(R.id.content_tv);
        // isShown is required as well as the text, so the view must actually be visible and not
        // merely filled.
        s.waitFor("the announcement", () -> content.isShown()
                && "今日有雨，请注意路面湿滑，加强巡逻".contentEquals(content.getText()));
    }

    @Test
    public void theOlderMainScreenOpensItsTabsTilesAndMoreMenus() throws Exception {
        s.signIn(ZHANG);
        MainActivity main = s.start(MainActivity.class);   // nothing starts it: by its intent
        int[] tabs = {R.id.rb_homepage, R.id.rb_accident, R.id.rb_notice, R.id.rb_mine, R.id.rb_work};
        // The two arrays run in parallel: clicking tabs[i] must make shown[i] visible, e.g.
        // rb_homepage shows ContactsFragment. A change to one array needs the same change in the
        // other.
        Class<?>[] shown = {ContactsFragment.class, ScheduleFragment.class, NoticeFragment.class,
                MineFragment.class, HomePageFragment2.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            Screens.pump(300);
            // Copied to a local so the lambda captures this pass's class, because i is not
            // effectively final.
            Class<?> expected = shown[i];
            s.waitFor(expected.getSimpleName(), () -> {
                for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                    // Fragments of earlier tabs may still be listed, so isVisible is what picks
                    // out the current tab's fragment.
                    if (expected.isInstance(fragment) && fragment.isVisible()) {
                        return true;
                    }
                }
                return false;
            });
        }
        View patrol = main.findViewById(R.id.tv_patrol);            // not among 城区交警大队's menus
        s.waitFor("the tiles of the org's menus", () -> patrol.getVisibility() == View.GONE);
        main.findViewById(R.id.tv_keypoint).performClick();
        s.next(KeyVehicleActivity.class);
        main.findViewById(R.id.tv_illegal).performClick();   // a collection tile opens the officer's menu
        assertEquals("违法停车", s.next(IllegallyListActivity.class).getStringExtra("name"));
        View more = main.findViewById(R.id.tv_menu_more);
        // The tap is repeated inside the wait until an activity start is queued.
        // peekNextStartedActivity leaves that start queued, so s.open below can still take it.
        s.waitFor("the menus", () -> {
            more.performClick();
            return shadowOf(s.app).peekNextStartedActivity() != null;
        });
        MenuActivity menus = s.open(MenuActivity.class);
        TabLayout categories = menus.findViewById(R.id.pager_tabs);
        // The more-menus screen must offer exactly three category tabs.
        assertEquals(3, categories.getTabCount());
        s.waitFor("the illegal menus", () -> Screens.find(menus.findViewById(R.id.vp_list), "违停采集") != null);

        Collecting c = new Collecting(s);   // 我的: the officer's own records of a kind, under a title
        // Two records of different kinds are seeded, and each list below must show only the plate
        // of its own kind.
        c.stored("illegalParks", 1001, "1001", "浙C3E579");
        c.stored("illegalThroughs", 1001, null, "浙C8F246");
        main.findViewById(R.id.rb_mine).performClick();
        View mine = main.getSupportFragmentManager().getFragments().stream()
                .filter(MineFragment.class::isInstance).findFirst().get().getView();
        // Each call gives the row to click, the screen it must open, that screen's title and the
        // plate its list must hold.
        c.listControl(mine.findViewById(R.id.tv_direction), IllegallyListActivity.class, "逆行记录", "浙C3E579");
        c.listControl(mine.findViewById(R.id.tv_ban), IllegallyListActivity.class, "闯禁令记录", "浙C8F246");
    }
}
