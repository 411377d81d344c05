package com.bravebex.video.components

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.framework.ResourcesManager

/**
 * Puts each loaded image into the ImageView with viewId inside the control's layout, then
 * re-inflates the control and shows it.
 */
class ImageLoaderByViewId constructor(
    resourcesManager: ResourcesManager,
    private val viewId: Int
) : PicassoImageLoader(resourcesManager) {

    override fun onDrawableReady(viewControl: ViewControl, drawable: Drawable) {
        (viewControl.findViewById(viewId) as ImageView).setImageDrawable(drawable)
        viewControl.requestInflate()
        viewControl.setVisible(true)
    }

    override fun onBitmapReady(viewControl: ViewControl, bitmap: Bitmap) {
        (viewControl.findViewById(viewId) as ImageView).setImageBitmap(bitmap)
        viewControl.requestInflate()
        viewControl.setVisible(true)
    }
}
