/*
 * Shows the device camera's live preview on a textured display control inside a frame layout.
 * startCamera opens the default camera, sizes the control to the camera's preview aspect ratio and
 * routes preview frames into the control's SurfaceTexture. showPreview and hidePreview switch the
 * layout's alpha and start or stop the preview, opening the camera first if needed.
 * updatePreviewTexture latches a frame only when the listener has flagged one, and retries opening
 * the camera while none is running; releaseCamera frees it.
 */
package in.bravebex.youtube.fragments;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.PlayerDisplayControl;
import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;

public class CameraFragment extends FrameLayout {
    /**
     * Static, so every instance shares one Camera handle, and releaseCamera on any instance frees
     * it for all.
     */
    private static Camera camera;
    private PlayerDisplayControl preview;
    private ParentProvider parent;
    private boolean previewStarted = false;
    private SurfaceTexture surfaceTexture;
    /**
     * Volatile because onFrameAvailable can run on a different thread from the one calling
     * updatePreviewTexture.
     */
    private volatile boolean frameReady;

    public CameraFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager){
        super(sceneManager, resourcesManager, soundManager);

        preview = new PlayerDisplayControl();
        preview.setPosition(30, -30, 70);
        preview.setSize(30, 30);
        preview.setPivot(.5F, .5F);

        addControl(preview);

    }

    public void startCamera() {

        Camera opened = null;
        try {
            camera = opened = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size previewSize = parameters.getPreviewSize();
            // A 640x480 preview gives 1.333, so the control becomes 40 wide by 30 high.
            float aspect = (float)previewSize.width / (float)previewSize.height;
            preview.setSize(30 * aspect, 30);
            preview.invalidateSize();

            preview.setVisible(true);

            surfaceTexture = preview.getSurfaceTexture();

            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    frameReady = true;
                }
            });

            camera.setPreviewTexture(surfaceTexture);

            // Set only once every step above has succeeded; on an exception it stays false, so the
            // next showPreview or updatePreviewTexture call tries startCamera again.
            previewStarted = true;
        } catch (Exception e) {
            e.printStackTrace();
            if (opened != null) {
                opened.release();
            }
        }
    }

    public void attachParent(ParentProvider parent){
        this.parent = parent;
        this.parent.setPosition(0, 0, 1);

        setParent(parent);
    }

    public ParentProvider getParentProvider(){
        return this.parent;
    }

    public void showPreview(){
        setAlpha(1);
        if (!previewStarted)
            startCamera();
        if (previewStarted)
            camera.startPreview();
    }

    public void hidePreview(){
        setAlpha(0);
        if (previewStarted)
            camera.stopPreview();
    }

    public boolean isShown(){
        return getAlpha() != 0;
    }

    public void updatePreviewTexture(){
        if (previewStarted){
            if (frameReady){
                // Cleared before latching, so a frame that arrives during updateTexImage sets the
                // flag again and is latched on the next call.
                frameReady = false;
                surfaceTexture.updateTexImage();
            }
        } else {
            startCamera();
        }
    }

    public void releaseCamera() {
        if (previewStarted){
            camera.release();
            previewStarted = false;
        }
    }
}
