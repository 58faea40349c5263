/*
 * Shows the latest scan result in a text view. onCreate inflates the layout, then starts a
 * DataScanner whose callbacks rewrite the text on each broadcast. onDestroy stops the scanner so
 * that the receiver registered against this activity is released.
 */
package com.tornerel.trafficpolice.idata;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView mTvText;
    private DataScanner mIDataScan;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main1);
        initViews();
        setupListeners();
    }

    private void initViews() {
        mTvText = findViewById(R.id.tv_text);

        // This label stays until the first scan arrives; a success replaces it with the label plus
        // the scanned text.
        mTvText.setText("扫描结果:");
        //初始化扫描仪
        initScanner();
    }
    private void initScanner() {
        mIDataScan = new DataScanner();
        mIDataScan.start(this, new DataScanner.ScanListener() {
            @Override
            public void onScanSuccess(String result) {
                System.out.println("=======解码成功=="+"gg"+"===="+result);
                 mTvText.setText("扫描结果:"+result);
            }

            @Override
            public void onScanFailure(String result) {
                System.out.println("=======解码失败=="+"gg"+"===="+result);
                mTvText.setText("扫描失败");
            }
        });
    }

    private void setupListeners() {

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Activity销毁时注销扫描广播
        if (mIDataScan != null) {
            mIDataScan.stop();
        }
    }

}
