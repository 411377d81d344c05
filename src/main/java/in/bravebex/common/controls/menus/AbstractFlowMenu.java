/*
 * Lays out a pool of variable-width item controls left to right, wrapping into rows up to the
 * adapter's maximum row count, starting at `firstIndex`. Setters only raise the `needsRebuild` or
 * `needsLayout` flags, and `onUpdate` acts on them: a rebuild replaces the pooled items and
 * optional secondary items and then forces a layout. A layout binds data from `firstIndex` onward
 * and records how many items fit on the first row and on the last completed row. `pageForward` and
 * `pageBack` use those counts to move `firstIndex`.
 */
package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.framework.ResourcesManager;

import java.util.ArrayList;

/**
 * Control to show and navigate through items like Flow Menu
 * 
 */
public class AbstractFlowMenu<T extends Control> extends FrameLayout {
	private float spacing = 0.1f;

	private float itemHeight = 1;

	private float itemWidth = 1;
	private boolean needsRebuild = true;
	private boolean needsLayout = true;
	private boolean showSecondary = false;

	private int firstIndex = 0;
	private int firstRowCount = 0;
	private int lastRowCount = 0;

	private IMenuAdapterWithVariableLengthItems<T> adapter = null;
	private ArrayList<T> items = null;
	private ArrayList<Control> secondaryItems = null;
	private RectangleControl background = null;

	public AbstractFlowMenu(ResourcesManager resourcesManager) {
		super(resourcesManager);
	}

	public void setSpacing(float value) {
		this.spacing = value;
	}

	public void setAdapter(IMenuAdapterWithVariableLengthItems<T> collectionAdapter) {
	    if (adapter != collectionAdapter) {
	        needsRebuild = true;
	    }

	    this.adapter = collectionAdapter;
	}

	public void setFirstIndex(int value) {
	    if (firstIndex != value) {
	        firstIndex = value;

	        invalidateLayout();
	    }
	}

	public void setItemHeight(float value) {
		this.itemHeight = value;
	}

	/**
	 * Secondary items are created only during a rebuild, so turning this on afterwards shows
	 * nothing until `invalidateItems` runs.
	 */
	public void setShowSecondary(boolean showSecondary) {
		this.showSecondary = showSecondary;
	}

	public void invalidateLayout() {
	    needsLayout = true;
	}

	public void invalidateItems() {
	    needsRebuild = true;
	}

