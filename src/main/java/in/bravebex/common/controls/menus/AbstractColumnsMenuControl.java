package in.bravebex.common.controls.menus;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.OnControlTouch;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.TouchInfo;
import in.bravebex.common.framework.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Scrolling menu that stacks columnCount items vertically in each column and shows about rowCount
 * columns. It keeps a fixed pool of controls and rebinds them as the window moves, instead of
 * creating one control per data item.
 */
public class AbstractColumnsMenuControl<T extends Control> extends FrameLayout implements OnControlTouch {
	protected final static String TAG = AbstractColumnsMenuControl.class.getSimpleName();

	/**
	 * Arguments for the transparency and Z curves
	 */
	private float[] curveT;
	/**
	 * Transparency like function. As an argument will be used distance from center
	 */
	private float[] alphaCurve;
	/**
	 * Table of Z offsets for arguments
	 */
	private float[] zCurve;

	// for adapter
	/**
	 * Cell's width
	 */
	private float cellWidth = 5;
	/**
	 * Cell’s height of seated item
	 */
	private float cellHeight = 6;
	/**
	 * Size of gap between items
	 */
	private float cellGap = 0.5f;

	// scaling curve
	/**
	 * Scale values from the side to the center and back
	 */
	private float scaleCurve[] = new float[]{0.8f, 1f, 0.8f};
	/**
	 * Arguments for the scale curve
	 */
	private float scaleCurveT[] = new float[]{0, 0.5f, 1};

	/**
	 * Adapter for data
	 */
	private AbstractMenuAdapter<T> adapter = null;

	/**
	 * A flag indicating that it is necessary to perform a redraw control
	 */
	private boolean needsLayout = false;
	/**
	 * Flag indicating that it is necessary to perform a repeat refresh
	 */
	private boolean needsUpdate = false;

	/**
	 * Column index the menu scrolls to
	 */
	private int currentIndex = 0;
	/**
	 * Column index the window is currently positioned at
	 */
	protected int windowStart = -1;
	/**
	 * Start index of window with controls
	 */
	private int visibleStart = -1;
	/**
	 * Stop index of window with controls
	 */
	private int visibleEnd = -1;

	/**
	 * scale for focused item
	 */
	private float focusScale = 0.05f;

	// internals
	/**
	 * Current offset on X axis of the window. Used for page scrolling.
	 */
	private float scrollOffset = 0;
	/**
	 * Scrolling speed
	 */
	private float scrollSpeed = 13;
	/**
	 * Number of columns in current size
	 */
	private int columnCount = 0;
	/**
	 * Number of rows in current size
	 */
	private int rowCount = 0;
	/**
	 * Number of rows of data
	 */
	private int totalRows = 0;
	/** Number of data items at the last layout */
	private int itemCount = 0;

	/**
	 * The minimum number of items that can be displayed on the screen at the same time
	 */
	private int minItemCount = 0;

	/**
	 * Pool slot for data item i is (i / columnCount - visibleStart) * columnCount + i %
	 * columnCount. Rotation keeps slot 0 on the first visible column.
	 */
	private ArrayList<T> items = null;
	/**
	 * Data item indices to rebind. Guarded by lock, because markItemDirty may run outside the
	 * update loop.
	 */
	private HashSet<Integer> dirtyItems = new HashSet<>();

	private final Object lock = new Object();

	public AbstractColumnsMenuControl(ResourcesManager resourcesManager) {
		super(resourcesManager);

		// The three curves must stay the same length, because interpolateTable reads them
		// pairwise. onUpdate replaces curveT on every layout.
		curveT = new float[]{0, 0, 0.5f, 1, 1};
		alphaCurve = new float[]{0, 0.65f, 1, 0.65f, 0};
		zCurve = new float[]{4, 3, 0, 3, 4};
	}

	/**
	 * Set cell's size
	 * 
	 * @param width
	 *            cell's width
	 * @param height
	 *            cell's height
	 */
	public void setCellSize(float width, float height) {
		this.cellHeight = height;
		this.cellWidth = width;
		needsLayout = true;
	}

