/*
 * Shows a loaded image in one ImageView found by id, either as it is or with an icon drawn over
 * its middle area. Drawables go straight into the view. Bitmaps are copied onto a new canvas, and
 * the icon is painted within fractional bounds that setFractions can change. Both paths then ask
 * the view control to inflate and become visible.
 */
package com.bravebex.video.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.framework.ResourcesManager

class ImageLoaderByViewIdWithIcon constructor(
    resourcesManager: ResourcesManager,
    private val viewId: Int,
    private val iconId: Int
) : PicassoImageLoader(resourcesManager) {

    /**
     * These are the icon bounds as fractions of width and height. The defaults place it in the
     * middle 20% horizontally and the middle 40% vertically.
     */
    private var fractionLeft = 0.4f
    private var fractionRight = 0.6f
    private var fractionTop = 0.3f
    private var fractionBottom = 0.7f

    override fun onDrawableReady(viewControl: ViewControl, image: Drawable) {
        try {
            val imageView = viewControl.findViewById(viewId) as? ImageView
            imageView?.setImageDrawable(image)
        } catch (e: NoSuchFieldError) {
            e.printStackTrace()
        }

        viewControl.requestInflate()
        viewControl.setVisible(true)
    }

    override fun onBitmapReady(viewControl: ViewControl, image: Bitmap) {
        // The copy uses RGB_565, so any transparency in the source is lost.
        val resultBitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.RGB_565)
        val canvas = Canvas(resultBitmap)
        canvas.drawBitmap(image, 0f, 0f, null)

        try {
            val d = ContextCompat.getDrawable(resourcesManager.context, iconId)!!
            // For a 1000x500 image the defaults give bounds of left 400, top 150, right 600 and
            // bottom 350.
            d.setBounds((canvas.width * fractionLeft).toInt(),
                (canvas.height * fractionTop).toInt(),
                (canvas.width * fractionRight).toInt(),
                (canvas.height * fractionBottom).toInt())

            d.draw(canvas)
            val imageView = viewControl.findViewById(viewId) as? ImageView
            imageView?.setImageBitmap(resultBitmap)
        } catch (e: NoSuchFieldError) {
            e.printStackTrace()
        }

        viewControl.requestInflate()
        viewControl.setVisible(true)
    }

    fun setFractions(fractionLeft: Float, fractionRight: Float, fractionTop: Float, fractionBottom: Float){
        this.fractionLeft = fractionLeft
        this.fractionRight = fractionRight
        this.fractionTop = fractionTop
        this.fractionBottom = fractionBottom
    }
}
