/*
 * Drives the traffic-task screens with one officer and then another. The to-me and from-me tabs
 * list different tasks. A new task needs an executor picked from the address book, and then
 * content, before it submits. Existing tasks show their photos and voice clip and are then
 * handled, passed or forwarded. Signing in as the other officer afterwards checks, through the
 * shared backend, that created and forwarded tasks reach that officer. Helpers find a tab's
 * fragment view, scroll the to-me list until a task is bound and tap it, and open the address book
 * at a letter by touching its side index.
 */
package com.tornerel.trafficpolice.ui.task;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.fragment.main.TaskFromMeFragment;
import com.tornerel.trafficpolice.fragment.main.TaskToMeFragment;
import com.tornerel.trafficpolice.ui.ContactsSearchActivity;
import com.tornerel.trafficpolice.ui.Screens;
import com.tornerel.trafficpolice.ui.home.task.TaskActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
        // A task sent by this officer must not appear on the default to-me tab.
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
        // A tab's view exists only once its fragment is attached, which tab waits for.
        View fromMe = tab(tasks, TaskFromMeFragment.class);
        fromMe.findViewById(R.id.iv_create).performClick();
        TaskCreateActivity create = s.open(TaskCreateActivity.class);
        create.findViewById(R.id.tv_submit).performClick();
        // Submitting with no executor is refused first, with that resource's toast.
        s.waitForToast(create.getString(R.string.task_execute_un_null));

        ContactsActivity contacts = addressBook(create, 'L');
        // After the index touch, the first visible row must hold the expected contact, which shows
        // the list jumped to that letter.
        assertNotNull(Screens.find(((ViewGroup) contacts.findViewById(R.id.mRecyclerView)).getChildAt(0), "李强"));

        contacts.findViewById(R.id.iv_menu).performClick();
        ContactsSearchActivity search = s.open(ContactsSearchActivity.class);
        ((EditText) search.findViewById(R.id.et_search)).setText("wg");              // 王刚's initials
        View found = search.findViewById(R.id.mRecyclerView);
        s.waitFor("王刚 found", () -> Screens.find(found, "王刚") != null);
        Screens.tapRow(found, "王刚");
        // The choice is handed back from the contacts screen to the create form, which then names
        // the executor.
        s.deliver(contacts, create);
        assertEquals("王刚", ((TextView) create.findViewById(R.id.tv_select)).getText().toString());
        create.findViewById(R.id.tv_submit).performClick();
        // With an executor set, the next missing field is the content.
        s.waitForToast(create.getString(R.string.task_content_un_null));
        ((EditText) create.findViewById(R.id.etv_content)).setText("明早七点到东站疏导");
        create.findViewById(R.id.tv_submit).performClick();
        s.waitFor("the task listed from me", () -> Screens.find(fromMe, "明早七点到东站疏导") != null);

        // Signing in again keeps the same backend, so the task created above must reach this
        // officer's to-me tab.
        s.signIn(WANG);
        s.tapMenu("交通任务");
        TaskActivity his = s.open(TaskActivity.class);
        s.waitFor("the task to him", () -> Screens.find(his.getWindow().getDecorView(), "明早七点到东站疏导") != null);
    }

    @Test
    public void aTaskShowsItsPhotosAndVoiceAndIsHandledPassedAndForwarded() throws Exception {
        s.signIn(ZHANG);
        // Each voice source is registered as a 1000 ms clip with no preparation delay.
        // Robolectric's shadow player needs media info for a source before that source can be
        // prepared.
        for (JsonObject task : s.backend.store.all("tasks")) {
            if (task.has("voiceSource")) { // the device's player plays the clip
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(task.get("voiceSource").getAsString()),
                        new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        s.tapMenu("交通任务");
        TaskActivity tasks = s.open(TaskActivity.class);
        TaskDetailActivity detail = open(tasks, "复工物流车辆请求通行协助");
        ViewGroup photos = detail.findViewById(R.id.gl_photos);
        // Images load asynchronously, so the wait covers both the two photo views and the second
        // one's drawable.
        s.waitFor("the photos", () -> photos.getChildCount() == 2 && ((ImageView) photos.getChildAt(1)).getDrawable() != null);
        TextView voice = detail.findViewById(R.id.tv_voice);
        voice.performClick();
        s.waitFor("the voice playing", () -> "正在播放中...".contentEquals(voice.getText()));
        detail.findViewById(R.id.tv_handle).performClick();
        TaskHandleActivity handle = s.open(TaskHandleActivity.class);
        handle.findViewById(R.id.tv_submit).performClick();
        s.waitForToast(handle.getString(R.string.task_content_un_null));
        ((EditText) handle.findViewById(R.id.etv_content)).setText("已安排车辆通行");
        handle.findViewById(R.id.tv_submit).performClick();
        // The handling text must appear in the handle section of the detail, which is still open
        // beneath.
        s.waitFor("the handling shown", () -> Screens.find(detail.findViewById(R.id.cl_handle), "已安排车辆通行") != null);

        TaskDetailActivity permit = open(tasks, "车辆通行证申请");
        permit.findViewById(R.id.tv_handle).performClick();
        // Passing needs no content, unlike handling.
        s.open(TaskHandleActivity.class).findViewById(R.id.tv_pass).performClick();
        s.waitFor("the pass shown", () -> Screens.find(permit.findViewById(R.id.cl_handle), "通过") != null);

        TaskDetailActivity report = open(tasks, "庆春路口有车辆违停堵路");
        report.findViewById(R.id.tv_menu).performClick();
        TaskReplyActivity forward = s.open(TaskReplyActivity.class);
        ContactsActivity contacts = addressBook(forward, 'W');
        Screens.tapRow(contacts.findViewById(R.id.mRecyclerView), "王刚");
        s.deliver(contacts, forward);
        ((EditText) forward.findViewById(R.id.etv_content)).setText("请协助劝离违停车辆");
        forward.findViewById(R.id.tv_submit).performClick();
        // Forwarding closes the detail screen, and that close is taken as the sign that the
        // forward was accepted.
        s.waitFor("the detail closed", report::isFinishing);

        s.signIn(WANG);
        s.tapMenu("交通任务");
        // The forward's text must show in the reply section of the receiving officer's detail.
        TaskDetailActivity his = open(s.open(TaskActivity.class), "庆春路口有车辆违停堵路");
        s.waitFor("the forward shown", () -> Screens.find(his.findViewById(R.id.ll_reply), "请协助劝离违停车辆") != null);
    }

    /** The view of a tab of the tasks screen, once it is there. */
    private View tab(TaskActivity tasks, Class<? extends Fragment> type) throws InterruptedException {
        View[] view = new View[1];
        s.waitFor("the tab " + type.getSimpleName(), () -> {
            // Each poll searches the children of the fragment tagged "task", because the tab
            // fragments are added asynchronously. A view already found is kept, so a later
            // non-matching fragment does not clear it.
            for (Fragment tab : tasks.getSupportFragmentManager().findFragmentByTag("task").getChildFragmentManager().getFragments()) {
                view[0] = type.isInstance(tab) ? tab.getView() : view[0];
            }
            return view[0] != null;
        });
        return view[0];
    }

    /** Opens the task to me that says this, its list scrolled to it. */
    private TaskDetailActivity open(TaskActivity tasks, String content) throws InterruptedException {
        RecyclerView list = tab(tasks, TaskToMeFragment.class).findViewById(R.id.mRecyclerView);
        int[] at = {0};
        s.waitFor("the task " + content, () -> {
            // While the task is not among the bound rows, each poll scrolls one position further
            // and wraps with the modulo. With 5 tasks it visits 0, 1, 2, 3, 4, 0 and so on. An
            // empty adapter skips scrolling, so the modulo never divides by zero.
            if (Screens.find(list, content) == null && list.getAdapter().getItemCount() > 0) {
                list.scrollToPosition(at[0]++ % list.getAdapter().getItemCount());
            }
            return Screens.find(list, content) != null;
        });
        Screens.tapRow(list, content);
        return s.open(TaskDetailActivity.class);
    }

    /** Opens the address book from the screen's select control and touches its index at the letter. */
    private ContactsActivity addressBook(Activity caller, char letter) throws InterruptedException {
        caller.findViewById(R.id.iv_select).performClick();
        ContactsActivity contacts = s.open(ContactsActivity.class);
        RecyclerView list = contacts.findViewById(R.id.mRecyclerView);
        s.waitFor("the address book", () -> list.getChildCount() > 0);
        View index = contacts.findViewById(R.id.cv_mail);
        // The index is split into 27 equal bands, A to Z and then #, and the touch goes to the
        // middle of the letter's band. For 'L', at position 11, on a 540-pixel index: y = 540 ×
        // 11.5 / 27 = 230.
        float y = index.getHeight() * ("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(letter) + 0.5f) / 27;
        long now = SystemClock.uptimeMillis();
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, index.getWidth() / 2f, y, 0));
        // While the index is pressed it shows the touched letter in tv_index, which confirms that
        // the touch hit the intended band.
        assertEquals(String.valueOf(letter), ((TextView) contacts.findViewById(R.id.tv_index)).getText().toString());
        // The up event releases the index before the list is used.
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        Screens.pump(100);
        return contacts;
    }
}