	/**
	 * Set gap size
	 * 
	 * @param value
	 *            size in scene units
	 */
	public void setGap(float value) {
		this.cellGap = value;
		needsLayout = true;
	}

	/**
	 * Minimum items count that can displayed on UI.
	 * 
	 * @param value minimum items
	 */
	public void setMinItemCount(int value) {
		minItemCount = value;
	}

	/**
	 * Set distance multiplier for setting Z coordinate. Zero (0) will flatten UI to one plain.
	 * 
	 * @param curve
	 *            curve for Z coordinate
	 */
	public void setZCurve(float[] curve) {
		zCurve = curve;
	}

	@Override
	public void onUpdate(long elapsedRealtime) {
		super.onUpdate(elapsedRealtime);

		// not yet attached
		if (adapter == null) {
			return;
		}

		boolean forceFullLayout = false;
		if (needsLayout) {
			needsLayout = false;
			columnCount = adapter.getColumnCount();
			rowCount = adapter.getRowCount();


			alphaCurve = new float[]{0, 0.65f, 1, 0.65f, 0};
			// Example: rowCount 3 gives d = 0.2 and curveT {0, 0.2, 0.5, 0.8, 1}, so alpha is 0.65
			// at 20% and 80% of the widened span.
			float d = 1f / (float) (rowCount + 2);
			curveT = new float[]{0, d, 0.5f, 1 - d, 1};

			// Ceiling division. 10 items in columns of 3 give 4 data columns.
			totalRows = (adapter.getItemCount() + columnCount - 1) / columnCount;
			// Two spare columns cover partly visible edge columns while scrolling. Example:
			// rowCount 3 and columnCount 2 give 10 controls, unless minItemCount is larger.
			int count = Math.max(minItemCount, (rowCount + 2) * columnCount);

			// The pool is rebuilt only when its size changes. The focus reference is cleared
			// before each control is destroyed, so focus scaling never points at a removed
			// control.
			if (items == null || items.size() != count) {
				if (items != null) {
					for (T item : items) {
						if (item == focusedControl) {
							focusedControl = null;
						}
						adapter.destroyItem(item);
						removeControl(item);
					}
				}

				items = new ArrayList<>();
				for (int i = 0; i < count; i++) {
					T item = adapter.createItem(cellWidth - cellGap, cellHeight - cellGap);
					item.setDisableWhenTransparent(true);
					item.setAlpha(0f);
					addControl(item);
					items.add(item);
				}

				currentIndex = 0;
				windowStart = -1;
				visibleStart = -1;
				visibleEnd = -1;
				scrollOffset = 0;
			} else if (adapter.getItemCount() != itemCount) {
				for (T item : items) {
					item.setOnFocusListener(null);
					item.setOnTouchListener(null);
					focusedControl = null;
					adapter.recycleItem(item);
				}
				synchronized (lock) {
					dirtyItems.clear();
				}

				currentIndex = 0;
				windowStart = -1;
				visibleStart = -1;
				visibleEnd = -1;
				scrollOffset = 0;
			}

			itemCount = adapter.getItemCount();
			needsUpdate = itemCount > 0;
			forceFullLayout = true;
		}

		// Keeps running until the window has reached currentIndex and the slide offset is zero,
		// even with no new request.
		if (needsUpdate || windowStart >= 0 && (currentIndex != windowStart || scrollOffset != 0)) {
			// A pending direction is applied once and then cleared. Bounds are checked again here
			// because totalRows may have shrunk since the request.
			if (scrollDirection == 1 && currentIndex + 1 < totalRows) {
				currentIndex++;
			} else if (scrollDirection == -1 && currentIndex > 0) {
				currentIndex--;
			}
			scrollDirection = 0;

			if (totalRows > 0) {
				// limit 1 second to skip too long animation
				long left = Math.min(1000, elapsedRealtime);
				// A zero-time step applies the initial window or full layout before any movement.
				scrollStep(0, forceFullLayout);
				// Leftover time carries into further steps, so one long frame can move across
				// several columns.
				do {
					left = scrollStep(left, false);
				} while (left > 0);
			}

			// rebind visible items after a full layout
			if (forceFullLayout && visibleStart < visibleEnd) {
				int cnt = adapter.getItemCount();
				for (int idx = 0; idx < cnt; idx++) {
					int row = idx / columnCount;
					if (row < visibleStart || row >= visibleEnd) {
						continue;
					}

					int cell = idx - visibleStart * columnCount;
					if (cell < 0) {
						continue;
					} else if (cell >= items.size()) {
						break;
					}

					T item = items.get(cell);
					adapter.bindItem(item, idx);
				}
			}

			// update dirty layouts
			synchronized (lock) {
				if (!dirtyItems.isEmpty()) {
					for (Integer id : dirtyItems) {
						int row = id / columnCount;
						if (row < visibleStart || row >= visibleEnd) {
							continue;
						}

						int cell = id - visibleStart * columnCount;
						if (cell < 0 || cell >= items.size()) {
							continue;
						}

						T item = items.get(cell);
						adapter.bindItem(item, id);
					}
					dirtyItems.clear();
				}
				needsUpdate = false;
			}
		}
	}

