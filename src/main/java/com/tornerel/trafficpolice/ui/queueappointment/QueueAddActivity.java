/*
 * Collects one or more names and submits them together as a single queue booking. Each name lives
 * in a row inflated into gl_photos through addViewAtStart, and the code treats child 0 as the
 * newest row. items and the counter index follow the rows in the same order. The scan button lets
 * the user pick a card type and opens ScanActivity, and a recognized name is written into the
 * newest row. commit joins the non-empty names and sends them through BookReceiveApi; on success
 * it broadcasts "QUEUE_ADD" so the list screen reloads, then closes.
 */
package com.tornerel.trafficpolice.ui.queueappointment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.BookReceiveApi;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.dialog.EntrySelectDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.ScanActivity;
import com.tornerel.trafficpolice.widget.GridLayout;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds names to the queue; names can be typed or scanned from a card.
 */
@PageConfig(priority = R.layout.activity_queue_add)
public class QueueAddActivity extends BaseToolbarActivity {

    /**
     * Request code given to every scan started from the card-type dialog; onActivityResult acts
     * only on results that carry it.
     */
    private static final int REQUESTCODE_DRIVES = 3;

    @FieldOption(required = true)
    private TextView tv_confirm;


    @FieldOption(required = true)
    private ImageView iv_menu;

    @FieldOption
    private TextView tv_title;

    @FieldOption(required = true)
    private ImageView iv_return;

    @FieldOption(required = true)
    private LinearLayout ll_add;

    @FieldOption
    private GridLayout gl_photos;

    /**
     * Holds one entry per row, in the same order as the children of gl_photos. commit uses its
     * size as the number of rows to read, and the stored strings themselves are never read.
     */
    private List<String> items = new ArrayList<>();

    private BookReceiveApi service;
    private Subscription subscription;

    /**
     * Number of rows on screen. addItem raises it and the delete handler lowers it; at 1 the last
     * row cannot be deleted.
     */
    private int index = 0;

    public static void launch(Context context) {
        Intent intent = new Intent(context, QueueAddActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        super.initAfterViews(savedInstanceState);
        // commit needs this API, so it is created here before any row can be submitted.
        service = HttpFactory.getInstance(app).create(BookReceiveApi.class);
        tv_title.setText(getString(R.string.add));

        iv_menu.setVisibility(View.VISIBLE);
        iv_menu.setImageResource(R.mipmap.ic_queue_scan_white);

        // The screen starts with one empty row to type into.
        addItem();

    }

    @Override
    protected void onDestroy() {
        // Dropping a pending save stops its callbacks from touching this activity after it is
        // destroyed.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_menu:
                showCardTypeDialog();
                break;
            case R.id.ll_add:
                addItem();
                break;
            case R.id.tv_confirm:
                commit();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled scan, or one that returns no data, leaves the rows unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        } else {
            IdentifyResult result = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
            String photoPath = data.getStringExtra("photoPath");

            if (result == null) {
                return;
            }

            if (requestCode == REQUESTCODE_DRIVES) {
                // When the newest row is still empty, canAddItem refuses and the scanned name
                // fills that row. Otherwise a new row is inserted first and filled. For example,
                // with one row holding "A", a second row goes to position 0 and receives the name.
                if (canAddItem()) {
                    addItem();
                }
                EditText editText = (EditText) (gl_photos.getChildAt(0).findViewById(R.id.etv_name));
                editText.setText(result.name);
            }
        }

    }

    /**
     * Offers three card types with ids 2, 3 and 4. The first one is also passed to the dialog as
     * its last argument, and the chosen id goes to ScanActivity.
     */
    private void showCardTypeDialog() {
        List<CommonBean> menuList = new ArrayList<>();
        CommonBean car = new CommonBean();
        car.id = 2;
        car.name = "身份证";
        menuList.add(car);
        CommonBean hand = new CommonBean();
        hand.id = 3;
        hand.name = "驾驶证";
        menuList.add(hand);
        CommonBean card = new CommonBean();
        card.id = 4;
        card.name = "行驶证";
        menuList.add(card);
        EntrySelectDialog<CommonBean> dialog = new EntrySelectDialog<>(mContext, menuList, getString(R.string.queue_card_type), car);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {
            @Override
            public void onSelect(CommonBean item) {
                // CommonBean.id is narrowed to int because ScanActivity.start takes an int card
                // type.
                int id = (int) item.id;
                ScanActivity.start(QueueAddActivity.this, id, true, REQUESTCODE_DRIVES);
            }
        });
        dialog.show();
    }

    private void addItem() {
        if (!canAddItem()) {
            return;
        }
        final View itemView = mInflater.inflate(R.layout.queue_add_item, null);
        View editText = itemView.findViewById(R.id.etv_name);
        // Focus moves to the new row's name field so the user can type into it at once.
        editText.requestFocus();
        itemView.findViewById(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one row always stays on screen.
                if (index == 1) {
                    return;
                }
                // Finds the row's current position by its view id; indexOfChildId returns 0 when
                // no child matches. The same position is removed from both items and gl_photos,
                // which keeps them aligned.
                int i = indexOfChildId(itemView.getId());
                index--;
                items.remove(i);
                gl_photos.removeViewAt(i);
            }
        });
        // New rows go to the front of both gl_photos and items, and then the counter grows.
        gl_photos.addViewAtStart(itemView);
        items.add(0, String.valueOf(index));
        index++;
    }

    // A new item may be added unless the newest one is still empty.
    private boolean canAddItem() {
        // Example: with index 2 and three children in the grid, this returns false only if the
        // name field of child 0 is empty. With index 0 it returns true.
        return !(index > 0 && gl_photos.getChildCount() > index && TextUtils.isEmpty(((EditText) gl_photos.getChildAt(0).findViewById(R.id.etv_name)).getText()));
    }

    /**
     * Linear search by view id. When no child has the id it returns 0, so a miss acts on the first
     * row.
     */
    private int indexOfChildId(int id) {
        for (int i = 0; i < gl_photos.getChildCount(); i++) {
            if (gl_photos.getChildAt(i).getId() == id) {
                return i;
            }
        }
        return 0;
    }


    public void commit() {
        String name = "";
        // Reads the first items.size() children, skips empty fields and joins the rest with
        // commas. For example, rows "A", "" and "B" give "A,B".
        for (int i = 0; i < items.size(); i++) {
            EditText editText = (EditText) (gl_photos.getChildAt(i).findViewById(R.id.etv_name));
            if (TextUtils.isEmpty(editText.getText().toString())) {
                continue;
            }
            if (TextUtils.isEmpty(name)) {
                name = editText.getText().toString();
            } else {
                name += ("," + editText.getText().toString());
            }
        }
        // Nothing is sent when every row is empty.
        if (TextUtils.isEmpty(name)) {
            showShortToastRes(R.string.queue_name_is_empty);
            return;
        }
        // Only the latest save stays subscribed; a repeated tap cancels the earlier one.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        subscription = service.saveBookingReceive(name).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<Object>>() {
                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        showShortToastRes(R.string.commitError);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(HttpResult<Object> result) {
                        // On code 0 the progress dialog is dismissed here because finish follows.
                        // Any other code shows the server message and leaves the screen open for
                        // another try, and onCompleted then dismisses the dialog.
                        if (result != null) {
                            if (result.code == 0) {
                                dismissProgressDialog();
                                showShortToastRes(R.string.commitSuccess);
                                sendBroadcast(new Intent("QUEUE_ADD"));
                                finish();
                            } else {
                                showShortToast(result.msg);
                            }
                        }
                    }


                });
    }


}
