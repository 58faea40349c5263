package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.LI;
import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.home.HomeActivity;
import com.tornerel.trafficpolice.ui.home.normalpage.AddNormalActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home menu jobs (server menus, common menus, announcement, the older main screen) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenusTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void aWebMenuOpensItsPageAndSmartParkingOpensForRegisteredOfficersOnly() throws Exception {
        s.signIn(LI);                                   // not registered for smart parking
        HomeActivity home = s.start(HomeActivity.class);
        s.tapMenu(home, "智慧停车");
        s.waitForToast(home.getString(R.string.permission));
        s.assertNoneStarted();

        s.signIn(ZHANG);
        home = s.start(HomeActivity.class);
        s.tapMenu(home, "智慧停车");
        s.next(com.tornerel.trafficpolice.ui.Parkingforensics.ListActivity.class);
        s.tapMenu(home, "交通简报");                     // template "0": the menu's address in a web page
        WebView page = s.open(WebActivity.class).findViewById(R.id.mWebview);
        assertEquals("http://portal.example/app/brief.htm", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void commonMenusAreToggledSavedAndServedBack() throws Exception {
        s.signIn(ZHANG);
        AddNormalActivity add = s.start(AddNormalActivity.class);   // nothing starts it: by its intent
        RecyclerView list = add.findViewById(R.id.mRecyclerView);
        TextView ok = add.findViewById(R.id.tv_menu);
        s.waitFor("the menus", () -> "确定(3)".contentEquals(ok.getText()));
        Screens.row(list, "日常巡逻").findViewById(R.id.iv_check).performClick();   // not 张伟's menu
        s.waitForToast(add.getString(R.string.permission));
        Screens.row(list, "交通任务").findViewById(R.id.iv_check).performClick();
        assertEquals("确定(4)", ok.getText().toString());
        ok.performClick();
        s.waitFor("the menus saved", add::isFinishing);

        TextView okAgain = s.start(AddNormalActivity.class).findViewById(R.id.tv_menu);
        s.waitFor("the saved menus", () -> "确定(4)".contentEquals(okAgain.getText()));
    }

    @Test
    public void theAnnouncementMenuShowsTheStandInsText() throws Exception {
        s.signIn(ZHANG);
        s.tapMenu(s.start(HomeActivity.class), "警示公告");
        TextView content = s.open(HomeNoticeActivity.class).findViewById(R.id.content_tv);
        s.waitFor("the announcement", () -> content.isShown()
                && "今日有雨，请注意路面湿滑，加强巡逻".contentEquals(content.getText()));
    }
}
