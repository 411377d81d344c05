/*
 * Shows one image downloaded from a URL on a panoramic control, with a loading label until it
 * arrives. onCreate builds the label and a transparent panorama bound to a shared texture, then
 * starts the download, so setUrl must come first. A worker thread decodes the image, falling back
 * to the bundled preview icon. It sizes the panorama to the bitmap, hands the bitmap to the
 * texture and fades the panorama in and the label out. A click not handled by the base class
 * dismisses the scene while the action bar is hidden, and onDestroy deletes the texture.
 */
package com.bravebex.market.scenes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.PanoramicImageControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.market.R;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ScreenshotScene extends ActionsScene {

    private String url = null;
    private PanoramicImageControl panorama = null;
    /**
     * Created with the scene and bound to the panorama in onCreate. onDestroy is where it is
     * deleted.
     */
    private SharedTexture texture = new SharedTexture();
    private TextboxControl loadingText = null;

    public ScreenshotScene(SceneManager scene, ResourcesManager resources, SoundManager sound) {
        super(scene, resources, sound);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final Context context = getResourcesManager().getContext();
        setActiveSceneDistance(0);
        setInactiveSceneDistance(4);
        setRangeY((float) Math.PI / 2);

        loadingText = new TextboxControl();
        loadingText.setSize(10f, 1f);
        loadingText.setPivot(0.5f, 0.5f);
        loadingText.setPosition(0, 0, 10f);
        loadingText.setCentered();
        loadingText.setText(getString(R.string.loading));
        addControl(loadingText);

        panorama = new PanoramicImageControl();
        panorama.setArcHeight(4f);
        panorama.setRadius(5f);
        // Starts invisible. The worker fades it in only once a bitmap is ready.
        panorama.setAlpha(0);
        panorama.setSharedTexture(texture);
        addControl(panorama);

        // Runs after panorama and loadingText exist, because the worker thread uses both.
        loadScreenshot(context);

        updateActions();
    }

    // Downloads the screenshot on a worker thread; falls back to the preview icon on failure.
    private void loadScreenshot(final Context context) {
        loadingText.setTargetAlpha(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                BufferedInputStream inputStream = null;
                try {
                    // A null or malformed url throws here. The exception is caught below and the
                    // preview icon is used instead.
                    URL myFileUrl = new URL(url);
                    URLConnection conn = myFileUrl.openConnection();
                    conn.connect();
                    inputStream = new BufferedInputStream(conn.getInputStream());
                    // decodeStream returns null for data it cannot decode, which also leads to the
                    // preview icon.
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e1) {
                    System.gc();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // If decoding the fallback also runs out of memory, the bitmap stays null. Nothing
                // is shown and the loading label stays visible.
                if (bitmap == null) {
                    try {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.preview_icon);
                    } catch (OutOfMemoryError e) {
                        System.gc();
                    }
                }

                try {
                    if (panorama != null && bitmap != null && texture != null) {
                        // The panorama takes the bitmap's pixel width and height as its size.
                        panorama.setSize(bitmap.getWidth(), bitmap.getHeight());
                        texture.setBitmap(bitmap, false);
                        panorama.setTargetAlpha(1);
                        loadingText.setTargetAlpha(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public boolean onClick(@Nullable Control control) {
        // The base class handles the click first. Only an unhandled click while the action bar is
        // hidden dismisses the scene. Returning true consumes every click either way.
        if (!super.onClick(control)) {
            if (!isActionsVisible())
                dismiss();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The texture is deleted before the base class tears down the scene.
        texture.deleteTexture();
        super.onDestroy();
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
        // Code 0 is the only case onActionClicked handles, and it dismisses the scene.
        actions.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        return actions;
    }

    @Override
    public void onActionClicked(int code) {
        super.onActionClicked(code);
        switch (code) {
            case 0:
                dismiss();
                break;
        }
    }
}
