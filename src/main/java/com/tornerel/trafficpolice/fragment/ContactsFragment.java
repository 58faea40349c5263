/*
 * Loads all contacts in one request and converts them on the IO thread into ContactItem entries
 * through ContactItemConverter. It sorts them and shows them in a list whose section headers come
 * from SectionItemDecoration. The letter index bar scrolls to the first item of the chosen letter
 * and shows the index text it reports. One subscription field holds the running load: a new load
 * cancels it and onDestroy cancels the last, while isLoading guards pull refresh.
 */
package com.tornerel.trafficpolice.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import app.adapter.ContactsSectionAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.AddressBookApi;

import contact.ContactItem;
import indexed.ContactItemConverter;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.RefreshRecyclerViewFragment;
import com.tornerel.trafficpolice.bean.Contacts;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.CharIndexView;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Func1;

import rx.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

/**
 * 通讯录：按首字母分组，可拨号
 */
public class ContactsFragment extends RefreshRecyclerViewFragment<ContactItem<Contacts>> {

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    private AddressBookApi contactService;
    private Subscription contactSubscription;
    private ContactsSectionAdapter adapter;

    @FieldOption
    private CharIndexView cv_mail;
    @FieldOption
    private TextView tv_index;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_contacts;
    }

    @Override
    protected RecyclerBaseAdapter<ContactItem<Contacts>> createAdapter() {
        // Kept in its own field as well as the base's mAdapter, because the section decoration
        // needs the ContactsSectionAdapter type.
        adapter = new ContactsSectionAdapter(mContext);
        return adapter;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // Built here because the first load at the end of this method uses it.
        contactService = HttpFactory.getInstance(app).create(AddressBookApi.class);
        mRecyclerView.addItemDecoration(new decoration.SectionItemDecoration(adapter));
        cv_mail.setOnCharIndexChangedListener(new CharIndexView.OnCharIndexChangedListener() {
            @Override
            public void onCharIndexChanged(char index) {
                // The list is sorted, so the first match is the start of its section.
                for (int i = 0; i < mAdapter.getData().size(); i++) {
                    // getId is the section key compared with the chosen letter. Choosing 'M' puts
                    // the first item whose id is 'M' at the top, and a letter with no items leaves
                    // the list where it is.
                    if (mAdapter.getData().get(i).getId() == index) {
                        ((LinearLayoutManager) mLayoutManager).scrollToPositionWithOffset(i, 0);
                        break;
                    }
                }
            }

            @Override
            public void onIndexTextChanged(String text) {
                // A null text hides the letter bubble. INVISIBLE keeps its space in the layout.
                if (text == null) {
                    tv_index.setVisibility(View.INVISIBLE);
                } else {
                    tv_index.setVisibility(View.VISIBLE);
                    tv_index.setText(text);
                }
            }
        });
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    // Retry counts as a first load, so a failure shows the error view again.
                    loadContacts(false);
                }
            }
        });
        // Without a network the error view shows at once and no request is made.
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadContacts(false);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected void onRefresh() {
        // A pull during a running load only stops the spinner.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
        } else {
            loadContacts(true);
        }
    }

    /**
     * isRefresh false: first load, a failure shows the error view; true: pull refresh, a failure
     * keeps the list and shows a toast.
     */
    private void loadContacts(final boolean isRefresh) {
        // Cancelling the previous load keeps an older response from replacing a newer list.
        if (contactSubscription != null) {
            contactSubscription.unsubscribe();
        }
        contactSubscription = contactService.getContactsList()
                .map(new Func1<HttpResult<HttpList<Contacts>>, HttpResult<List<ContactItem<Contacts>>>>() {
                    @Override
                    public HttpResult<List<ContactItem<Contacts>>> call(HttpResult<HttpList<Contacts>> httpList) {
                        if (httpList == null) {
                            // A null response passes on as null, and onNext ignores it.
                            return null;
                        }
                        HttpResult<List<ContactItem<Contacts>>> result = new HttpResult<>();
                        // code and msg are carried over so onNext can still tell success from
                        // failure after the list type changes.
                        result.code = httpList.code;
                        result.msg = httpList.msg;
                        if (httpList.data != null) {
                            List<ContactItem<Contacts>> data = ContactItemConverter.convert(httpList.data.list);
                            if (data != null && !data.isEmpty()) {
                                // Sorted by ContactItem's own ordering; a null or empty list is
                                // left as it is.
                                Collections.sort(data);
                            }
                            // When the server sends no data, result.data stays null, and onNext
                            // treats that like an empty list.
                            result.data = data;
                        }
                        return result;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<ContactItem<Contacts>>>>() {
                    @Override
                    public void onStart() {
                        // onStart runs on the subscribing thread inside subscribe, before the
                        // request starts, so isLoading is already true on return.
                        isLoading = true;
                    }

                    @Override
                    public void onCompleted() {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                        if (isRefresh) {
                            showToastResId(R.string.refreshError);
                        } else {
                            mLoadingView.showError();
                        }
                    }

                    @Override
                    public void onNext(HttpResult<List<ContactItem<Contacts>>> httpList) {
                        if (httpList == null) {
                            return;
                        }
                        // Code 0 with rows shows the list. Code 0 with none clears it and shows
                        // the empty view. Any other code toasts the server message and, on a first
                        // load only, shows the error view.
                        if (httpList.code == 0 && httpList.data != null && !httpList.data.isEmpty()) {
                            mRefreshLayout.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            mAdapter.setData(httpList.data);
                            mAdapter.notifyFooterChanged();
                        } else if (httpList.code == 0) {
                            mAdapter.clear();
                            mLoadingView.showEmpty();
                        } else {
                            showToast(httpList.msg);
                            if (!isRefresh) {
                                mLoadingView.showError();
                            }
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Cancels a load still running so its callbacks do not touch views of a destroyed
        // fragment.
        if (contactSubscription != null) {
            contactSubscription.unsubscribe();
        }
        super.onDestroy();
    }
}
