package com.tornerel.trafficpolice.ui.task;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.Screens;
import com.tornerel.trafficpolice.ui.home.task.TaskActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Traffic tasks from the 交通任务 menu, against the stand-in's tasks (data.json "adviceTasks" and those created). */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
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
}
