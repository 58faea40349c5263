/*
 * Runs SearchHistoryDao against the Robolectric application context and checks that it stores a
 * search once, lists searches newest first and clears them all.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tornerel.trafficpolice.bean.SearchInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search-history store: newest first, no repeats, cleared at once. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryDaoTest {

    @Test
    public void keepsSearchesNewestFirstWithoutRepeats() {
        SearchHistoryDao dao = new SearchHistoryDao(RuntimeEnvironment.getApplication());
        assertTrue(dao.addSearch("粤A12345") > 0);
        assertTrue(dao.addSearch("京B67890") > 0);
        // Adding a name already stored returns -1 and adds no second row.
        assertEquals(-1, dao.addSearch("粤A12345"));

        List<SearchInfo> searches = dao.getSearches();
        assertEquals(2, searches.size());
        assertEquals("京B67890", searches.get(0).name);
        assertEquals("粤A12345", searches.get(1).name);

        // clearSearches returns the number of rows it deleted: here 2.
        assertEquals(2, dao.clearSearches());
        assertEquals(0, dao.getSearches().size());
    }
}
