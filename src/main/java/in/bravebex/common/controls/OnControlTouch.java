/*
 * Touch handler that receives the touch data and a control that may be null, and returns a
 * boolean.
 */
package in.bravebex.common.controls;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import in.bravebex.common.framework.TouchInfo;

public interface OnControlTouch {
    boolean onTouchEvent(@NonNull TouchInfo touchInfo, @Nullable Control control);
}
