/*
 * Seeds two fast accidents and one normal accident that shares a plate with one of them. Checks
 * that the fast list opened from the home screen shows only the fast collection and gains a newly
 * entered accident while it is open. Also checks that the list's search by plate returns only fast
 * accidents. The rows view is looked up once and then polled, because the list refreshes in place.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static com.tornerel.trafficpolice.ui.Screens.find;
import static com.tornerel.trafficpolice.ui.home.accident.AccidentListNewTest.accident;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fast-handled accidents' list, a new one listed, and its search, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccidentListTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void fastAccidentsListedAndSearched() throws Exception {
        s.signIn(ZHANG);
        accident(s, "fastAccidents", "庆春路口", "浙A33333", 11, System.currentTimeMillis());
        accident(s, "fastAccidents", "中山北路口", "浙A44444", 9, System.currentTimeMillis());
        // This normal accident shares the plate 浙A44444 with the second fast one, so the search
        // below shows that a matching plate alone does not bring in normal accidents.
        accident(s, "accidents", "解放路口", "浙A44444", 0, System.currentTimeMillis());
        s.start(HomeActivity.class).findViewById(R.id.tv_fast).performClick();
        AccidentListActivity list = s.open(AccidentListActivity.class);
        View rows = list.findViewById(R.id.mRecyclerView);
        s.waitFor("the fast accidents", () -> find(rows, "地点：庆春路口") != null && find(rows, "地点：中山北路口") != null);
        assertNull(find(rows, "地点：解放路口"));
        assertEquals("快处快赔", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());

        list.findViewById(R.id.iv_add).performClick();   // a new fast accident shows in the open list
        AccidentEntryActivity entry = s.open(AccidentEntryActivity.class);
        s.waitFor("the codes", () -> entry.getAccidentCause() != null);
        // Collecting's listControl runs on the entry's menu control, with the list class, its
        // title and a row's text, before the entry is saved.
        new Collecting(s).listControl(entry.findViewById(R.id.iv_menu), AccidentListActivity.class, "快处快赔",
                "地点：庆春路口");
        AccidentEntryTest.save(s, entry, "延安路与庆春路口");
        s.waitFor("the new fast accident listed", () -> find(rows, "地点：延安路与庆春路口") != null);

        list.findViewById(R.id.iv_menu).performClick();
        AccidentListSearchActivity search = s.open(AccidentListSearchActivity.class);
        EditText box = search.findViewById(R.id.et_search);
        box.setText("浙A44444");
        // Sends the keyboard's search action, which starts the search as the search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View found = search.findViewById(R.id.mRecyclerView);
        s.waitFor("the plate's fast accident", () -> find(found, "地点：中山北路口") != null);
        assertNull(find(found, "地点：庆春路口"));
        assertNull(find(found, "地点：解放路口"));
    }
}
