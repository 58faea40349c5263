package app.camera;

/**
 * Receiver of the preview's frames (CameraPreviewer keeps a field of this type).
 */
public interface PreviewFrameListener {
}
