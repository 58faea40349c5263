package com.tornerel.trafficpolice.ui.task;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.fragment.main.TaskFromMeFragment;
import com.tornerel.trafficpolice.ui.ContactsSearchActivity;
import com.tornerel.trafficpolice.ui.Screens;
import com.tornerel.trafficpolice.ui.home.task.TaskActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Traffic tasks from the 交通任务 menu, against the stand-in's tasks (data.json "adviceTasks" and those created). */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    /** 王刚 (data.json), an officer of 城区交警大队 who takes tasks. */
    private static final String WANG = "13700000003";
    @Rule
    public final Screens s = new Screens();

    @Test
    public void theTabsListTheTasksToAndFromThisOfficer() throws Exception {
        s.signIn(ZHANG);
        s.tapMenu("交通任务");
        TaskActivity tasks = s.open(TaskActivity.class);
        View root = tasks.getWindow().getDecorView();
        s.waitFor("the tasks to me", () -> Screens.find(root, "车辆通行证申请") != null);
        assertNull(Screens.find(root, "今晚到延安路卡点协助检查"));
        tasks.findViewById(R.id.rb_from_me).performClick();
        s.waitFor("the tasks from me", () -> Screens.find(root, "今晚到延安路卡点协助检查") != null);
    }

    @Test
    public void aTaskGoesToTheOfficerPickedFromTheAddressBook() throws Exception {
        s.signIn(ZHANG);
        s.tapMenu("交通任务");
        TaskActivity tasks = s.open(TaskActivity.class);
        tasks.findViewById(R.id.rb_from_me).performClick();
        View[] fromMe = new View[1];
        s.waitFor("the tasks from me", () -> {
            for (Fragment tab : tasks.getSupportFragmentManager().findFragmentByTag("task").getChildFragmentManager().getFragments()) {
                fromMe[0] = tab instanceof TaskFromMeFragment ? tab.getView() : fromMe[0];
            }
            return fromMe[0] != null;
        });
        fromMe[0].findViewById(R.id.iv_create).performClick();
        TaskCreateActivity create = s.open(TaskCreateActivity.class);
        create.findViewById(R.id.tv_submit).performClick();
        s.waitForToast(create.getString(R.string.task_execute_un_null));

        create.findViewById(R.id.iv_select).performClick();
        ContactsActivity contacts = s.open(ContactsActivity.class);
        RecyclerView list = contacts.findViewById(R.id.mRecyclerView);
        s.waitFor("the address book", () -> list.getChildCount() > 0);
        View index = contacts.findViewById(R.id.cv_mail);
        touch(index, MotionEvent.ACTION_DOWN, index.getHeight() * (11 + 0.5f) / 27);   // L
        assertEquals("L", ((TextView) contacts.findViewById(R.id.tv_index)).getText().toString());
        touch(index, MotionEvent.ACTION_UP, 0);
        Screens.pump(100);
        assertNotNull(Screens.find(list.getChildAt(0), "李强"));

        contacts.findViewById(R.id.iv_menu).performClick();
        ContactsSearchActivity search = s.open(ContactsSearchActivity.class);
        ((EditText) search.findViewById(R.id.et_search)).setText("wg");              // 王刚's initials
        View found = search.findViewById(R.id.mRecyclerView);
        s.waitFor("王刚 found", () -> Screens.find(found, "王刚") != null);
        Screens.tapRow(found, "王刚");
        s.deliver(contacts, create);
        assertEquals("王刚", ((TextView) create.findViewById(R.id.tv_select)).getText().toString());
        create.findViewById(R.id.tv_submit).performClick();
        s.waitForToast(create.getString(R.string.task_content_un_null));
        ((EditText) create.findViewById(R.id.etv_content)).setText("明早七点到东站疏导");
        create.findViewById(R.id.tv_submit).performClick();
        s.waitFor("the task listed from me", () -> Screens.find(fromMe[0], "明早七点到东站疏导") != null);

        s.signIn(WANG);
        s.tapMenu("交通任务");
        TaskActivity his = s.open(TaskActivity.class);
        s.waitFor("the task to him", () -> Screens.find(his.getWindow().getDecorView(), "明早七点到东站疏导") != null);
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0));
    }
}
