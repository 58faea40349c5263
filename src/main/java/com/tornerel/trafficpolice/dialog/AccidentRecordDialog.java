/*
 * Builds a one-line summary of how often accidents happened and shows it in a dialog with a close
 * icon. The constructor stores the record and a leading type text. initView adds a week clause
 * when accidentWeek is at least 2, and a year clause when accidentYear is at least 3, with a comma
 * between them when both apply. Each count is coloured, restyled and enlarged with spans so it
 * stands out from the resource strings around it. When neither threshold is met, only the type
 * text is shown.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.AccidentHappened;

public class AccidentRecordDialog extends BaseDialog {
    @FieldOption(required = true)
    private View iv_close;
    @FieldOption private TextView tv_content;

    private AccidentHappened accidentHappened;
    /**
     * The leading text that the summary builder starts from.
     */
    private String type;
    public AccidentRecordDialog(Context context, AccidentHappened accidentHappened, String type) {
        super(context, R.layout.dialog_accident_record);
        this.accidentHappened = accidentHappened;
        this.type = type;
    }

    @Override
    protected void initView(View view) {
        Resources resources = getContext().getResources();
        SpannableStringBuilder builder = new SpannableStringBuilder(type);
        // Example: with accidentWeek 3 and accidentYear 5 the text is the type, the week string, a
        // highlighted "3", the qi string, a comma, the year string, a highlighted "5" and the qi
        // string again. With accidentWeek 1 and accidentYear 5, the else branch adds only the year
        // clause, without the comma.
        if (accidentHappened.accidentWeek >=2){
            builder.append(resources.getString(R.string.oneWeek));
            String biz = String.valueOf(accidentHappened.accidentWeek);
            // start is read before the number is appended, so the spans cover exactly the digits.
            // For example, a builder of length 6 followed by "12" gives the range 6 to 8.
            int start = builder.length();
            int end = start+biz.length();
            builder.append(biz);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the styling from spreading onto the qi text appended
            // right after the number.
            builder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_f14827)),start,end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new TextAppearanceSpan(getContext(), 1),start,end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Makes the digits 1.2 times the size of the surrounding text.
            builder.setSpan(new RelativeSizeSpan(1.2f),start,end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(resources.getString(R.string.qi));
            // The year clause is nested here so the comma is written only when a week clause comes
            // before it.
            if (accidentHappened.accidentYear >= 3){
                builder.append(",");
                builder.append(resources.getString(R.string.oneYear));
                String biz2 = String.valueOf(accidentHappened.accidentYear);
                int start2 = builder.length();
                int end2 = start2+biz2.length();
                builder.append(biz2);
                builder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_f14827)),start2,end2,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new TextAppearanceSpan(getContext(), 1),start2,end2,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new RelativeSizeSpan(1.2f),start2,end2,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(resources.getString(R.string.qi));
            }
        }else if (accidentHappened.accidentYear >= 3){
            builder.append(resources.getString(R.string.oneYear));
            String biz2 = String.valueOf(accidentHappened.accidentYear);
            int start2 = builder.length();
            int end2 = start2+biz2.length();
            builder.append(biz2);
            builder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_f14827)),start2,end2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new TextAppearanceSpan(getContext(), 1),start2,end2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(1.2f),start2,end2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(resources.getString(R.string.qi));
        }
        tv_content.setText(builder);
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams layoutParams) {
        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.public_dialog));
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            // The close icon is the only click handled, and it cancels the dialog.
            case R.id.iv_close:
                cancel();
                break;
        }
    }
}
