/*
 * Shows a shared file in a web view by loading it through an online document viewer whose address
 * prefix is kept in url; the file URL and the title come from the intent extras set by start.
 */
package com.tornerel.trafficpolice.ui.dataSharing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseWebViewActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;

/**
 *  数据共享 文件预览
 */
@PageConfig(order = R.layout.base_actionbar)
public class FilePreviewActivity extends BaseWebViewActivity {

    /**
     * Viewer prefix. initAfterViews appends the file URL after src= as a single encoded
     * parameter value.
     */
    private String url = "https://view.officeapps.live.com/op/view.aspx?src=";
    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption
    private TextView tv_title;

    public static void start (Context context,String url,String title){
        Intent intent = new Intent(context,FilePreviewActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("title",title);
        context.startActivity(intent);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        super.initAfterViews(savedInstanceState);
        // Encoding turns the file URL's slashes into %2F and its spaces into %20, so nothing in it
        // splits the viewer's own query.
        url = url + Uri.encode(getIntent().getStringExtra("url"));
        String title = getIntent().getStringExtra("title");
        tv_title.setText(title);
        mWebView.loadUrl(url);
    }

    @Override
    public void onClick(View view) {
        // Only the back icon is handled, and it closes the preview.
        switch (view.getId()){
            case R.id.iv_return:
                finish();
                break;
        }
    }
}
