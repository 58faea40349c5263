/*
 * Reserves room above each section's first row in getItemOffsets, then paints the headers over the
 * rows in onDrawOver. A section is a run of positions with the same non-negative getItemId2 value;
 * a negative value means the row belongs to no section. Header views come from the adapter's
 * header holder methods and are kept per section key. Each header is created and measured once and
 * afterwards only drawn.
 */
package decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

import header.HeaderAdapter;

/**
 * Draws the section headers of a HeaderAdapter above the first row of each section. The header of
 * the topmost visible section sticks to the top of the list until the next section's header pushes
 * it up.
 */
public class SectionItemDecoration extends RecyclerView.ItemDecoration {
    private final HeaderAdapter adapter;
    /**
     * Maps a section key to its laid-out header view; no entry is ever removed or bound again.
     */
    private final LongSparseArray<View> headers = new LongSparseArray<>();

    public SectionItemDecoration(HeaderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && startsSection(position)) {
            // The offset equals the header's height, so the header drawn in onDrawOver sits in the
            // gap above the row.
            outRect.set(0, getHeader(parent, position).getHeight(), 0, 0);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || adapter.getItemId2(position) < 0) {
                continue;
            }
            // The first visible row always shows its section's header; later rows only when they
            // start a section.
            if (i != 0 && !startsSection(position)) {
                continue;
            }
            View header = getHeader(parent, position);
            // By default the header sits just above its row, in the space that getItemOffsets left
            // there.
            int top = child.getTop() - header.getHeight();
            if (i == 0) {
                // For the first visible row the header cannot go above the list's top padding, so
                // it sticks while its section scrolls away.
                top = Math.max(parent.getPaddingTop(), top);
                // Pushed up by the next section's header once that one reaches it.
                View next = findNextSectionChild(parent, i, adapter.getItemId2(position));
                if (next != null) {
                    // The next section's own header starts one header height above next.getTop(),
                    // so subtracting two heights puts the sticky header's bottom against it. With
                    // 50px headers and the next row at 120, the sticky header is pushed to 20..70,
                    // just above the other at 70..120.
                    top = Math.min(top, next.getTop() - header.getHeight() * 2);
                }
            }
            canvas.save();
            // Headers were laid out at (0, 0), so the canvas is moved to where each header should
            // appear.
            canvas.translate(parent.getPaddingLeft(), top);
            header.draw(canvas);
            canvas.restore();
        }
    }

    private boolean startsSection(int position) {
        long id = adapter.getItemId2(position);
        // A row without a section never starts one, so it gets no offset and no header.
        if (id < 0) {
            return false;
        }
        return position == 0 || adapter.getItemId2(position - 1) != id;
    }

    private View findNextSectionChild(RecyclerView parent, int index, long id) {
        for (int i = index + 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                long nextId = adapter.getItemId2(position);
                // Returns the first later row with a different non-negative key; rows without a
                // section are skipped.
                if (nextId >= 0 && nextId != id) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Headers are created, bound and laid out once per section key, at the list's inner width. Before
     * the list has a width nothing is cached, so the header is measured again later.
     */
    private View getHeader(RecyclerView parent, int position) {
        long id = adapter.getItemId2(position);
        View header = headers.get(id);
        if (header == null) {
            RecyclerView.ViewHolder holder = adapter.onCreateHeaderViewHolder(parent);
            // Bound with the position that first asked for this section; that binding then stands
            // for the whole section.
            adapter.onBindHeaderViewHolder(holder, position);
            header = holder.itemView;
            if (header.getLayoutParams() == null) {
                header.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            // Against an unspecified parent, a WRAP_CONTENT header gets its natural height, while
            // a fixed height is kept exactly.
            int heightSpec = ViewGroup.getChildMeasureSpec(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0,
                    header.getLayoutParams().height);
            header.measure(widthSpec, heightSpec);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            if (width > 0) {
                headers.put(id, header);
            }
        }
        return header;
    }
}
