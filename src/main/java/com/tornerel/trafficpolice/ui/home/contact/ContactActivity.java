/*
 * Shows the contacts list inside a plain action bar screen. launchContacts starts it with no
 * extras, and bindViews sets the title and places a new ContactsFragment under the tag "contacts".
 * The return button finishes the activity.
 */
package com.tornerel.trafficpolice.ui.home.contact;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseFragmentActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.fragment.ContactsFragment;

@PageConfig(order = R.layout.base_actionbar2)
public class ContactActivity extends BaseFragmentActivity {

    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private ImageView iv_return;

    public static void launchContacts(Context context) {
        context.startActivity(new Intent(context, ContactActivity.class));
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);

        tv_title.setText(R.string.main_contact);

        // Each bindViews call creates a fresh ContactsFragment and replaces whatever is held under
        // "contacts".
        replaceFragment(ContactsFragment.newInstance(), "contacts");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Return is the only handled id; any other click does nothing.
            case R.id.iv_return:
                finish();
                break;
        }
    }
}
