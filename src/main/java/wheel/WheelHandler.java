/*
 * Runs the timer tasks' requests on the thread that created the handler. MSG_INVALIDATE redraws
 * the wheel, MSG_FLING starts a smooth FLING scroll and MSG_JUSTIFY reports the selected item.
 * Other codes are ignored.
 */
package wheel;

import android.os.Handler;
import android.os.Message;

import com.contrarywind.view.WheelView;

public final class WheelHandler extends Handler {

    public static final int MSG_INVALIDATE = 1000;
    public static final int MSG_FLING = 2000;
    public static final int MSG_JUSTIFY = 3000;

    private final WheelView wheelView;

    public WheelHandler(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_INVALIDATE:
                wheelView.invalidate();
                break;

            case MSG_FLING:
                wheelView.smoothScroll(WheelView.ACTION.FLING);
                break;

            case MSG_JUSTIFY:
                wheelView.onItemSelected();
                break;
        }
    }
}
