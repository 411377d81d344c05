/*
 * Reads the image rows once on a background thread started in onCreate and hands the finished list
 * to the render thread through a volatile field, which onUpdate takes over, clears and follows
 * with a grid relayout. The scene is its own grid adapter: getCount, createControl and bindControl
 * read the images list, and each cell's uid carries its index back to click. Thumbnails are
 * decoded only when a cell's provider asks for its image, sampled down from the file and cropped
 * to a centre square. findImages is static and public and is also called on its own by VreeScene.
 */
package com.bravebex.gallery.scenes;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;

import com.bravebex.gallery.ImageItem;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.ImageProvider;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.menus.GridMenuControl;
import in.bravebex.common.controls.menus.MenuAdapter;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.gallery.R;

import java.util.ArrayList;

/**
 * The photos on the device as a paged grid of thumbnails. A click opens the photo in
 * GalleryFullImageScene. The list is read from the media store off the render thread and taken
 * over on the next update.
 */
public class GalleryScene extends ActionsScene implements OnControlClick, MenuAdapter {
    /**
     * Target width and height in pixels for choosing each thumbnail's decode sample size.
     */
    private static final int THUMBNAIL_SIZE = 256;

    /**
     * Read on the render thread and only ever replaced whole; empty until the load arrives, so the
     * grid starts with zero items.
     */
    private ArrayList<ImageItem> images = new ArrayList<>();
    /**
     * Written once by the loader thread and cleared by onUpdate; null means no new list is
     * waiting.
     */
    private volatile ArrayList<ImageItem> foundImages = null;
    private GridMenuControl gridMenu;
    private TextboxControl statusText;

    public GalleryScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    /**
     * The media store's images, newest first, in the columns MainActivity reads for an image it is
     * asked to open. An unreadable store gives an empty list.
     */
    public static ArrayList<ImageItem> findImages(ContentResolver resolver) {
        final ArrayList<ImageItem> result = new ArrayList<>();
        final String[] columns = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.WIDTH,
                MediaStore.Images.ImageColumns.HEIGHT
        };
        // Sorted by DATE_TAKEN descending; the column order above fixes the indexes 0 to 4 read
        // below.
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC")) {
            // A null cursor, which a query can return, ends the loop at once and leaves the list
            // empty.
            while (cursor != null && cursor.moveToNext()) {
                result.add(new ImageItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setRangeY((float) (Math.PI / 2.0f));

        gridMenu = new GridMenuControl.Builder(getSoundManager(), getResourcesManager())
                .build(R.drawable.prev_page, R.drawable.next_page, R.drawable.menu_select);
        gridMenu.setItemSize(5.0f, 5.0f);
        gridMenu.setSpacing(1f, 0.5f);
        gridMenu.setY(-2);
        gridMenu.setRows(3);
        gridMenu.setColumns(5);
        gridMenu.setButtonSize(3.0f, 2.0f);
        gridMenu.setAdapter(this);

        statusText = new TextboxControl();
        statusText.setSize(30.0f, 1.0f);
        statusText.setPivot(0.5f, 0.5f);
        statusText.setCentered();
        statusText.setBackgroundColor(Color.TRANSPARENT);
        statusText.setText(getString(R.string.loading));
        // The status text rides in the grid's header and reads loading until onUpdate swaps in the
        // empty message.
        gridMenu.setHeader(statusText);
        addControl(gridMenu);

        final ContentResolver resolver = getResourcesManager().getContext().getContentResolver();
        new Thread(new Runnable() {
            @Override
            public void run() {
                foundImages = findImages(resolver);
            }
        }).start();
    }

    @Override
    public void onUpdate(long elapsedMillis) {
        super.onUpdate(elapsedMillis);
        // The volatile field is read once into a local so the check and the swap use the same
        // list.
        final ArrayList<ImageItem> found = foundImages;
        if (found != null) {
            foundImages = null;
            images = found;
            // Shown by the grid only while it has no items.
            statusText.setText(getString(R.string.empty));
            gridMenu.requestLayout();
        }
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        final ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(0, R.drawable.home_normal, R.drawable.home_pressed, getString(R.string.actionbar_home)));
        return actions;
    }

    @Override
    public void onActionClicked(int actionId) {
        super.onActionClicked(actionId);
        if (actionId == 0) {
            dismiss();
        }
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Control createControl() {
        final ImageControl imageControl = new ImageControl();
        imageControl.setOnClickListener(this);
        return imageControl;
    }

    @Override
    public void bindControl(Control control, int index) {
        // The item is taken at bind time, so the provider decodes the photo this cell was bound to
        // whenever it is later asked.
        final ImageItem item = images.get(index);
        // The uid is the list index that click reads back.
        control.setUid(index);
        ((ImageControl) control).setImageProvider(new ImageProvider() {
            @Override
            public Bitmap getImage() {
                return decodeThumbnail(item.filePath);
            }
        });
    }

    @Override
    public void click(Control control) {
        final GalleryFullImageScene scene = new GalleryFullImageScene(getSceneManager(), getResourcesManager(), getSoundManager());
        // The uid set in bindControl is the index into images, read back as an int.
        scene.setImage(images.get((int) control.getUid()));
        getSoundManager().playSound(1);
        show(scene);
    }

    /**
     * The middle square of the photo at about thumbnail size, so every cell shows its photo
     * undistorted; a file that does not decode shows the no-preview picture.
     */
    private Bitmap decodeThumbnail(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the bounds, without pixels, so the sample size can be chosen
        // from the full width and height.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Utilities.calculateInSampleSize(options, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        options.inJustDecodeBounds = false;
        // The second pass decodes the pixels shrunk by that sample size; a missing or non-image
        // file gives null.
        final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.no_preview);
        }
        // Crop a centred square of the shorter side; e.g. a decoded 1000 x 750 bitmap gives side
        // 750 with offsets (1000 - 750) / 2 = 125 and 0.
        final int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        final Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        // createBitmap may return the source itself when the crop covers the whole bitmap, so the
        // source is recycled only when a new one was made.
        if (square != bitmap) {
            bitmap.recycle();
        }
        return square;
    }
}
