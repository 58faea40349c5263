/*
 * Lists contacts with section headers. As a HeaderAdapter, it creates and binds header views
 * besides the normal rows, and it reports a per-position id through getItemId2. The header text is
 * that same id written as a number, so header and id agree for each position. Rows show the name,
 * the character from firstLetter, and a dial button governed by showDial and canDial. A footer
 * shows the total contact count.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.Contacts;

import contact.ContactItem;
import header.HeaderAdapter;
import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.PhoneUtils;

public class ContactsSectionAdapter extends RecyclerBaseAdapter<ContactItem<Contacts>> implements HeaderAdapter {
    private boolean showDial = true;

    public ContactsSectionAdapter(Context context, boolean showDial) {
        super(context);
        showFooter(R.layout.fragment_contacts_footer);
        this.showDial = showDial;
    }

    public ContactsSectionAdapter(Context context) {
        this(context, true);
    }

    @Override
    protected void onItemCreated(final BaseViewHolder holder) {
        holder.getView(R.id.iv_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As in ContactsAdapter, the position is looked up when the icon is clicked, so a
                // reused holder dials its current contact.
                Contacts c = data.get(getPosition(holder)).contact;
                if (c != null) {
                    PhoneUtils.call(context, c.telNum);
                }
            }
        });
    }

    @Override
    protected void convert(BaseViewHolder holder, ContactItem<Contacts> data, int position) {
        Contacts c = data.contact;
        if (c == null) {
            return;
        }
        holder.setText(R.id.tv_surname, firstLetter(c.realName));
        holder.setText(R.id.tv_name, c.realName);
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

    public static String firstLetter(String n) {
        // Returns the last character of n, not the first: a three-character name gives its third
        // character, and a null or empty name gives an empty string.
        if (n != null && n.length() > 0) {
            return String.valueOf(n.charAt(n.length() - 1));
        }
        return "";
    }

    @Override
    public long getItemId2(int position) {
        // Positions at or past data.size() get -1 instead of an index error.
        if (position >= data.size()) {
            return -1;
        }
        return data.get(position).getId();
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHeader((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createHeader(parent);
    }

    public BaseViewHolder createHeader(ViewGroup parent) {
        return new BaseViewHolder(inflater.inflate(R.layout.fragment_contacts_header, parent, false));
    }

    public void bindHeader(BaseViewHolder holder, int position) {
        // The same bound check as getItemId2, so a header past the data keeps whatever text it
        // had.
        if (position >= data.size()) {
            return;
        }
        holder.setText(R.id.tv_header, String.valueOf(data.get(position).getId()));
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        // The count is data.size(), the number of contact items, formatted into the mailListTotal
        // string.
        holder.setText(R.id.tv_more, context.getString(R.string.mailListTotal, data.size()));
    }
}
