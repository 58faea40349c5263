/*
 * Searches a contact list handed in through the launching Intent and shows the matches in the
 * inherited recycler list. Text typed into et_search feeds an RxJava chain. The chain debounces
 * the text, filters the list on an io thread with ContactsFilter, and passes each result to
 * mAdapter on the main thread. A global layout listener resizes the content view so that it ends
 * where the visible window frame ends. When dial mode is off, tapping a result broadcasts the
 * chosen contact inside the app package and closes the page.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import app.adapter.ContactsAdapter;
import app.recycler.RecyclerBaseAdapter;

import contact.ContactItem;
import contact.ContactItemWrapper;
import contact.ContactsFilter;

import binding.EditTextChangeSource;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.bean.Contacts;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Func1;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * 通讯录搜索界面
 */
@PageConfig(order = R.layout.actionbar_contacts_search)
public class ContactsSearchActivity extends RecyclerViewActivity<ContactItemWrapper<Contacts>> {
    @FieldOption(required = true)
    private View tag;

    @FieldOption
    private EditText et_search;

    @FieldOption(required = true)
    private View iv_return;

    /**
     * Filled from the Intent in initData. searchContacts reads it on an io thread, so it is in
     * place before any search runs.
     */
    private ArrayList<ContactItem<Contacts>> contactList;

    /**
     * Holds the keyword search chain that bindViews builds.
     */
    private Subscription subscription;

    private static final String KEY_CONTACTS = "contactList";
    private static final String KEY_SHOW_DIAL = "isShowDial";

    /**
     * Chosen at launch. createAdapter reads it to pick the adapter mode, so initData must set it
     * before the adapter is created.
     */
    private boolean isShowDial = true;


    public static void launch(Context context, ArrayList<ContactItem<Contacts>> contactList) {
        launch(context, contactList, true);
    }

    /**
     * A null list returns without starting anything. The list travels as a Serializable extra, so
     * its items must be serializable for the Intent to carry them.
     */
    public static void launch(Context context, ArrayList<ContactItem<Contacts>> contactList, boolean isShowDial) {
        if (contactList == null) return;
        Intent intent = new Intent(context, ContactsSearchActivity.class);
        intent.putExtra(KEY_CONTACTS, contactList);
        intent.putExtra(KEY_SHOW_DIAL, isShowDial);
        context.startActivity(intent);

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Unchecked cast: the extra is whatever launch stored under KEY_CONTACTS.
        contactList = (ArrayList<ContactItem<Contacts>>) getIntent().getSerializableExtra(KEY_CONTACTS);
        // Defaults to true when the activity is started without this extra.
        isShowDial = getIntent().getBooleanExtra(KEY_SHOW_DIAL, true);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_contacts;
    }

