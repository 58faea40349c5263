/*
 * Connects a SurfaceView to a CameraPreviewer. start registers the previewer as the holder's
 * callback, requests push buffers and passes on the context, which the previewer casts to an
 * Activity once the surface is created.
 */
package app.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraPreview {

    Context context;
    SurfaceView surfaceView;
    SurfaceHolder holder;

    CameraPreviewer previewer = new CameraPreviewer();

    public void start(Context context, SurfaceView surfaceView) {
        this.context = context;
        this.surfaceView = surfaceView;

        this.holder = surfaceView.getHolder();
        this.holder.addCallback(previewer);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        this.previewer.setContext(this.context);
    }

}
