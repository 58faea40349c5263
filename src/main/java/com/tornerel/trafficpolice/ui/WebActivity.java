/*
 * Shows a web page whose address comes from the start intent, with a return button and a title
 * that follows the page's own title. start is the entry point: it puts the address under the "url"
 * extra, which initAfterViews reads after the base class has run its own setup.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseWebViewActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;

/**
 * 网页（隐私政策、模板为0的菜单）
 */
@PageConfig(order = R.layout.base_actionbar)
public class WebActivity extends BaseWebViewActivity {

    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption
    private TextView tv_title;

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        super.initAfterViews(savedInstanceState);
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onPageTitle(String title) {
        tv_title.setText(title);
    }

    @Override
    public void onClick(View view) {
        // Only the return button is handled, and it closes the page rather than going back in the
        // web history.
        switch (view.getId()) {
            case R.id.iv_return:
                finish();
                break;
        }
    }
}
