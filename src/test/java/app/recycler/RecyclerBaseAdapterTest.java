/*
 * Runs SigninAdapter, AccidentListAdapter and VideoListAdapter inside a real RecyclerView under
 * Robolectric and checks their header, footer and paging rows. The h2000dp qualifier makes the
 * screen tall enough that every row is laid out, so the child count equals the adapter's row
 * count. Each test changes data through the adapter, runs the main looper with idle() so the
 * layout pass happens, and then inspects the child views by index.
 */
package app.recycler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;

import app.adapter.AccidentListAdapter;
import app.adapter.SigninAdapter;
import app.adapter.VideoListAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.AccidentList;
import com.tornerel.trafficpolice.bean.SigninBean;
import com.tornerel.trafficpolice.bean.VideoBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The header, footer and paging rows of the list adapters, laid out in a RecyclerView as the list screens do. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RecyclerBaseAdapterTest {
    /**
     * A set-up Activity gives the list a window and a real context for inflating rows.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private RecyclerView show(RecyclerView.LayoutManager manager, RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(manager);
        list.setAdapter(adapter);
        // The list must be attached as content view before it is measured and laid out.
        activity.setContentView(list);
        idle();
        return list;
    }

    private static void idle() {
        // Runs queued main-looper tasks, so the layout requested by a notify call has happened
        // before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void headerStaysAboveTheRowsAndClicksGiveDataIndexes() {
        SigninAdapter adapter = new SigninAdapter(activity);
        final List<Integer> clicked = new ArrayList<>();
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                clicked.add(position);
            }
        });
        RecyclerView list = show(new LinearLayoutManager(activity), adapter);
        // With no data the only row is the header, so this adapter always shows it.
        assertEquals(1, list.getChildCount());
        assertEquals(RecyclerBaseAdapter.TYPE_HEADER, adapter.getItemViewType(0));

        adapter.addAll2(new ArrayList<>(Arrays.asList(new SigninBean(1, "一号路", 0), new SigninBean(2, "二号路", 0))));
        idle();
        // The two rows go after the header: children 1 and 2, with the header still at 0.
        assertEquals(3, list.getChildCount());
        assertEquals(RecyclerBaseAdapter.TYPE_HEADER, adapter.getItemViewType(0));
        assertTrue(text(list.getChildAt(1), R.id.tv_address).contains("一号路"));
        assertTrue(text(list.getChildAt(2), R.id.tv_address).contains("二号路"));
        // Child 2 is the second data row, and the listener gets 1. Clicks report the index in the
        // data list, not counting the header.
        list.getChildAt(2).performClick();
        assertEquals(Arrays.asList(1), clicked);
    }

    /**
     * Builds bare AccidentList rows carrying only an address and a time string, which is enough
     * for the rows to bind.
     */
    private static List<AccidentList> accidents(String... addresses) {
        List<AccidentList> list = new ArrayList<>();
        for (String address : addresses) {
            AccidentList accident = new AccidentList();
            accident.address = address;
            accident.happenTime = "1700000000000";
            list.add(accident);
        }
        return list;
    }

    /** As RefreshRecyclerViewActivity pages: first page, footer state, next page appended, end of list. */
    @Test
    public void footerFollowsThePagesAndTheirState() {
        AccidentListAdapter adapter = new AccidentListAdapter(activity, false);
        RecyclerView list = show(new LinearLayoutManager(activity), adapter);
        // This adapter shows neither header nor footer while it has no data.
        assertEquals(0, list.getChildCount());

        adapter.setData(accidents("一号路", "二号路"));
        // Footer state 0 shows "more" and hides "end"; state 1 is checked further down.
        adapter.setFooterState(0);
        adapter.notifyFooterChanged();
        idle();
        assertEquals(3, list.getChildCount());
        View footer = list.getChildAt(2);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.tv_more).getVisibility());
        assertEquals(View.GONE, footer.findViewById(R.id.tv_end).getVisibility());

        // addAll2 appends a page: the new row lands after the first two, and the footer moves to
        // child 3.
        adapter.addAll2(accidents("三号路"));
        adapter.notifyFooterChanged();
        idle();
        assertEquals(4, list.getChildCount());
        assertTrue(text(list.getChildAt(2), R.id.tv_address).contains("三号路"));
        footer = list.getChildAt(3);
        // The view type proves child 3 is the footer, not a data row.
        assertEquals(RecyclerBaseAdapter.TYPE_FOOTER, list.getChildViewHolder(footer).getItemViewType());
        assertEquals(View.VISIBLE, footer.findViewById(R.id.tv_more).getVisibility());

        // An empty next page ends the list: only the footer changes.
        adapter.setFooterState(1);
        adapter.notifyFooterChanged();
        idle();
        footer = list.getChildAt(3);
        assertEquals(View.GONE, footer.findViewById(R.id.tv_more).getVisibility());
        assertEquals(View.VISIBLE, footer.findViewById(R.id.tv_end).getVisibility());

        // Clearing the data also removes the footer, as the empty start showed.
        adapter.clear();
        idle();
        assertEquals(0, list.getChildCount());
    }

    /** VideoListActivity lays its videos out two a row; the footer takes the whole row. */
    @Test
    public void footerSpansTheWholeRowOfAGrid() {
        VideoListAdapter adapter = new VideoListAdapter(activity);
        // Two spans, as the video list uses.
        RecyclerView list = show(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL), adapter);
        List<VideoBean> videos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            VideoBean video = new VideoBean();
            video.collectTime = "1700000000000";
            videos.add(video);
        }
        adapter.setData(videos);
        idle();
        // Three videos fill children 0 to 2, so the footer is child 3.
        View footer = list.getChildAt(3);
        assertEquals(RecyclerBaseAdapter.TYPE_FOOTER, list.getChildViewHolder(footer).getItemViewType());
        // The footer spans both columns, while a data row spans one.
        assertTrue(((StaggeredGridLayoutManager.LayoutParams) footer.getLayoutParams()).isFullSpan());
        assertTrue(!((StaggeredGridLayoutManager.LayoutParams) list.getChildAt(2).getLayoutParams()).isFullSpan());
    }
}
