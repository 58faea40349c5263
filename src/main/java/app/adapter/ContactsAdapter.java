/*
 * Shows contact search results. Each ContactItemWrapper holds an optional ContactItem plus start
 * and end offsets, and convert colors that range of the contact's real name. The phone icon's
 * click listener is set once per created holder. The icon is shown, and enabled when canDial is 1,
 * only if showDial is set. Wrappers without an item or contact leave the row unbound.
 */
package app.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.Contacts;

import contact.ContactItem;
import contact.ContactItemWrapper;
import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.PhoneUtils;

public class ContactsAdapter extends RecyclerBaseAdapter<ContactItemWrapper<Contacts>> {
    private boolean showDial = true;

    public ContactsAdapter(Context context, boolean showDial) {
        super(context);
        this.showDial = showDial;
    }

    public ContactsAdapter(Context context) {
        this(context, true);
    }

    @Override
    protected void onItemCreated(final BaseViewHolder holder) {
        holder.getView(R.id.iv_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read from the holder at click time, not captured when the
                // listener is created, so a reused holder dials the contact it currently shows.
                ContactItem<Contacts> item = data.get(getPosition(holder)).item;
                if (item != null && item.contact != null) {
                    Contacts c = item.contact;
                    PhoneUtils.call(context, c.telNum);
                }
            }
        });
    }

    @Override
    protected void convert(BaseViewHolder holder, ContactItemWrapper<Contacts> data, int position) {
        Contacts c = data.item == null ? null : data.item.contact;
        if (c == null) {
            return;
        }
        holder.setText(R.id.tv_surname, ContactsSectionAdapter.firstLetter(c.realName));
        SpannableStringBuilder ssb = new SpannableStringBuilder(c.realName);
        // start and end must lie within realName's length, with start not after end, or setSpan
        // throws; for example, start 0 and end 1 color only the first character.
        ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_4281e8)), data.start, data.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.setText(R.id.tv_name, ssb);
        ImageView iv = (ImageView) holder.getView(R.id.iv_phone);
        if (showDial) {
            iv.setVisibility(View.VISIBLE);
            holder.getView(R.id.iv_phone).setEnabled(c.canDial == 1);
        } else {
            iv.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.fragment_contacts_item;
    }
}