	/**
	 * Do one continuous step of scrolling.
	 *
	 * @param elapsed time elapsed
	 * @param forceFullLayout reposition all items even if nothing scrolled
	 *
	 * @return left time to animate
	 */
	private long scrollStep(long elapsed, boolean forceFullLayout) {
		long left = 0;
		int redraw = 0;

		// set initial top left page
		if (windowStart == -1) {
			windowStart = 0;
			int cols = (rowCount + 1) / 2;
			scrollOffset = cols * cellWidth;

			updateVisibleRange(0, cols);

			redraw = 1;
		} else if (forceFullLayout || windowStart != currentIndex || scrollOffset != 0) {
			redraw = 1;
			// A new one-column step begins only after the previous offset has reached zero. The
			// column then slides in from ±cellWidth.
			if (scrollOffset == 0) {
				if (currentIndex > windowStart) {
					windowStart++;
					scrollOffset = cellWidth;
				} else if (currentIndex < windowStart) {
					windowStart--;
					scrollOffset = -cellWidth;
				}

				int cols = (rowCount + 1) / 2;
				// The window spans cols columns on each side of windowStart, clamped to the data.
				updateVisibleRange(Math.max(0, windowStart - cols), Math.min(totalRows, windowStart + cols));
			}

			// Distance covered this step. Example: 100 ms at speed 13 moves 1.3 units.
			float speed = ((float) elapsed / 1000f) * scrollSpeed;
			if (Math.abs(scrollOffset) == speed) {
				scrollOffset = 0;
			} else if (Math.abs(scrollOffset) < speed) {
				// Unused time is returned. Example: an offset of 0.5 with speed 1.3 leaves (0.8 *
				// 1000) / 13 ≈ 61 ms for the next step.
				left = (int) (((speed - Math.abs(scrollOffset)) * 1000f) / scrollSpeed);
				scrollOffset = 0;
			} else {
				scrollOffset = scrollOffset + (scrollOffset > 0 ? -speed : speed);
			}
		}

		if (!forceFullLayout && redraw == 0) {
			// nothing to do
			return left;
		}

		float cy = getHeight()/2f;
		float cx = getWidth()/2f;

		float left1 = cellWidth /2;
		float right1 = getWidth() - cellWidth /2;
		// When the control is narrower than one cell, the scale range falls back to a width
		// derived from rowCount.
		if (left1 >= right1) {
			right1 = (cellWidth - 0.5f) * rowCount;
		}

		// Draws total + 1 columns. total is at most 2 * ((rowCount + 1) / 2), so this fits the
		// rowCount + 2 pooled columns.
		int total = visibleEnd - visibleStart;
		int idx = 0;
		for (int x = 0; x <= total; ++x) {
			float courux = scrollOffset + cx + (visibleStart + x - windowStart)* cellWidth;

			// scale clamp
			float ups = Math.min(1, Math.max(0, Utilities.interpolateFloat(courux, left1, right1, 0, 1)));
			// transparency and Z clamp, one cell wider on each side
			float f = Math.min(1, Math.max(0, Utilities.interpolateFloat(courux, left1 - cellWidth, right1 + cellWidth, 0, 1)));

			float alpha = Utilities.interpolateTable(alphaCurve, curveT, f);
			float z = Utilities.interpolateTable(zCurve, curveT, f);
			float s = Utilities.interpolateTable(scaleCurve, scaleCurveT, ups);

			float hh = cellHeight * s;

			float y = cy - ((float)columnCount * hh / 2f);
			for (int sz = 0; sz < columnCount; sz++) {
				T item = items.get(idx++);
				item.setPosition(courux, y + (float)(sz + 0.5f) * hh, z);
				item.setAlpha(alpha);
				// The focus bonus is added again because setScale here would otherwise drop it.
				item.setScale(s + ((item == focusedControl) ? focusScale : 0));
			}
		}

		return left;
	}

