/*
 * Generic list adapter that places an optional header row before the data, an optional footer row
 * after it, and an optional empty-state row when there is no data. Row count and row types come
 * from three layout ids, where 0 means absent, and three show flags. With data present only the
 * layout ids count; with empty data the flags decide. Subclasses supply the item layout and
 * convert, and every index handed to them, to click listeners or returned by getPosition is a data
 * index with the header offset removed. Mutators change the backing list and then fire the
 * matching notify call, and item animation optionally runs on bind.
 */
package app.recycler;

import android.animation.Animator;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerBaseAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Reserved view types for placeholder rows; getItemType must return other values for data rows
     * so that create and bind route them as items.
     */
    public static final int TYPE_HEADER = 0X0111;
    public static final int TYPE_FOOTER = 0X0222;
    public static final int TYPE_EMPTY_ITEM = 0X0333;

    protected Context context;                   //上下文
    protected LayoutInflater inflater;
    /**
     * Backing list. The constructor and setData keep the caller's reference, so outside changes to
     * that list must be followed by a notify call.
     */
    protected List<T> data;

    /**
     * A layout id of 0 means the row is absent; getHeaderCount, getFooterCount and getEmptyCount
     * all rely on that.
     */
    protected int headerLayoutRes;
    protected int footerLayoutRes;
    protected int emptyLayoutRes;

    protected int footerState;
    protected int loadingLayoutRes;

    private OnItemClickListener onItemClickListener;            //单击事件
    private OnItemLongClickListener onItemLongClickListener;    //长按事件

    /**
     * These flags matter only while data is empty; with data, the header and footer appear
     * whenever their layout id is set.
     */
    private boolean showHeaderFlag;
    private boolean showFooterFlag;
    private boolean showEmptyFlag;

    //animation params
    private int lastAnimatedPosition = -1;
    /**
     * When true, a row animates only if it is further down than any row animated before, so rows
     * scrolled back into view do not replay.
     */
    private boolean animateOnce = true;
    /**
     * Duration in milliseconds applied to each item animator.
     */
    private int animationDuration = 300;
    /**
     * Off until enableAnimation is called.
     */
    private boolean animationEnabled;
    private Interpolator interpolator;
    private animation.AnimatorFactory itemAnimator;

    public RecyclerBaseAdapter(Context context) {
        this(context, null);
    }

    public RecyclerBaseAdapter(Context context, List<T> objects) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // A null list becomes an empty ArrayList, and setData ignores null, so data is never null.
        this.data = objects == null ? new ArrayList<T>() : objects;
    }

    /**
     * Defaults show to false, which hides the header only while data is empty.
     */
    public RecyclerBaseAdapter setHeaderLayout(@LayoutRes int headLayoutRes) {
        return setHeaderLayout(headLayoutRes, false);
    }

    /**
     * Stores the values without a notify call; the list shows them on the next refresh.
     */
    public RecyclerBaseAdapter setHeaderLayout(@LayoutRes int headLayoutRes, boolean showLayout) {
        this.headerLayoutRes = headLayoutRes;
        this.showHeaderFlag = showLayout;
        return this;
    }

    public RecyclerBaseAdapter setEmptyLayout(@LayoutRes int emptyLayoutRes) {
        return setEmptyLayout(emptyLayoutRes,false);
    }

    public RecyclerBaseAdapter setEmptyLayout(@LayoutRes int emptyLayoutRes,boolean showLayout) {
        this.emptyLayoutRes = emptyLayoutRes;
        this.showEmptyFlag = showLayout;
        return this;
    }
    
    public RecyclerBaseAdapter setFooterLayout(@LayoutRes int footerLayoutRes) {
        return setFooterLayout(footerLayoutRes,false);
    }

    public RecyclerBaseAdapter setFooterLayout(@LayoutRes int footerLayoutRes,boolean showLayout) {
        this.footerLayoutRes = footerLayoutRes;
        this.showFooterFlag = showLayout;
        return this;
    }
    
    //由于RecycleView的Item添加了header,通知具体改变的item时,索引index发生偏移
    public void notifyItemChangedWithHeader(int position) {
        // Converts a data index to an adapter position by adding one when a header layout is set;
        // with a header, data index 2 becomes row 3.
        final int headerOffset = headerLayoutRes == 0 ? 0 : 1;
        if (headerOffset != 0) {
            position ++;
        }
        notifyItemChanged(position);
    }

    //根据获取到的数据源相应的显示界面:有数据,无数据,显示头布局,显示尾布局
    @Override
    public final int getItemCount() {
        // With empty data the count is the empty row when shown, plus the header and footer only
        // when their flags are on: empty row shown, header flag on and footer flag off gives 2.
        // With data, a header, a footer and 5 items give 7.
        if (data.isEmpty()) {
            int emptyViewCount = getEmptyCount();
            if (showHeaderFlag)
                emptyViewCount += getHeaderCount();
            if (showFooterFlag)
                emptyViewCount += getFooterCount();
            return emptyViewCount;
        } else {
            return getHeaderCount() + getFooterCount() + data.size();
        }
    }

    @Override
    public final int getItemViewType(int position) {
        // With empty data, type depends on position. Row 0 is the header when shown, otherwise the
        // empty row or the footer. Row 1 after a shown header is the empty row or the footer, and
        // any later row is the footer.
        if (data.isEmpty()) {
            if (position == 0) {
                if (showHeaderFlag && headerLayoutRes != 0) return TYPE_HEADER;
                else if (!showHeaderFlag || headerLayoutRes == 0){
                    if (emptyLayoutRes !=0 && showEmptyFlag)
                        return TYPE_EMPTY_ITEM;
                    else
                        return TYPE_FOOTER;
                }
            }
            if (position == 1) {
                if (showHeaderFlag && headerLayoutRes != 0) {
                    if (emptyLayoutRes != 0 && showEmptyFlag)
                        return TYPE_EMPTY_ITEM;
                    else
                        return TYPE_FOOTER;
                } else {
                    return TYPE_FOOTER;
                }
            }
            return TYPE_FOOTER;
        }
        if (headerLayoutRes != 0 && position == 0)
            return TYPE_HEADER;
        // The footer follows the last data item; with a header and 5 items it is row 6.
        if (position == data.size() + getHeaderCount() && footerLayoutRes != 0) {
            return TYPE_FOOTER;
        }
        // Data rows ask the subclass, passing the data index.
        return getItemType(position - getHeaderCount());
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder baseHolder;
        // Placeholder rows get a PlaceholderViewHolder and their creation hook; only data rows get
        // the click listeners.
        switch (viewType) {
            case TYPE_HEADER:
                baseHolder = new PlaceholderViewHolder(inflater.inflate(headerLayoutRes, parent, false));
                onHeaderCreated(baseHolder);
                break;
            case TYPE_EMPTY_ITEM:
                baseHolder = new PlaceholderViewHolder(inflater.inflate(emptyLayoutRes, parent, false));
                onEmptyCreated(baseHolder);
                break;
            case TYPE_FOOTER:
                baseHolder = new PlaceholderViewHolder(inflater.inflate(footerLayoutRes, parent, false));
                onFooterCreated(baseHolder);
                break;
            default://item view
                baseHolder = createItemViewHolder(viewType, parent);
                onItemCreated(baseHolder);
                setItemListeners(baseHolder);
                break;
        }
        return baseHolder;
    }

    /**
     * Inflates the subclass layout for the given type; override to build a different holder.
     */
    protected BaseViewHolder createItemViewHolder(int viewType, ViewGroup parent) {
        return new BaseViewHolder(inflater.inflate(getItemLayoutRes(viewType), parent, false));
    }

    protected abstract int getItemLayoutRes(int viewType);

    protected void onItemCreated(BaseViewHolder viewHolder) {

    }

    protected void onHeaderCreated(BaseViewHolder headerHolder) {

    }

    protected void onFooterCreated(BaseViewHolder footerHolder) {

    }

    protected void onEmptyCreated(BaseViewHolder emptyHolder) {

    }

    /**
     * Listeners are attached once, at creation, and read the holder's current layout position on
     * each click, so they stay correct after inserts and removals. A listener set after holders
     * exist reaches only holders created later.
     */
    private void setItemListeners(final BaseViewHolder viewHolder) {
        if (onItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onItemClick(view, viewHolder.getLayoutPosition() - getHeaderCount());
                }
            });
        }
        if (onItemLongClickListener != null) {
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return onItemLongClickListener.onItemLongClick(view, viewHolder.getLayoutPosition() - getHeaderCount());
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's own type and, for data rows, recomputes the index from the
        // layout position instead of using the position argument.
        int type = holder.getItemViewType();
        final BaseViewHolder baseHolder = (BaseViewHolder) holder;
        switch (type) {
            case TYPE_HEADER:
                onBindHeader(baseHolder);
                break;
            case TYPE_FOOTER:
                onBindFooter(baseHolder);
                break;
            case TYPE_EMPTY_ITEM:
                onBindEmpty(baseHolder);
                break;
            default:
                // Layout position 3 with a header binds data index 2.
                position = holder.getLayoutPosition() - getHeaderCount();
                convert(baseHolder, data.get(position), position);
                runAnimation(holder);
                break;
        }
    }

    //run item animation
    private void runAnimation(RecyclerView.ViewHolder holder) {
        if (!animationEnabled)
            return;
        // Animates when animateOnce is off, or when this row lies past lastAnimatedPosition; that
        // mark then moves to this row.
        if (!animateOnce || holder.getLayoutPosition() > lastAnimatedPosition) {
            for (Animator anim : getItemAnimator().getAnimators(holder.itemView)) {
                startAnimator(anim, holder.getLayoutPosition());
            }
            lastAnimatedPosition = holder.getLayoutPosition();
        }
    }

    //set interpolator and duration, then start
    protected void startAnimator(Animator anim, int position) {
        // Protected so subclasses can change how each animator starts; by default the interpolator
        // field and the duration are applied before starting.
        anim.setInterpolator(interpolator);
        anim.setDuration(animationDuration).start();
    }

    /**
     * 单独为瀑布流布局设置header、footer、footerEmpty的布局
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        int viewType = holder.getItemViewType();
        // Header, footer and empty rows span every column of a staggered grid; data rows keep a
        // single column.
        if (viewType == TYPE_EMPTY_ITEM || viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
            setFullSpan2(holder);
        }
    }

    //占满StaggeredGridLayout的宽度
    protected void setFullSpan2(RecyclerView.ViewHolder viewHolder) {
        ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
        // Has no effect under other layout managers, whose params are of a different type.
        if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams()).setFullSpan(true);
        }
    }

    /**
     * 设置GridLayout中header、footer、empty占满一行
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // In a grid, placeholder rows take the full span count and each data row takes one span,
        // so with 3 columns the footer fills its own line. This replaces any span lookup already
        // set on the manager.
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager customGridLayoutManager = (GridLayoutManager) manager;
            customGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int viewType = getItemViewType(position);
                    if (viewType == TYPE_EMPTY_ITEM || viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
                        return customGridLayoutManager.getSpanCount();
                    }
                    return 1;
                }
            });
        }
    }

    /**
     * With empty data the list refreshes only when show is true. With data the header becomes row
     * 0, and an insert at 0 is notified.
     */
    public void showHeader(@LayoutRes int headerLayoutRes, boolean show) {
        this.headerLayoutRes = headerLayoutRes;
        this.showHeaderFlag = show;

        if (data.isEmpty()) {
            if (show) {
                notifyDataSetChanged();
            }
        } else {
            notifyItemInserted(0);
        }
    }

    /**
     * Defaults show to false, so with empty data the header stays hidden and nothing is notified.
     */
    public void showHeader(@LayoutRes int headerLayoutRes) {
        showHeader(headerLayoutRes, false);
    }

    public void setFooterState(int footerState) {
        this.footerState = footerState;
    }

    public void setLoadingLayoutRes(@LayoutRes int layoutRes) {
        this.loadingLayoutRes = layoutRes;
    }

    /**
     * Does nothing when no header is set. The id is cleared before the removal notice so that
     * getHeaderCount is already 0. With empty data, row 0 is removed only if the header was being
     * shown.
     */
    public void removeHeader() {
        if (headerLayoutRes == 0) {
            return;
        }
        headerLayoutRes = 0;
        if (data.isEmpty()) {
            if (showHeaderFlag) {
                showHeaderFlag = false;
                notifyItemRemoved(0);
            }
        } else {
            showHeaderFlag = false;
            notifyItemRemoved(0);
        }
    }

    public void showFooter(@LayoutRes int footerLayoutRes, boolean show) {
        // The old count is read before the id changes, so a first-time footer can be told apart
        // from a replaced one (insert versus change).
        int oldFooterCount = getFooterCount();
        this.footerLayoutRes = footerLayoutRes;
        this.showFooterFlag = show;
        // With empty data, a footer set with show false is not counted, so nothing needs
        // refreshing.
        if (data.isEmpty()) {
            if (show) {
                notifyDataSetChanged();
            }
        } else if (oldFooterCount == 0) {
            // With data, the footer's position is the header count plus the data size. A footer
            // shown for the first time is a new row there.
            notifyItemInserted(getHeaderCount() + data.size());
        } else {
            notifyItemChanged(getHeaderCount() + data.size());
        }
    }

    public void removeFooter() {
        if (footerLayoutRes == 0) {
            return;
        }
        if (data.isEmpty()) {
            // With empty data the footer, if present, is the last row; it is removed only when it
            // is shown there.
            int position = getItemCount() - 1;
            if (!showFooterFlag || getItemViewType(position) != TYPE_FOOTER) {
                return;
            }
            footerLayoutRes = 0;
            showFooterFlag = false;
            notifyItemRemoved(position);
        } else {
            footerLayoutRes = 0;
            showFooterFlag = false;
            // Notified after the id is cleared, at the row the footer held: header count plus data
            // size.
            notifyItemRemoved(getHeaderCount() + data.size());
        }
    }

    public void showFooter(@LayoutRes int footerLayoutRes) {
        showFooter(footerLayoutRes, false);
    }

    /**
     * Ignored when the flag would not change or no empty layout is set. Otherwise the full list
     * refreshes, since the empty row shifts the rows after it.
     */
    public void setEmptyVisible(boolean visible) {
        if (showEmptyFlag == visible) {
            return;
        }
        if (emptyLayoutRes == 0) {
            return;
        }
        showEmptyFlag = visible;

        notifyDataSetChanged();
    }

    public int getHeaderCount() {
        return headerLayoutRes == 0 ? 0 : 1;
    }

    public int getFooterCount() {
        return footerLayoutRes == 0 ? 0 : 1;
    }

    public int getEmptyCount() {
        // Counts one only when a layout id is set and the flag is on.
        return emptyLayoutRes == 0 || !showEmptyFlag ? 0 : 1;
    }

    /**
     * Takes a data index, not an adapter position.
     */
    public T getItem(int position) {
        return data.get(position);
    }

    public List<T> getData() {
        return data;
    }

    /**
     * A layout position of 4 with a header gives data index 3.
     */
    public int getPosition(BaseViewHolder holder) {
        return holder.getLayoutPosition() - getHeaderCount();
    }

    /**
     * All data rows share type 0 by default; to use several item layouts, override this and handle
     * the same types in getItemLayoutRes.
     */
    public int getItemType(int position) {
        return 0;
    }

    /**
     * An empty list adds nothing. Going from no data to data also changes the placeholder rows, so
     * the whole list refreshes. Otherwise the new items are announced right after the old last
     * item: a header, 5 items and 3 new ones notify an insert of 3 at row 6.
     */
    public void addAll2(List<T> newData) {
        if (newData.isEmpty()) {
            return;
        }
        if (data.isEmpty()) {
            data.addAll(newData);
            notifyDataSetChanged();
        } else {
            int oldSize = getHeaderCount() + data.size();
            data.addAll(newData);
            notifyItemRangeInserted(oldSize, newData.size());
        }
    }

    public void setData(List<T> newData) {
        if (newData == null) {
            return;
        }
        // Keeps the list reference itself and resets lastAnimatedPosition so that rows animate
        // again from the top.
        data = newData;
        lastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    public void insert(int position, T item) {
        // From empty data the placeholder rows change too, so the list refreshes in full; the
        // position is not used and the item becomes the only element.
        if (data.isEmpty()) {
            if (getItemViewType(0) == TYPE_HEADER) {
                data.add(item);
                notifyDataSetChanged();
            } else {
                data.add(item);
                notifyDataSetChanged();
            }
        } else {
            // A position past the end is ignored; a position equal to the size appends.
            if (position > data.size()) {
                return;
            }
            data.add(position, item);
            position += getHeaderCount();
            notifyItemInserted(position);
        }
    }

    public void remove(int position) {
        // Takes a data index, which must be within range for the list removal.
        data.remove(position);
        if (data.isEmpty()) {
            notifyDataSetChanged();
        } else {
            position += getHeaderCount();
            notifyItemRemoved(position);
            // Rebinds every row from the removed position to the end so that the indices passed to
            // convert match again; with 7 rows left and position 3, 4 rows are rebound.
            notifyItemRangeChanged(position, getItemCount() - position);
        }
    }

    /**
     * Afterwards only the placeholder rows allowed by the empty-data rules remain.
     */
    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    protected void onBindFooter(BaseViewHolder holder) {

    }

    protected abstract void convert(BaseViewHolder holder, T item, int position);

    protected void onBindHeader(BaseViewHolder holder) {
    }

    protected void onBindEmpty(BaseViewHolder holder) {
    }

    @Override
    public long getItemId(int position) {
        // The id is the adapter position, so ids shift whenever rows move.
        return position;
    }

    public void setAnimateOnce(boolean isAnimateFirstOnly) {
        animateOnce = isAnimateFirstOnly;
    }

    public void enableAnimation() {
        animationEnabled = true;
    }

    /**
     * @return the interpolator used for the item animations.
     */
    protected Interpolator getInterpolator() {
        if (interpolator == null) {
            interpolator = new LinearInterpolator();
        }
        return interpolator;
    }

    /**
     * @return the animator factory used for the item views, created with the default one on first use.
     */
    protected animation.AnimatorFactory getItemAnimator() {
        if (itemAnimator == null) {
            itemAnimator = new animation.DefaultAnimatorFactory();
        }
        return itemAnimator;
    }

    /**
     * Change the default Item Animator.
     */
    public void setItemAnimator(animation.AnimatorFactory itemAnimator) {
        // A null factory is ignored, and the current one is kept.
        if (itemAnimator == null)
            return;
        this.itemAnimator = itemAnimator;
    }

    /**
     * Change the animation duration.
     */
    public void setAnimationDuration(int duration) {
        animationDuration = duration;
    }

    /**
     * 刷新Header
     */
    public void notifyHeaderChanged(){
        // With empty data and the header flag off, row 0 is not the header, so nothing is
        // refreshed.
        if (getItemViewType(0) == TYPE_HEADER && headerLayoutRes!=0){
            notifyItemChanged(0);
        }
    }

    /**
     * 刷新Footer
     */
    public void notifyFooterChanged(){
        // The footer is looked for at the last row; with no rows the position is -1 and nothing
        // happens.
        int position = getItemCount()-1;
        if (position >= 0 && getItemViewType(position) == TYPE_FOOTER){
            notifyItemChanged(position);
        }
    }
    //    =====================================  Listener   ===========================================

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    public int getColor2(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

}
