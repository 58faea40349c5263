/*
 * Timer step that plays out a wheel fling. Each run moves totalScrollY by a hundredth of the
 * current velocity, clamps it at the ends of a non-looping wheel, slows the velocity by 20 and
 * posts a redraw through the wheel's handler. Once the speed is 20 or less, the task cancels the
 * wheel's scheduled work and posts MSG_FLING.
 */
package wheel;

import com.contrarywind.view.WheelView;

import java.util.TimerTask;

public final class FlingTask extends TimerTask {

    private final WheelView wheelView;

    /**
     * Integer.MAX_VALUE marks the first run, before velocityY has been read.
     */
    private float currentVelocity = Integer.MAX_VALUE;
    private final float velocityY;

    public FlingTask(WheelView wheelView, float velocityY) {
        super();
        this.wheelView = wheelView;
        this.velocityY = velocityY;
    }

    @Override
    public final void run() {

        if (currentVelocity == Integer.MAX_VALUE) {
            // The starting speed is capped at 2000 in either direction; e.g. -3500 starts at -2000
            // and 1200 stays 1200.
            if (Math.abs(velocityY) > 2000F) {
                if (velocityY > 0.0F) {
                    currentVelocity = 2000F;
                } else {
                    currentVelocity = -2000F;
                }
            } else {
                currentVelocity = velocityY;
            }
        }

        if (Math.abs(currentVelocity) >= 0.0F && Math.abs(currentVelocity) <= 20F) {
            wheelView.cancelFuture();
            wheelView.getHandler().sendEmptyMessage(WheelHandler.MSG_FLING);
            return;
        }

        // Truncates toward zero: velocity 1200 moves 12 units, and totalScrollY moves opposite to
        // the velocity's sign.
        int i = (int) (currentVelocity / 100F);
        wheelView.setTotalScrollY(wheelView.getTotalScrollY() - i);
        if (!wheelView.isLoop()) {
            float itemHeight = wheelView.getItemHeight();
            float top = (-wheelView.getInitPosition()) * itemHeight;
            float bottom = (wheelView.getItemsCount() - 1 - wheelView.getInitPosition()) * itemHeight;
            // Within a quarter item of an edge, that edge is set to totalScrollY before this step,
            // so the check below pins the wheel where it was.
            if (wheelView.getTotalScrollY() - itemHeight * 0.25 < top)
                top = wheelView.getTotalScrollY() + i;
            else if (wheelView.getTotalScrollY() + itemHeight * 0.25 > bottom)
                bottom = wheelView.getTotalScrollY() + i;

            // Hitting an edge pins totalScrollY there and sets the speed to 40 or -40. After this
            // step's reduction of 20 that leaves 20, so the next run ends the fling.
            if (wheelView.getTotalScrollY() <= top) {
                currentVelocity = 40F;
                wheelView.setTotalScrollY((int) top);
            } else if (wheelView.getTotalScrollY() >= bottom) {
                wheelView.setTotalScrollY((int) bottom);
                currentVelocity = -40F;
            }
        }
        // Decays the speed by 20 toward zero; from 2000 it takes 99 runs to reach 20.
        if (currentVelocity < 0.0F)
            currentVelocity = currentVelocity + 20F;
        else
            currentVelocity = currentVelocity - 20F;
        wheelView.getHandler().sendEmptyMessage(WheelHandler.MSG_INVALIDATE);

    }//run
}