	/**
	 * Update columns visible window
	 *
	 * @param fromColumn from column
	 * @param toColumn to column
	 */
	private void updateVisibleRange(int fromColumn, int toColumn) {
		// First call: every pool slot is bound or released from scratch. Slots past cols columns
		// or past the data end lose their listeners and are recycled.
		if (visibleStart == -1 || visibleEnd == -1) {
			int cols = toColumn - fromColumn;
			int cnt = adapter.getItemCount();
			int base = windowStart * columnCount;
			int cell = 0;
			for (int col = 0; col < rowCount + 2; col++) {
				for (int row = 0; row < columnCount; row++) {
					T item = items.get(cell);

					if (col < cols && base + cell < cnt) {
						item.setOnFocusListener(focusListener);
						item.setOnTouchListener(this);
						adapter.bindItem(item, base + cell);
						synchronized (lock) {
							dirtyItems.remove(base + cell);
						}
					} else {
						item.setOnFocusListener(null);
						item.setOnTouchListener(null);
						if (item == focusedControl) {
							focusedControl = null;
						}
						adapter.recycleItem(item);
					}
					cell++;
				}
			}

			visibleStart = fromColumn;
			visibleEnd = toColumn;
		} else {
			// Later calls touch only the columns entering or leaving. The end is handled first,
			// while slot offsets still follow the old visibleStart.
			int dstart = fromColumn - visibleStart;
			int dend = toColumn - visibleEnd;

			int cnt = adapter.getItemCount();
			// New trailing columns go into the slots right after the current visible ones.
			if (dend > 0) {
				int cell = (visibleEnd - visibleStart) * columnCount;
				int cell0 = 0;

				for (int col = 0; col < dend; col++) {
					int base = (visibleEnd + col) * columnCount;

					for (int row = 0; row < columnCount; row++) {
						T item = items.get(cell + cell0);
						if (base + cell0 < cnt) {
							item.setOnFocusListener(focusListener);
							item.setOnTouchListener(this);
							adapter.bindItem(item, base + cell0);
							synchronized (lock) {
								dirtyItems.remove(base + cell0);
							}
						} else {
							break;
						}
						cell0++;
					}
				}
			} else if (dend < 0) {
				// Dropped trailing columns are released from the highest used slot downward.
				int sub = -dend;
				int cell = (visibleEnd - visibleStart + sub) * columnCount - 1;

				for (int col = 0; col < sub; col++) {
					for (int row = 0; row < columnCount; row++) {
						T item = items.get(cell);
						item.setOnFocusListener(null);
						item.setOnTouchListener(null);
						adapter.recycleItem(item);
						cell--;
					}
				}
			}

			if (dstart < 0) {
				int sub = -dstart;

				// Rotating right moves the spare slots from the end to the front, where the new
				// leading columns are bound.
				Collections.rotate(items, columnCount * sub);

				int cell1 = 0;
				for (int col = 0; col < sub; col++) {
					int base = (fromColumn + col) * columnCount;
					for (int row = 0; row < columnCount; row++) {
						T item = items.get(cell1);

						if (base + cell1 < cnt) {
							item.setOnFocusListener(focusListener);
							item.setOnTouchListener(this);
							adapter.bindItem(item, base + cell1);
							synchronized (lock) {
								dirtyItems.remove(base + cell1);
							}
						} else {
							break;
						}
						cell1++;
					}
				}
			} else if (dstart > 0) {
				int cell1 = 0;

				for (int col = 0; col < dstart; col++) {
					for (int row = 0; row < columnCount; row++) {
						T item = items.get(cell1);
						item.setOnFocusListener(null);
						item.setOnTouchListener(null);
						adapter.recycleItem(item);
						cell1++;
					}
				}

				// Released leading slots are rotated to the end, so slot 0 again belongs to
				// visibleStart.
				Collections.rotate(items, -dstart * columnCount);
			}

			visibleStart = fromColumn;
			visibleEnd = toColumn;
		}
	}

