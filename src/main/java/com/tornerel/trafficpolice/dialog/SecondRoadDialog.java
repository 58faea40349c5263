/*
 * Shows a road-section picker. The constructor's list is filtered by a shortened keyword on a
 * background thread, and the matches fill a single-choice RecyclerView; confirming hands the
 * chosen item to a RoadSelectListener. initView shortens searchKey, wires the adapter and starts
 * the filtering subscription, whose onNext replaces the adapter's rows on the main thread.
 * Selection state lives in selectPosition, commonBean and each item's isSelect flag, and the
 * filter resets those flags.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.RoadSelectAdapter;
import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.CommonBean;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class SecondRoadDialog extends BaseDialog {

    private RoadSelectListener  listener;

    RecyclerView recyclerView;
    Context context;
    RoadSelectAdapter adapter;
    List<CommonBean> datas;
    String searchKey;
    @FieldOption(required = true)
    private ImageView   iv_close;
    @FieldOption(required = true)
    private TextView    tv_cancel;
    @FieldOption(required = true)
    private TextView    tv_confirm;

    /**
     * Index of the highlighted row in the adapter, -1 while nothing has been picked; confirm
     * checks it to choose between onRoadSelected and onRoadSelectError.
     */
    private int selectPosition=-1;
    /**
     * The item last clicked, passed to onRoadSelected on confirm; it stays null until the first
     * click.
     */
    private CommonBean commonBean;

    public SecondRoadDialog(Context context, ArrayList<CommonBean> datas, String searchKey) {
        super(context, R.layout.dialog_second_road);
        this.context = context;
        this.datas = datas;
        this.searchKey=searchKey;
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams params) {
        Window window=getWindow();
        window.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bg_white_5));
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // The dialog takes four fifths of the display width, e.g. a 1080 px wide display gives 864
        // px.
        params.width = width * 4 / 5;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    protected void initView(View view) {
        setCanceledOnTouchOutside(false);
        super.initView(view);
        // The keyword is cut before filtering: longer than two characters keeps the first two
        // ("ABCD" becomes "AB"), exactly two keeps only the first ("AB" becomes "A"), and one
        // character stays as is. Null or empty skips cutting and later matches every item.
        if(!TextUtils.isEmpty(searchKey)){
            if(searchKey.length()>2){
                searchKey=searchKey.substring(0,2);
            }else if(searchKey.length()==2){
                searchKey=searchKey.substring(0,1);
            }
        }
        recyclerView=view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager=new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter=new RoadSelectAdapter(context);

        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Clear the old row's flag only if its index is still inside the current data,
                // since onNext may have replaced the rows after the earlier click.
                if(selectPosition>=0&&adapter.getData().size()>selectPosition){
                    CommonBean data = adapter.getItem(selectPosition);
                    data.isSelect=false;
                }
                CommonBean item = adapter.getItem(position);
                item.isSelect=true;
                selectPosition=position;
                commonBean=item;
                // A full refresh redraws both the old and the new row so the highlight moves.
                adapter.notifyDataSetChanged();
            }
        });


        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Filtering runs on a new thread and the result is delivered on the main thread, where
        // adapter data is touched; the subscription is kept so dismiss can cancel it.
        subscription=  Observable.create(new Observable.OnSubscribe<List<CommonBean>>() {
            @Override
            public void call(Subscriber<? super List<CommonBean>> subscriber) {

                List<CommonBean> list = filterByKeyword(searchKey);

                // The source emits a single list and does not call onCompleted itself.
                if(!subscriber.isUnsubscribed()){
                    subscriber.onNext(list);
                }
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<CommonBean>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<CommonBean> items) {
                        // Rows are replaced, not appended; a null or empty result leaves the list
                        // empty.
                        adapter.getData().clear();
                        if(items!=null&&!items.isEmpty()){
                            adapter.getData().addAll(items);
                        }
                        adapter.notifyDataSetChanged();
                    }

                });

    }

    private Subscription subscription;

    /**
     * Returns the items of datas whose name contains key, in their original order, clearing each
     * returned item's isSelect; with an empty key it returns all of datas. The returned list holds
     * the same objects as datas, so the flag changes show there too.
     */
    private List<CommonBean> filterByKeyword(String key) {
        List<CommonBean> list=new ArrayList<>();
        if (!TextUtils.isEmpty(key)) {//先判断名字中是否包含
            for(CommonBean item:datas){
                // When a key is given, null entries and entries without a name are skipped.
                if(item==null||item.name==null){
                }else if(item.name.contains(key)){
                    item.isSelect=false;
                    list.add(item);
                }
            }
        } else {
            // With no key every item is unselected and copied across.
            for(CommonBean item:datas){
                item.isSelect=false;
            }
            list.addAll(datas);
        }
        return list;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_close:
            case R.id.tv_cancel:
                cancel();
                break;
            case R.id.tv_confirm:
                if(listener!=null){
                    // A non-negative selectPosition means a row was clicked: the item goes to the
                    // listener and the dialog closes. Otherwise the listener gets an error text
                    // and the dialog stays open. With no listener confirm does nothing.
                    if(selectPosition>=0){
                        listener.onRoadSelected(commonBean);
                        cancel();
                    }else{
                        listener.onRoadSelectError("未选择路段");
                    }
                }
                break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Unsubscribing stops a filter result still in flight from reaching the adapter after the
        // dialog is gone.
        if(subscription!=null)subscription.unsubscribe();
    }

    public void setListener(RoadSelectListener listener) {
        this.listener = listener;
    }

    public interface RoadSelectListener {
        void onRoadSelected(CommonBean commonBean);
        void onRoadSelectError(String error);
    }
}
