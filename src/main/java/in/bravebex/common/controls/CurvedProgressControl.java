/*
 * Builds a curved progress bar from three children: a two-textured arc that shows the filled part,
 * a taller invisible curved strip that takes cursor focus, and a thumb image. The arc and the
 * strip share the same arc angle, radius, pivot and position. Focus events from the strip move the
 * thumb to the cursor's fraction along the arc, and the thumb is hidden again when focus leaves.
 * init must run before updateProgress, which writes into the arc.
 */
package in.bravebex.common.controls;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.R;
import in.bravebex.common.framework.ResourcesManager;

public class CurvedProgressControl extends FrameLayout implements OnControlFocus {
	private CurvedDoubleImageControl arcControl;
	private ImageControl thumbControl;
	private CurvedRectangleControl rectangleControl;
	/**
	 * Shared by arcControl and rectangleControl so that the hit strip and the drawn arc bend
	 * alike.
	 */
	private double arcAngle = 1.2566370614359172;
	private float radius = 15;
	
	public CurvedProgressControl(ResourcesManager resourcesManager) {
		super(null, resourcesManager, null);
		setForcedFocus(true);
		setFocusEventsMode(1);
	}
	
	public void updateProgress(int progress, int duration) {
		// A progress equal to duration leaves the fill as it was. Otherwise the fraction is
		// clamped to 0..1: for example, 30 of 120 gives 0.25, and a zero duration gives 0.
		if(progress != duration)
			arcControl.setProgress((float)(Math.max(0, Math.min(1, duration == 0 ? 0 : progress / (double)duration ))));
	}
	public void init() {
		super.init();
		Resources res = getResourcesManager().getResources();
		Bitmap bm1 = BitmapFactory.decodeResource(res, R.drawable.progress_background);
		Bitmap bm2 = BitmapFactory.decodeResource(res, R.drawable.progress_background_select);
		float controlWidth = getWidth();
		float controlHeight = getHeight();
		float x = controlWidth / 2;
		float y = controlHeight / 2;
		// Applies the background bitmap's aspect ratio to the control width: a 400 by 20 bitmap on
		// width 8 gives a height of 0.4.
		float arcHeight = bm1.getHeight() * controlWidth / bm1.getWidth();
		
		arcControl = new CurvedDoubleImageControl();
		arcControl.setArcAngle(arcAngle);
		arcControl.setSize(controlWidth, arcHeight);
		arcControl.setRadius(radius);
		arcControl.setPivot(0.5f, 0.5f);
		arcControl.setPosition(x, y, 0);
		arcControl.setFocusable(false);
		arcControl.setSortIndex(sortIndex);
		arcControl.setClickable(false);
		arcControl.loadTextures(bm1, bm2);
		arcControl.setProgress(0);
		// Both bitmaps are recycled right after loadTextures, and nothing else here keeps a
		// reference to them.
		bm1.recycle();
		bm2.recycle();
		
		addControl(arcControl);
		
		rectangleControl = new CurvedRectangleControl();
		rectangleControl.setArcAngle(arcAngle);
		rectangleControl.setSize(getWidth(), getHeight());
		rectangleControl.setPosition(x, y, 0);
		rectangleControl.setRadius(radius);
		rectangleControl.setSortIndex(sortIndex);
		rectangleControl.setClickable(false);
		rectangleControl.setForcedFocus(true);
		rectangleControl.setFocusEventsMode(1);
		rectangleControl.setPivot(0.5f, 0.5f);
		// Alpha 0 keeps the strip from drawing, since its onDraw skips any alpha below 0.01, while
		// it still answers hit tests and focus.
		rectangleControl.setAlpha(0);
		rectangleControl.setOnFocusListener(this);
		
		addControl(rectangleControl);
		
		thumbControl = new ImageControl();
		thumbControl.setImageProvider(new ImageProvider() {
			@Override
			public Bitmap getImage() {
				// Decodes a new bitmap on each call.
				return BitmapFactory.decodeResource(res, R.drawable.progress_selector);
			}
		});
		
		// The thumb is 2.2 times the arc height, capped at the control height.
		float thumbSize = Math.min(controlHeight, arcHeight * 2.2f);
		
		thumbControl.setSize(thumbSize, thumbSize);
		// The thumb starts at the centre; onFocusGained moves it along the arc.
		thumbControl.setPosition(x, y, -0.2f);
		thumbControl.setSortIndex(sortIndex + 1);
		thumbControl.setPivot(0.5f, 0.5f);
		thumbControl.setFocusable(false);
		thumbControl.setClickable(false);

		addControl(thumbControl);
	}
	@Override
	public Control getFocus() {
		// Reports the whole bar, not a child, as the focused control.
		return this;
	}
	
	public double getProgressFromCursor()
	{
		Vector3d cursor = rectangleControl.getCursor();
		// Returns -1 when the strip's last hit test missed; otherwise it returns the fraction
		// along the arc.
		return cursor.z != -1 ? cursor.x : -1;
	}

	@Override
	public void onFocusGained(Control focusedControl) {
		// Only focus on the hit strip moves the thumb.
		if(rectangleControl != focusedControl)
			return;
		
		float progress = (float)getProgressFromCursor();
		
		if(progress != -1)
		{
			// Places the thumb on an arc whose arm is 0.1 shorter than the radius, offset by the
			// strip's position. It is then turned by the negated angle from the pivot column,
			// which is 0 at the centre.
			Vector3d arcPoint = arcControl.getArcPoint(progress, radius - 0.1f);
			thumbControl.setX(rectangleControl.getX() + (float)arcPoint.x);
			thumbControl.setY(rectangleControl.getY() + (float)arcPoint.y);
			thumbControl.setZ(rectangleControl.getZ() + (float)arcPoint.z);
			double angle = arcControl.getAngleAt(progress);
			thumbControl.setPostRotation(0, -angle);
			thumbControl.setVisible(true);
		}
	}
	@Override
	public void onFocusLost(Control control) {
		// Hides the thumb only when the hit strip loses focus.
		if(rectangleControl == control)
			thumbControl.setVisible(false);
	}
	@Override
	public char[] getIndices() {
		return null;
	}

	@Override
	public int getIndicesCount() {
		return 0;
	}
}
