package in.bravebex.coub.controls;

import android.graphics.SurfaceTexture;

import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.ImageProvider;
import in.bravebex.common.controls.PlayerDisplayControl;

/**
 * A spiral menu item: a preview image, or in its place the video surface once the item plays.
 * Both fill the item's size, which must be set before it is added.
 */
public class PlayerDisplayWithPreviewControl extends FrameLayout {
    private final ImageControl preview = new ImageControl();
    private final PlayerDisplayControl display = new PlayerDisplayControl();

    public PlayerDisplayWithPreviewControl() {
        super(null);
        display.setVisible(false);
    }

    @Override
    public void init() {
        super.init();
        preview.setSize(getWidth(), getHeight());
        display.setSize(getWidth(), getHeight());
        addControl(display);
        addControl(preview);
    }

    public void setImageProvider(ImageProvider imageProvider) {
        preview.setImageProvider(imageProvider);
    }

    /**
     * The display's texture for the player's Surface; it exists once this control is added.
     */
    public SurfaceTexture getSurfaceTexture() {
        return display.getSurfaceTexture();
    }

    public void showPlayer() {
        display.setVisible(true);
        preview.setVisible(false);
    }

    public void showImage() {
        preview.setVisible(true);
        display.setVisible(false);
    }
}
