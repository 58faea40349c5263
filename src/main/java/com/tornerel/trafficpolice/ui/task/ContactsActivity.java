/*
 * Lets the user pick the person who will carry out a task and returns that contact to the calling
 * activity as the "contact" extra with RESULT_OK. The address book is fetched through
 * AddressBookApi on an IO thread, then converted into ContactItem entries and sorted before being
 * handed to the main thread. The first load adds the rows to the section adapter, and each later
 * refresh replaces them. A side character index scrolls the list, and the search button opens
 * ContactsSearchActivity with the loaded list. A pick made in search comes back as a
 * "task_select_search" broadcast and finishes this screen the same way a tap on a row does.
 */
package com.tornerel.trafficpolice.ui.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.ContactsSectionAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.AddressBookApi;

import contact.ContactItem;
import indexed.ContactItemConverter;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.Contacts;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.ContactsSearchActivity;
import com.tornerel.trafficpolice.widget.CharIndexView;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Func1;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * 通讯录
 */

public class ContactsActivity extends RefreshRecyclerViewActivity<ContactItem<Contacts>> {

    private AddressBookApi contactService;
    /**
     * Holds the most recent contacts request; loadContacts and refreshContacts overwrite it and
     * onDestroy unsubscribes it.
     */
    private Subscription contactSubscription;

    @FieldOption
    private CharIndexView cv_mail;
    @FieldOption
    private TextView tv_index;

    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private ImageView iv_menu;
    @FieldOption
    private RelativeLayout rl_title;

    /**
     * The caller receives the chosen contact in onActivityResult under this requestCode.
     */
    public static void start(Activity context, int requestCode) {
        Intent i = new Intent(context, ContactsActivity.class);
        context.startActivityForResult(i, requestCode);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        contactService = HttpFactory.getInstance(app).create(AddressBookApi.class);
    }

