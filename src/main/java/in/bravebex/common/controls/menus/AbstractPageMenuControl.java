package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.framework.ResourcesManager;

import java.util.ArrayList;

/**
 * Grid page menu with two control pools. On refresh the shown page is laid out and the spare pool
 * is bound in, then the pools swap roles.
 */
public class AbstractPageMenuControl<T extends Control> extends FrameLayout {
	/**
	 * Cell's width. Default is 5.
	 */
	private float cellWidth = 5;
	/**
	 * Cell’s height of seated item. Default is 6.
	 */
	private float cellHeight = 6;
	/**
	 * Size of gap between items. Default is 0.5.
	 */
	private float gap = 0.5f;
	/**
	 * Adapter for data
	 */
	protected AbstractPageMenuAdapter<T> adapter = null;
	/**
	 * A flag indicating that it is necessary to perform a redraw control
	 */
	protected boolean needsLayout = false;
	/**
	 * Flag indicating that it is necessary to perform a repeat refresh
	 */
	protected boolean needsRefresh = false;
	/**
	 * Index of the first item shown on the page.
	 */
	protected int firstItemIndex = 0;
	/**
	 * Main page items
	 */
	protected ArrayList<T> pageControls = null;
	/**
	 * Spare page items to make transition for page change
	 */
	protected ArrayList<T> spareControls = null;

	public AbstractPageMenuControl(ResourcesManager resourcesManager) {
		super(resourcesManager);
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

	public float getGap() {
		return gap;
	}

	/**
	 * Set gap size
	 * 
	 * @param value
	 *            size in scene units
	 */
	public void setGap(float value) {
		this.gap = value;
	}

	@Override
	public void onUpdate(long elapsedRealtime) {
		super.onUpdate(elapsedRealtime);

		// not yet attached
		if (adapter == null) {
			return;
		}

		if (needsLayout) {
			needsLayout = false;
			if (pageControls != null) {
				for (T item : pageControls) {
					adapter.recycleItem(item);
					removeControl(item);
				}
			}
			if (spareControls != null) {
				for (T item : spareControls) {
					adapter.recycleItem(item);
					removeControl(item);
				}
			}

			int columns = adapter.getColumnCount();
			// Each pool holds rows * columns controls, and both are created in the same loop.
			int count = adapter.getRowCount() * columns;

			pageControls = new ArrayList<>();
			spareControls = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				T item = adapter.createItem(cellWidth, cellHeight);
				item.setDisableWhenTransparent(true);
				item.setAlpha(0);
				pageControls.add(item);
				addControl(item);

				item = adapter.createItem(cellWidth, cellHeight);
				item.setDisableWhenTransparent(true);
				item.setAlpha(0);
				addControl(item);
				spareControls.add(item);
			}

			// A refresh is scheduled only when there is something to show.
			needsRefresh = (adapter.getItemCount() > 0);
		}

		if (needsRefresh) {
			float ldx = cellWidth + gap;
			float ldy = cellHeight + gap;
			int columns = adapter.getColumnCount();
			int rows = adapter.getRowCount();
			// Centres the grid, with each cell at (c + 0.5) * step. Example: 3 columns, cellWidth
			// 5 and gap 0.5 give a step of 5.5 and a grid 16.5 wide.
			float x0 = (getWidth() - ((float) columns * ldx)) / 2;
			float y0 = (getHeight() - ((float) rows * ldy)) / 2;

			needsRefresh = false;

			int idx = 0;
			for (T item : pageControls) {
				// "tag:visibled" marks controls bound on the shown page. Only those get
				// layoutItemOut, and the tag is removed.
				if (item.containsTag("tag:visibled")) {
					int r = idx / columns;
					int c = idx % columns;
					float x = x0 + ((float) c + 0.5f) * ldx;
					float y = y0 + ((float) r + 0.5f) * ldy;

					adapter.layoutItemOut(item, idx, x, y);

					item.removeTag("tag:visibled");
				}
				idx++;
			}

			// The outgoing controls become spare. The previous spare pool is bound for the new
			// page.
			ArrayList<T> tmp = pageControls;
			pageControls = spareControls;
			spareControls = tmp;

			int itemCount = adapter.getItemCount();
			if (itemCount > 0) {
				int item = 0;
				for (T control : pageControls) {
					if (firstItemIndex + item < itemCount) {
						int r = item / columns;
						int c = item % columns;
						float x = x0 + ((float) c + 0.5f) * ldx;
						float y = y0 + ((float) r + 0.5f) * ldy;

						adapter.bindItem(control, firstItemIndex + item, item);
						control.setX(x);
						control.setY(y);
						control.setAlpha(1);
						adapter.layoutItemIn(control, item, x, y);

						control.addTag("tag:visibled");
						item++;
					} else {
						break;
					}
				}
			}
		}
	}

	public AbstractPageMenuAdapter<T> getAdapter() {
		return adapter;
	}

	/**
	 * Set item's adapter
	 * 
	 * @param collectionAdapter
	 *            adapter providing the items
	 */
	public void setAdapter(AbstractPageMenuAdapter<T> collectionAdapter) {
		if (adapter != collectionAdapter) {
			needsLayout = true;
		}
		adapter = collectionAdapter;
	}

	/**
	 * Set first item to be placed on page
	 * @param value
	 *            items index
	 */
	public void setFirstItemIndex(int value) {
		if (firstItemIndex != value) {
			firstItemIndex = value;
			invalidatePage();
		}
	}

	/**
	 * Redraw current page
	 */
	public void invalidatePage() {
		needsRefresh = true;
	}

	/**
	 * Redraw all UI and items
	 */
	public void invalidateLayout() {
		needsLayout = true;
	}

	public int getPageCount() {
		int itemsPerPage = getItemsPerPage();
		// Ceiling division. 10 items at 6 per page give 2 pages.
		return (adapter.getItemCount() + itemsPerPage - 1) / itemsPerPage;
	}

	public int getCurrentPage() {
		int itemsPerPage = getItemsPerPage();
		// Rounds up. Example: firstItemIndex 7 at 6 per page reports page 2.
		return (firstItemIndex + itemsPerPage - 1) / itemsPerPage;
	}

	public int getItemsPerPage() {
		// At least 1, so the page divisions never divide by zero.
		return Math.max(1, adapter.getColumnCount() * adapter.getRowCount());
	}

	public int getFirstItemIndex() {
		return firstItemIndex;
	}

	public interface AbstractPageMenuAdapter<T extends Control> {
		int getColumnCount();
		int getRowCount();
		int getItemCount();

		T createItem(float width, float height);
		void destroyItem(T control);

		void recycleItem(T control);

		void bindItem(T control, int index, int visibleIndex);

		void layoutItemIn(T control, int visibleIndex, float px, float py);

		void layoutItemOut(T control, int visibleIndex, float px, float py);
	}

	public static abstract class SimplePageAdapter<T extends Control> implements AbstractPageMenuAdapter<T> {
	}
}
