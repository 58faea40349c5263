/*
 * Tests the home screen for one signed-in officer: the all-menus grid's icons, what a menu tap
 * opens or refuses, and settings clearing the cache and logging out. allMenus is the common entry
 * point. It signs in, starts home and keeps it in the home field, then selects the second tab and
 * polls the fragment manager until the grid holds a known menu. assertIcon and later steps read
 * the home field, so each test must call allMenus or sign in and start home itself first.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.FileUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.fragment.home.HomePageAllFragment;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.ui.home.HomeActivity;
import com.tornerel.trafficpolice.ui.home.task.TaskActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen's jobs for a signed-in officer (张伟 of 城区交警大队), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule
    public final Screens s = new Screens();
    /**
     * Set by allMenus or by the test itself; assertIcon reads resources through it, so it must be
     * set before that call.
     */
    private HomeActivity home;

    /** Signs in, opens home and its "全部" tab; answers the tab's grid once the menus have arrived. */
    private View allMenus() throws InterruptedException {
        s.signIn(ZHANG);
        home = s.start(HomeActivity.class);
        ((TabLayout) home.findViewById(R.id.tl_layout)).getTabAt(1).select();
        // A one-slot array lets the lambda hand the found view out, because a lambda cannot assign
        // to a local variable.
        View[] grid = new View[1];
        s.waitFor("the menu grid", () -> {
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                // The fragment's view can exist before the menus arrive, so a known menu label is
                // required to show that the grid is filled, not just created.
                if (fragment instanceof HomePageAllFragment && Screens.find(fragment.getView(), "交通任务") != null) {
                    grid[0] = fragment.getView();
                }
            }
            return grid[0] != null;
        });
        return grid[0];
    }

    @Test
    public void allMenusShowTheOrgsMenusActiveAndTheOthersGrey() throws Exception {
        View grid = allMenus();
        assertIcon(grid, "违法停车", R.mipmap.main_illegally);
        assertIcon(grid, "日常巡逻", R.mipmap.ic_routine_patrol_gray);
    }

    private void assertIcon(View grid, String menu, int icon) {
        // The label's parent is taken to be the cell that holds both the label and its icon.
        View cell = (View) Screens.find(grid, menu).getParent();
        ImageView logo = cell.findViewById(R.id.iv_logo);
        // Drawables loaded from one resource normally share a constant state, so assertSame checks
        // which resource is shown rather than comparing pixels; the menu name serves as the
        // failure message.
        assertSame(menu, home.getResources().getDrawable(icon, null).getConstantState(),
                logo.getDrawable().getConstantState());
    }

    @Test
    public void aTapOnAMenuOpensItsScreenWhenTheUserHasIt() throws Exception {
        View grid = allMenus();
        Screens.tapRow(grid, "交通任务");
        s.next(TaskActivity.class);
        // A held menu starts its screen, while a menu the officer lacks only shows the permission
        // toast and starts nothing.
        Screens.tapRow(grid, "日常巡逻");           // not among 张伟's menus
        s.waitForToast(home.getString(R.string.permission));
        s.assertNoneStarted();

        ((TabLayout) home.findViewById(R.id.tl_layout)).getTabAt(0).select();
        home.findViewById(R.id.tv_illegal).performClick();
        // The -1 default makes a missing subType extra fail the check rather than pass unnoticed.
        assertEquals(1, s.next(IllegallyListActivity.class).getIntExtra("subType", -1));
    }

    @Test
    public void settingsClearTheCacheAndLogOut() throws Exception {
        s.signIn(ZHANG);
        File cached = new File(FileUtils.getAppDir(s.app), "cached.jpg");
        // A 2048-byte file in the app directory gives the cache a non-zero size before settings
        // open.
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        home = s.start(HomeActivity.class);
        home.findViewById(R.id.iv_head).performClick();
        SettingActivity settings = s.open(SettingActivity.class);
        View clear = settings.findViewById(R.id.rl_clear);
        TextView size = settings.findViewById(R.id.tv_cacheSize);
        // Waiting for the row to be enabled keeps the click from landing before the row will
        // accept it.
        s.waitFor("the cache size", clear::isEnabled);
        clear.performClick();
        s.waitFor("the cache cleared", () -> "0B".equals(size.getText().toString()));
        // Both the size label reading 0B and the file being gone are checked, so the label and the
        // disk must agree.
        assertFalse(cached.exists());

        settings.findViewById(R.id.tv_logout).performClick();
        s.next(LoginActivity.class);
        // Logout must finish both screens that sit under login, clear the account and leave the
        // HTTP factory reporting expired.
        assertTrue(home.isFinishing() && settings.isFinishing());
        assertNull(AccountManager.getInstance().getAccount());
        assertTrue(HttpFactory.getInstance(s.app).isExpired());
    }
}