    /**
     * If a request is already running, it only stops the refresh indicator and starts nothing new;
     * otherwise it reloads the list through refreshContacts.
     */
    @Override
    protected void findLastVisiblePosition() {
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
        } else {
            refreshContacts();
        }
    }

    /**
     * Kept as a concrete ContactsSectionAdapter so bindViews can hand it to the section
     * decoration; mAdapter is used for data access elsewhere.
     */
    private ContactsSectionAdapter adapter;

    @Override
    protected RecyclerBaseAdapter<ContactItem<Contacts>> createAdapter() {
        adapter = new ContactsSectionAdapter(mContext, false);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A null item makes the tap do nothing, so the screen stays open.
                ContactItem<Contacts> item = mAdapter.getItem(position);
                if (item != null) {
                    Contacts contact = item.contact;
                    Intent intent = new Intent();
                    intent.putExtra("contact", contact);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        return adapter;
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        rl_title.setVisibility(View.GONE);
        tv_title.setText(R.string.task_select_execute);
        iv_menu.setVisibility(View.VISIBLE);
        iv_menu.setImageResource(R.drawable.main_search_menu);

        // Uses the adapter field assigned in createAdapter, so that adapter must exist before this
        // line runs.
        mRecyclerView.addItemDecoration(new decoration.SectionItemDecoration(adapter));
        cv_mail.setOnCharIndexChangedListener(new CharIndexView.OnCharIndexChangedListener() {
            @Override
            public void onCharIndexChanged(char index) {
                // Scans from the top and stops at the first row whose id equals the touched
                // character, then puts it at offset 0; if no row matches, the list does not move.
                for (int i = 0; i < mAdapter.getData().size(); i++) {
                    if (mAdapter.getData().get(i).getId() == index) {
                        ((LinearLayoutManager) mLayoutManager).scrollToPositionWithOffset(i, 0);
                        break;
                    }
                }
            }

            @Override
            public void onIndexTextChanged(String text) {
                // A null text hides the overlay letter with INVISIBLE, which keeps its layout
                // space.
                if (text == null) {
                    tv_index.setVisibility(View.INVISIBLE);
                } else {
                    tv_index.setVisibility(View.VISIBLE);
                    tv_index.setText(text);
                }
            }
        });
    }

    @Override
    public void initAfterViews(Bundle savedInstanceState) {
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry has an effect only when the network is up; otherwise the error view stays
                // as it is.
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadContacts();
                }
            }
        });
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadContacts();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onDestroy() {
        // Stops any pending request so its callbacks no longer update views after the activity is
        // destroyed.
        if (contactSubscription != null) {
            contactSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_menu) {
            openSearch();
        } else if (v.getId() == R.id.iv_return) {
            finish();
        }
    }

    /**
     * Performs the initial fetch; its result is appended with addAll2 and swaps the loading view
     * for the list.
     */
    private void loadContacts() {
        contactSubscription = contactService.getContactsList()
                .map(new Func1<HttpResult<HttpList<Contacts>>, HttpResult<List<ContactItem<Contacts>>>>() {
                    @Override
                    public HttpResult<List<ContactItem<Contacts>>> call(HttpResult<HttpList<Contacts>> httpList) {
                        // A null response maps to null, and handleResult then ignores it; code and
                        // msg are copied even when data is absent.
                        if (httpList != null) {
                            HttpResult<List<ContactItem<Contacts>>> result = new HttpResult<>();
                            result.code = httpList.code;
                            result.msg = httpList.msg;
                            if (httpList.data != null) {
                                List<ContactItem<Contacts>> data = ContactItemConverter.convert(httpList.data.list);
                                // Sorting uses ContactItem's natural order and is skipped for a
                                // null or empty list.
                                if (data != null && !data.isEmpty()) {
                                    Collections.sort(data);
                                }
                                result.data = data;
                            }
                            return result;
                        }
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {

                    @Override
                    public void onStart() {
                        isLoading = true;
                    }

                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed first load shows the retry-capable error view; onCompleted does
                        // not change any views.
                        mLoadingView.showError();
                        isLoading = false;
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult<List<ContactItem<Contacts>>>) o);
                    }

                    public void handleResult(HttpResult<List<ContactItem<Contacts>>> httpList) {
                        if (httpList != null) {
                            // Success requires code 0 and a non-null list; code 0 with null data
                            // falls through to the toast of msg. For example, code 0 with an empty
                            // list shows the empty view, while code 1 shows the server message.
                            if (httpList.code == 0 && httpList.data != null) {
                                List<ContactItem<Contacts>> data = httpList.data;
                                if (data != null && !data.isEmpty()) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.addAll2(data);
                                    mAdapter.notifyFooterChanged();

                                } else {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.showEmpty();
                                }
                            } else {
                                showShortToast(httpList.msg);
                            }
                        }
                    }
                });
    }

    /**
     * Cancels the previous request first, so only the newest response updates the list.
     */
    private void refreshContacts() {
        if (contactSubscription != null) {
            contactSubscription.unsubscribe();
        }
        contactSubscription = contactService.getContactsList()
                .map(new Func1<HttpResult<HttpList<Contacts>>, HttpResult<List<ContactItem<Contacts>>>>() {
                    @Override
                    public HttpResult<List<ContactItem<Contacts>>> call(HttpResult<HttpList<Contacts>> httpList) {
                        if (httpList != null) {
                            HttpResult<List<ContactItem<Contacts>>> result = new HttpResult<>();
                            result.code = httpList.code;
                            result.msg = httpList.msg;
                            if (httpList.data != null) {
                                List<ContactItem<Contacts>> data = ContactItemConverter.convert(httpList.data.list);
                                if (data != null && !data.isEmpty()) {
                                    Collections.sort(data);
                                }
                                result.data = data;
                            }
                            return result;
                        }
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {

                    @Override
                    public void onStart() {
                        isLoading = true;
                    }

                    @Override
                    public void onCompleted() {
                        // Both completion and error clear the pull-to-refresh spinner and the
                        // isLoading flag.
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                        // A failed refresh only shows a toast and leaves the current rows in
                        // place.
                        showShortToastRes(R.string.refreshError);
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult<List<ContactItem<Contacts>>>) o);
                    }

                    public void handleResult(HttpResult<List<ContactItem<Contacts>>> httpList) {
                        if (httpList != null) {
                            if (httpList.code == 0 && httpList.data != null) {
                                List<ContactItem<Contacts>> data = httpList.data;
                                if (data != null && !data.isEmpty()) {
                                    mLoadingView.setVisibility(View.GONE);
                                    // Unlike loadContacts, the rows are replaced rather than
                                    // appended, so repeated refreshes do not duplicate entries.
                                    mAdapter.setData(data);
                                    mAdapter.notifyFooterChanged();

                                } else {
                                    // An empty result clears the old rows before the empty view is
                                    // shown.
                                    mAdapter.clear();
                                    mLoadingView.showEmpty();
                                }
                            } else {
                                showShortToast(httpList.msg);
                            }
                        }
                    }
                });
    }

    public void openSearch() {
        // Passes the currently loaded rows to the search screen, which is given no separate
        // request of its own.
        ContactsSearchActivity.launch(mContext, (ArrayList<ContactItem<Contacts>>) mAdapter.getData(), false);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_contacts;
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"task_select_search"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // Handles a pick made in the search screen by returning it exactly as a row tap does.
        if ("task_select_search".equals(action)) {
            Contacts contact = (Contacts) intent.getSerializableExtra("contact");
            Intent intent1 = new Intent();
            intent1.putExtra("contact", contact);
            setResult(RESULT_OK, intent1);
            finish();
        }
    }
}