	@Override
	public void onUpdate(long elapsedRealtime) {
		super.onUpdate(elapsedRealtime);

		if (adapter != null) {
			if (needsRebuild) {
			    needsRebuild = false;

			    // The old pool is destroyed, recycled and removed before new items are created, so
			    // no stale control stays attached to the layout.
			    if (items != null) {
	                for (T item : items) {
	                    adapter.destroyItem(item);
	                    adapter.recycleItem(item);
	                    removeControl(item);
	                }
	            }

			    items = new ArrayList<>();
			    int rows = adapter.getMaxRows();
				// The pool size is the maximum rows times the item slots that fit across the
				// width; for example, 2 rows, width 10, `itemWidth` 1 and spacing 0.1 give 2 *
				// (int)(10 / 1.2) = 2 * 8 = 16 items.
				int count = rows * (int)(getWidth() / (itemWidth + 2 * spacing));

				for (int i = 0; i < count; i++) {
					T item = adapter.createItem(itemHeight - 2 * spacing);
					item.setDisableWhenTransparent(true);
					item.setVisible(false);
					items.add(item);
					addControl(item);
				}

				if (showSecondary) {
					if (secondaryItems != null) {
						for (Control item : secondaryItems) {
							removeControl(item);
						}
					}
					secondaryItems = new ArrayList<>();

					for (int i = 0; i < count; i++) {
						Control item = adapter.createSecondaryItem();
						item.setVisible(false);
						secondaryItems.add(item);
						addControl(item);
					}
				}

				needsLayout = true;
			}

			if (needsLayout) {
			    needsLayout = false;

			    // Every pooled item is hidden and released before rebinding, so items that are not
			    // reached below stay invisible.
			    for (T item : items) {
					item.setVisible(false);
	                adapter.destroyItem(item);
	            }

				if (secondaryItems != null) {
					for (Control item : secondaryItems) {
						item.setVisible(false);
					}
				}

			    int rows = adapter.getMaxRows();
			    int start = firstIndex;
			    int count = adapter.getItemCount();
			    float posX = spacing;
			    int posY = 0;
			    int startRow = 0;
			    T item = null;
			    int i = 0;

				for (; i < items.size() && start < count; i++, start++) {
					item = items.get(i);
					adapter.bindItem(item, start);

			        // An item wraps when its right edge plus a trailing spacing would pass the
			        // width. `firstRowCount` is set only on the first wrap; otherwise it keeps its
			        // earlier value. `lastRowCount` counts the items of the row just finished.
			        if (item.getWidth() + posX + spacing > getWidth()) {
			            if (posY == 0) {
			                firstRowCount = i;
			            }

			            lastRowCount = i - startRow;

						posX = spacing;
						posY++;
						startRow = i;

						// The item that overflowed the last allowed row is already bound but is
						// never made visible.
						if (posY >= rows) {
							break;
						}

						// The previous item ended its row, so the secondary control placed after
						// it is hidden.
						if (showSecondary && secondaryItems != null && i > 0) {
							Control secondaryItem = secondaryItems.get(i - 1);
							if (secondaryItem != null) {
								secondaryItem.setVisible(false);
							}
						}
					}
					float y = (itemHeight + 2 * spacing) * posY;

					item.setX(posX);
			        item.setY(y);
					item.setVisible(true);

			        posX += item.getWidth() + spacing;

					// `posX` is rounded up to a whole unit, and half of that rounding centres the
					// item in the widened slot; for example, `posX` 3.3 gives a shift of 0.7, the
					// item moves 0.35 right, and `posX` becomes 4.
					float shift = (float) (Math.ceil(posX) - posX);
					item.setX(item.getX() + shift / 2);
					posX += shift;

					if (showSecondary && secondaryItems != null) {
						Control secondaryItem = secondaryItems.get(i);
						if (secondaryItem != null) {
							secondaryItem.setPosition(posX, y, item.getZ());
							secondaryItem.setPivot(item.getPivotX(), item.getPivotY());
							secondaryItem.setVisible(true);

			                posX += secondaryItem.getWidth();
			            }
			        }

			        posX += spacing;
				}

			    // Index `i - 1` is the last placed item, whether the loop broke on the row limit
			    // or ran out, so its trailing secondary is hidden.
			    if (i > 0 && showSecondary && secondaryItems != null) {
			        Control secondaryItem = secondaryItems.get(i - 1);
			        secondaryItem.setVisible(false);
			    }
			}
		}
	}

	/**
	 * Advances by the first row's item count, so each call moves forward by one row of the current
	 * layout; it needs a non-null adapter.
	 */
	public void pageForward() {
        if (firstIndex + firstRowCount < adapter.getItemCount()) {
            firstIndex += firstRowCount;
            needsLayout = true;
        }
	}

	/**
	 * Steps back by the last completed row's count, clamped at zero.
	 */
	public void pageBack() {
        if (firstIndex > 0) {
            firstIndex = Math.max(0, firstIndex - lastRowCount);
            needsLayout = true;
        }
	}

	/**
	 * The adapter creates items of a given height-derived size, binds data by position, and
	 * supplies the row limit and the optional secondary controls.
	 */
	public interface IMenuAdapterWithVariableLengthItems<T extends Control> {
		int getItemCount();

		T createItem(float width);

		void destroyItem(T item);

		void bindItem(T item, int position);

		void recycleItem(T item);

		int getMaxRows();

		Control createSecondaryItem();
	}
}