    @Override
    protected void bindViews(View contentView) {
        super.bindViews(contentView);
        // Keeps the content view's bottom at the bottom of the visible window frame, which moves
        // when the soft keyboard opens or closes. Example: a frame bottom of 1200 px and a content
        // top of 150 px give a height of 1050 px.
        final View decorView = getWindow().getDecorView();
        ViewTreeObserver vto = decorView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                // Relayouts only when the frame bottom has changed. setLayoutParams causes another
                // layout pass, and without this check each pass would set the params again.
                if (mLastHeight != r.bottom) {
                    mLastHeight = r.bottom;
                    ViewGroup.LayoutParams params = contentView.getLayoutParams();
                    params.height = r.bottom - contentView.getTop();
                    contentView.setLayoutParams(params);
                }

            }
        });

        //搜索联系人
        EditTextChangeSource editTextChangeSource= new EditTextChangeSource();
        editTextChangeSource.bind(et_search);
        // debounce waits until 300 ms pass with no new text, so typing "ab" quickly searches once,
        // for "ab". switchMap drops the search for an older keyword once a newer one arrives, so a
        // slow filter cannot overwrite newer results.
        subscription=Observable.create(editTextChangeSource)
                .debounce(300, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .switchMap(new Func1<String, Observable<ArrayList<ContactItemWrapper<Contacts>>>>() {

                    @Override
                    public Observable<ArrayList<ContactItemWrapper<Contacts>>> call(String keyword) {
                        // Filtering runs on the io scheduler, and results come back on the main
                        // thread, where mAdapter is updated.
                        return searchContacts(keyword)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread());
                    }
                })
                .subscribe(new Subscriber<ArrayList<ContactItemWrapper<Contacts>>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(ArrayList<ContactItemWrapper<Contacts>> result) {
                        showResults(result);
                    }

                    public void showResults(ArrayList<ContactItemWrapper<Contacts>> result) {
                        mAdapter.setData(result);
                    }
                });

    }

    @Override
    protected RecyclerBaseAdapter<ContactItemWrapper<Contacts>> createAdapter() {
        // With dial shown, the adapter is built with its one-argument constructor and no click
        // listener is set here.
        if (isShowDial)
            return new ContactsAdapter(mContext);
        // 不显示拨号时，点击条目把所选联系人广播出去并关闭页面
        ContactsAdapter adapter = new ContactsAdapter(mContext, false);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                ContactItemWrapper<Contacts> contactItemWrapper = mAdapter.getItem(position);
                if (contactItemWrapper == null || contactItemWrapper.item == null) {
                    return;
                }
                Contacts contacts = contactItemWrapper.item.contact;
                // setPackage limits the broadcast to this app's package. Receivers match the
                // "task_select_search" action and read the "contact" extra.
                Intent intent = new Intent("task_select_search");
                intent.setPackage(getPackageName());
                intent.putExtra("contact", contacts);
                sendBroadcast(intent);
                ContactsSearchActivity.this.finish();
            }
        });
        return adapter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_return:
                finish();
                overridePendingTransition(0, 0);
                break;

            // Closes only when the visible frame reaches the decor view's bottom. Otherwise it
            // only hides the keyboard, so with the keyboard open the first tap hides it and a
            // later tap closes the page.
            case R.id.tag:
                if (findLastVisiblePosition()) {
                    finish();
                    overridePendingTransition(0, 0);
                }
                else AppUtils.hideKeyboard(this);
                break;
        }
    }

    /**
     * Wraps the filter in a cold Observable, so it runs on whatever scheduler subscribeOn picks.
     * It emits one list, and it does no work if the subscriber has already unsubscribed, for
     * example after switchMap has moved to a newer keyword.
     */
    private Observable<ArrayList<ContactItemWrapper<Contacts>>> searchContacts(final String keyword) {
        return Observable.create(new Observable.OnSubscribe() {

            @Override
            public void call(Object o) {
                emit((Subscriber<? super ArrayList<ContactItemWrapper<Contacts>>>) o);
            }

            public void emit(Subscriber<? super ArrayList<ContactItemWrapper<Contacts>>> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    // Reads the activity field, which initData filled from the Intent.
                    ArrayList<ContactItem<Contacts>> contactList = ContactsSearchActivity.this.contactList;
                    ArrayList<ContactItemWrapper<Contacts>> result = ContactsFilter.filter(contactList, keyword);
                    subscriber.onNext(result);
                }
            }

        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * The last frame bottom seen by the layout listener. It starts at 0, so the first layout pass
     * always sets the height.
     */
    private int mLastHeight;
    /**
     * Compares the decor view's bottom with the bottom of the visible display frame. They are
     * equal when nothing, such as the soft keyboard, covers the lower part of the window.
     */
    private boolean findLastVisiblePosition() {
        View decorView = getWindow().getDecorView();
        Rect r = new Rect();
        decorView.getWindowVisibleDisplayFrame(r);
        View contentView = decorView;
        return contentView.getBottom() == r.bottom;
    }

}