	/**
	 * Set item's adapter
	 * 
	 * @param collectionAdapter
	 *            adapter providing the items
	 */
	public void setAdapter(AbstractMenuAdapter<T> collectionAdapter) {
		// Passing the same adapter again does not relayout. Use invalidateLayout for that.
		if (adapter != collectionAdapter) {
			needsLayout = true;
		}
		this.adapter = collectionAdapter;
	}

	/**
	 * Get current column index
	 *
	 * @return column index
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Get actual window start.
	 *
	 * @return window start index
	 */
	public int getWindowStart() {
		return windowStart;
	}

	/**
	 * Force scroll forward
	 */
	public void scrollForward() {
		// Only one column per request. The request is applied on the next update.
		if (currentIndex + 1 < totalRows) {
			scrollDirection = 1;
			needsUpdate = true;
		}
	}

	/**
	 * Force scroll back
	 */
	public void scrollBackward() {
		if (currentIndex > 0) {
			scrollDirection = -1;
			needsUpdate = true;
		}
	}

	/**
	 * Force rebuild layout and update items
	 */
	public void invalidateLayout() {
		needsLayout = true;
	}

	/**
	 * Invalidate item
	 *
	 * @param index item index
	 */
	public void markItemDirty(int index) {
		// Needs the lock because dirtyItems is read and cleared in onUpdate.
		synchronized (lock) {
			dirtyItems.add(index);
			needsUpdate = true;
		}
	}

	/**
	 * Simple go backward if we have stop at current position.
	 */
	public void snapBackward() {
		// Acts only when the window has settled, so repeated gestures do not queue extra steps.
		if (getCurrentIndex() == getWindowStart()) {
			scrollBackward();
		}
	}

	/**
	 * Simple go forward if we have stop at current position.
	 */
	public void snapForward() {
		if (getCurrentIndex() == getWindowStart()) {
			scrollForward();
		}
	}

	@Override
	public boolean onTouchEvent(@NonNull TouchInfo info, @Nullable Control target) {
		boolean handled;

		// Only pointer id 6 is handled here. In phase 2, after more than 300 ms since down, a
		// position more than 0.2 from 0.5 steps one column.
		if (info.getPointerId() == 6) {
			handled = true;

			if (info.getPhase() == 2) {
				// movement
				if (info.getTimestamp() - info.getDownTime() > 300) {
					float v = info.getPosX() - 0.5f;
					if (v <= -0.2f) {
						snapBackward();
					} else if (v >= 0.2f) {
						snapForward();
					}
				}
			}
		} else {
			handled = super.onTouchEvent(info, target);
		}

		return handled;
	}

	/**
	 * Scroll direction
	 */
	private int scrollDirection = 0;
	private Control focusedControl = null;
	private OnControlFocus focusListener = new OnControlFocus() {
		@Override
		public void onFocusGained(Control control) {
			// Only one control carries the focus bonus at a time. It is removed only from that
			// same control, which keeps the scales balanced.
			if (focusedControl == null && focusScale != 0) {
				focusedControl = control;
				control.setScale(control.getScale() + focusScale);
			}
		}

		@Override
		public void onFocusLost(Control control) {
			if (focusedControl == control) {
				focusedControl = null;
				control.setScale(control.getScale() - focusScale);
			}
		}
	};
}
