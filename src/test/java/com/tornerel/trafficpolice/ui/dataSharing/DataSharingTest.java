/*
 * Drives the data-sharing screens through the Screens rule and checks each action twice: in the
 * list view and in the backend store's "dataShares" records. The folder test creates, renames and
 * deletes a folder. The file test opens the seeded folder, previews its document, then uploads a
 * picked photo, previews it, renames it and deletes it, and finally runs a search. Both tests use
 * the edit helper to enter edit mode, select a row and fire a bottom-bar action, and the folder
 * helper to look up a stored record by name.
 */
package com.tornerel.trafficpolice.ui.dataSharing;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.PhotoPickerActivity;
import com.tornerel.trafficpolice.ui.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Data sharing: folders created, renamed and deleted; files uploaded, previewed, renamed, deleted, searched. */
@RunWith(RobolectricTestRunner.class)
public class DataSharingTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void foldersAreCreatedRenamedAndDeleted() throws Exception {
        s.signIn(ZHANG);
        FloderDataActivity folders = s.menu("数据共享", FloderDataActivity.class);
        View list = folders.findViewById(R.id.mRecyclerView);
        // Waiting for the seeded "公共资料" folder means the list has loaded before the menu is used,
        // so later finds see real rows.
        s.waitFor("the shared folder", () -> Screens.find(list, "公共资料") != null);
        folders.findViewById(R.id.tv_menu).performClick();
        folders.findViewById(R.id.tv_create).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming with an empty title must be refused with the "请输入内容" toast; the same dialog
        // is then reused with a real title.
        dialog.findViewById(R.id.tv_confirm).performClick();
        s.waitForToast("请输入内容");
        ((EditText) dialog.findViewById(R.id.et_title)).setText("勤务资料");
        dialog.findViewById(R.id.tv_confirm).performClick();
        s.waitFor("the folder listed", () -> Screens.find(list, "勤务资料") != null);

        edit(folders, list, "勤务资料", R.id.tv_rename);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_title)).setText("勤务文件");
        dialog.findViewById(R.id.tv_confirm).performClick();
        s.waitFor("the folder renamed", () -> Screens.find(list, "勤务文件") != null);
        // Checks the store as well as the list, so a rename that only changes the displayed row
        // fails here.
        assertEquals("勤务文件", folder("勤务文件").get("name").getAsString());

        edit(folders, list, "勤务文件", R.id.tv_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        s.waitFor("the folder gone", () -> Screens.find(list, "勤务文件") == null);
        // folder returns null when no record has that name, so this proves the delete reached the
        // store and not just the list.
        assertNull(folder("勤务文件"));
    }

    @Test
    public void filesAreUploadedPreviewedRenamedDeletedAndSearched() throws Exception {
        s.signIn(ZHANG);
        FloderDataActivity folders = s.menu("数据共享", FloderDataActivity.class);
        View folderList = folders.findViewById(R.id.mRecyclerView);
        s.waitFor("the shared folder", () -> Screens.find(folderList, "公共资料") != null);
        Screens.tapRow(folderList, "公共资料");
        FileDataActivity files = s.open(FileDataActivity.class);
        View list = files.findViewById(R.id.mRecyclerView);
        s.waitFor("the folder's document", () -> Screens.find(list, "道路交通安全法.docx") != null);
        Screens.tapRow(list, "道路交通安全法.docx");
        FilePreviewActivity office = s.open(FilePreviewActivity.class);
        // The preview loads a web viewer address whose src parameter is the record's url,
        // Uri-encoded; comparing the WebView's last loaded URL also checks that encoding.
        assertEquals("https://view.officeapps.live.com/op/view.aspx?src="
                + Uri.encode(folder("道路交通安全法.docx").get("url").getAsString()), shadowOf((WebView) office.findViewById(R.id.mWebview)).getLastLoadedUrl());

        files.findViewById(R.id.tv_menu).performClick();
        // The gallery holds one photo named "scene" before the create action, so the picker opened
        // next shows it at index 0.
        s.gallery(s.photo("scene", null));
        files.findViewById(R.id.tv_create).performClick();
        PhotoPickerActivity picker = s.open(PhotoPickerActivity.class);
        s.pick(picker, 0);
        s.deliver(picker, files);
        s.waitFor("the photo listed", () -> Screens.find(list, "scene.jpg") != null);
        // The uploaded photo must be stored with parentId 1, tying it to a folder record rather
        // than leaving it at the top level.
        assertEquals(1, folder("scene.jpg").get("parentId").getAsLong());
        Screens.tapRow(list, "scene.jpg");
        // An image row opens the image preview instead of the web preview, and that screen's "url"
        // extra must equal the stored url.
        assertEquals(folder("scene.jpg").get("url").getAsString(),
                s.open(ImagePreviewActivity.class).getIntent().getStringExtra("url"));

        edit(files, list, "scene.jpg", R.id.tv_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_title)).setText("现场.jpg");
        dialog.findViewById(R.id.tv_confirm).performClick();
        s.waitFor("the file renamed", () -> Screens.find(list, "现场.jpg") != null);
        edit(files, list, "现场.jpg", R.id.tv_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        s.waitFor("the file gone", () -> Screens.find(list, "现场.jpg") == null);
        assertNull(folder("现场.jpg"));

        // Search starts from the folder screen, which is still alive beneath the file screen.
        folders.findViewById(R.id.btn_search).performClick();
        SearchActivity search = s.open(SearchActivity.class);
        EditText keyword = search.findViewById(R.id.et_search);
        keyword.setText("交通");
        // The query runs on the keyboard's search action, so that action is fired instead of a
        // button click.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View found = search.findViewById(R.id.mRecyclerView);
        s.waitFor("the document found", () -> Screens.find(found, "道路交通安全法.docx") != null);
    }

    /** In edit mode, checks the row that shows name and taps the bottom bar's action. */
    private void edit(Activity screen, View list, String name, int action) throws InterruptedException {
        // The menu tap comes first so the row tap that follows selects the row for the action
        // instead of opening it.
        screen.findViewById(R.id.tv_menu).performClick();
        Screens.tapRow(list, name);
        // A short pump lets the selection settle before the bottom-bar action reads it.
        Screens.pump(100);
        screen.findViewById(action).performClick();
    }

    /** The stand-in's folder or file record of that name, or null. */
    private JsonObject folder(String name) {
        // Linear scan over every record of "dataShares"; with duplicate names, the first one that
        // all returns wins.
        for (JsonObject record : s.backend.store.all("dataShares")) {
            if (record.get("name").getAsString().equals(name)) {
                return record;
            }
        }
        // null means no folder or file of that name is stored.
        return null;
    }
}
