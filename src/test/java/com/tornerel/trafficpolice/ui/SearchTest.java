/*
 * Drives the home search flow end to end: it seeds the test backend's store with accidents, fast
 * accidents, illegal parks, illegal throughs and a video, then opens the search history screen
 * with type 200. Searching a keyword must list one matching row in each of the five result tabs.
 * Records without the keyword, and an accident whose policeId is 1002, must stay out of the first
 * tab. The history screen is then reopened to check that the keyword was kept and that tapping it
 * starts the results screen with that keyword.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.home.HomeActivity;
import com.tornerel.trafficpolice.ui.home.accident.AccidentListNewTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Searching the officer's own records by keyword, as home starts the search (type 200), with its history. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void ownRecordsAreFoundByTheirKeywordInEachKindAndTheKeywordKept() throws Exception {
        s.signIn(ZHANG);
        long now = System.currentTimeMillis();
        AccidentListNewTest.accident(s, "accidents", "解放路口", "浙A10001", 0, now);
        AccidentListNewTest.accident(s, "accidents", "延安路口", "浙A10002", 0, now);
        // The first tab's later assertion relies on this policeId of 1002 to keep the row out,
        // even though its place contains the keyword.
        AccidentListNewTest.accident(s, "accidents", "解放路东", "苏E6T001", 0, now).addProperty("policeId", 1002);  // 李强's
        AccidentListNewTest.accident(s, "fastAccidents", "解放路中段", "浙A10003", 11, now);
        Collecting collecting = new Collecting(s);
        collecting.stored("illegalParks", 1001, "1", "浙A20001");         // on 解放路
        collecting.stored("illegalThroughs", 1001, null, "浙A30001");
        JsonObject video = new JsonObject();
        video.addProperty("policeId", "1001");
        video.addProperty("address", "解放路与延安路口");
        video.addProperty("videoLength", "8");
        // The video goes straight into the store, with policeId given as the string "1001" rather
        // than the numbers passed to collecting.stored.
        s.backend.store.add("videos", video);

        HomeActivity home = s.start(HomeActivity.class);
        SearchHistoryActivity.launchWithType(home, 200);                   // as home's (hidden) search control does
        SearchHistoryActivity history = s.open(SearchHistoryActivity.class);
        // Searching with an empty field must only toast; assertNoneStarted proves no results
        // screen was launched.
        history.findViewById(R.id.iv_search).performClick();              // no keyword
        s.waitForToast(history.getString(R.string.notEmptySearch));
        s.assertNoneStarted();
        ((EditText) history.findViewById(R.id.et_search)).setText("解放路");
        history.findViewById(R.id.iv_search).performClick();
        SearchResultActivity results = s.open(SearchResultActivity.class);

        TabLayout tabs = results.findViewById(R.id.pager_tabs);
        assertEquals(5, tabs.getTabCount());                               // 事故 快处 违停 闯禁令 视频
        // The expected texts follow the tab order: the accident tabs match the 地点 line, the park
        // and through tabs match the plate, and the video tab matches its address.
        String[] found = {"地点：解放路口", "地点：解放路中段", "浙A20001", "浙A30001", "解放路与延安路口"};
        for (int tab = 0; tab < found.length; tab++) {
            tabs.getTabAt(tab).select();
            String text = found[tab];
            // Each tab's page loads after it is selected, so the shown page is polled rather than
            // checked once, and the tab title names the wait.
            s.waitFor(tabs.getTabAt(tab).getText() + " found", () -> Screens.find(page(results), text) != null);
        }
        // Tab 0 is selected again because page() only reads the page that is currently shown.
        tabs.getTabAt(0).select();
        assertNull(Screens.find(page(results), "地点：延安路口"));            // the other accident is not
        assertNull(Screens.find(page(results), "地点：解放路东"));            // nor another officer's

        SearchHistoryActivity.launchWithType(home, 200);
        SearchHistoryActivity again = s.open(SearchHistoryActivity.class);
        // The earlier keyword is now a row in the history list, and tapping it starts the results
        // directly; next() only checks the started intent's keyword extra.
        Screens.find(again.findViewById(R.id.sl_search), "解放路").performClick();
        assertEquals("解放路", s.next(SearchResultActivity.class).getStringExtra("keyword"));
    }

    /** The shown page of the results pager. */
    private static View page(SearchResultActivity results) {
        ViewPager pager = results.findViewById(R.id.vp_list);
        // The fragment is reached through the adapter's instantiateItem at the current position,
        // because ViewPager offers no getter for the shown fragment.
        Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return shown.getView();
    }
}
