/*
 * Timer step that slides the wheel until the offset given at construction is used up. Each run
 * moves a tenth of what is left (at least one unit) and posts a redraw. When one unit or less is
 * left, or a non-looping wheel reaches an edge, it cancels the wheel's scheduled work and posts
 * MSG_JUSTIFY.
 */
package wheel;

import com.contrarywind.view.WheelView;

import java.util.TimerTask;

public final class JustifyTask extends TimerTask {

    private final WheelView wheelView;

    /**
     * Integer.MAX_VALUE marks the first run; offset then takes the constructor value.
     */
    private int offset = Integer.MAX_VALUE;
    private int realOffset = 0;
    private int realTotalOffset;

    public JustifyTask(WheelView wheelView, int velocityY) {
        super();
        this.wheelView = wheelView;
        realTotalOffset = velocityY;
    }

    @Override
    public final void run() {

        if (offset == Integer.MAX_VALUE) offset = realTotalOffset;
        // Example: offset 35 moves 3 and leaves 32; offset 7 gives 0, which is raised to 1.
        realOffset = (int) ((float) offset * 0.1F);

        if (realOffset == 0) {
            if (offset < 0)
                realOffset = -1;
            else
                realOffset = 1;
        }

        if (Math.abs(offset) <= 1) {
            wheelView.cancelFuture();
            wheelView.getHandler().sendEmptyMessage(WheelHandler.MSG_JUSTIFY);
        } else {
            wheelView.setTotalScrollY(wheelView.getTotalScrollY() + realOffset);

            // justify can be required left to bottom border
            if (!wheelView.isLoop()) {
                float itemHeight = wheelView.getItemHeight();
                float top = (-wheelView.getInitPosition()) * itemHeight;
                float bottom = (wheelView.getItemsCount() - 1 - wheelView.getInitPosition()) * itemHeight;

                // A step that lands on or past an edge is undone, keeping totalScrollY inside the
                // item range before justification ends.
                if (wheelView.getTotalScrollY() <= top || wheelView.getTotalScrollY() >= bottom) {
                    wheelView.setTotalScrollY(wheelView.getTotalScrollY() - realOffset);
                    wheelView.cancelFuture();
                    wheelView.getHandler().sendEmptyMessage(WheelHandler.MSG_JUSTIFY);
                    return;
                }
            }

            wheelView.getHandler().sendEmptyMessage(WheelHandler.MSG_INVALIDATE);
            offset = offset - realOffset;
        }
    }
}
