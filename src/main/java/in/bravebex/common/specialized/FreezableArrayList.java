/*
 * Wraps an ArrayList behind a single monitor, the items list itself, so every operation is
 * synchronized. While frozen, add, remove and clear are recorded instead of applied, while reads
 * and sort still act on the current items. unfreeze replays the recorded changes in a fixed order,
 * clear, then adds, then removes, rather than in the order they were called.
 */
package in.bravebex.common.specialized;

import in.bravebex.common.utils.HLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * List with freeze mode.
 * While frozen, additions, removals and clears are deferred and applied when the list is unfrozen.
 * @param <E> element type
 */
public class FreezableArrayList<E> {

    private static final String logTag = FreezableArrayList.class.getName();

    /**
     * Also serves as the lock for the frozen flag, the pending lists and clearScheduled.
     */
    private final ArrayList<E> items = new ArrayList<>();
    private boolean frozen = false;

    private final ArrayList<E> pendingAdds = new ArrayList<>();
    private final ArrayList<E> pendingRemoves = new ArrayList<>();
    /**
     * A single flag, so several clears during one freeze count as one.
     */
    private boolean clearScheduled = false;

    public void add(E item) {
        synchronized (items) {
            if (frozen) {
                pendingAdds.add(item);
                HLog.debug(logTag, "Add during freezed");
            } else {
                items.add(item);
            }
        }
    }

    public void remove(E item) {
        synchronized (items) {

            if (frozen) {
                pendingRemoves.add(item);
                HLog.debug(logTag, "Remove during freezed");
            } else {
                // Outside a freeze only the first equal element is removed.
                items.remove(item);
            }
        }
    }

    public void clear() {
        synchronized (items) {

            if (frozen) {
                // Because the clear is replayed before the pending adds, items added while frozen
                // survive it. Example: frozen, add(x), clear(), then unfreeze leaves just [x].
                clearScheduled = true;
                HLog.debug(logTag, "Clear scheduled during freezed");
            } else {
                items.clear();
            }
        }
    }

    public int size() {
        synchronized (items) {
            return items.size();
        }
    }

    public void sort(Comparator<E> comparator) {
        synchronized (items) {
            Collections.sort(items, comparator);
        }
    }

    public boolean contains(E item) {
        synchronized (items) {
            return items.contains(item);
        }
    }

    public E get(int position) {
        synchronized (items) {
            return items.get(position);
        }
    }

    public boolean isEmpty() {
        synchronized (items) {
            return items.isEmpty();
        }
    }

    /**
     * Freezes do not nest: calling this twice still needs only one unfreeze.
     */
    public void freeze() {
        synchronized (items) {
            this.frozen = true;
        }
    }

    public void unfreeze() {
        synchronized (items) {
            // Pending changes are applied before the flag is cleared, both under the lock, so no
            // other call sees a half-applied state.
            applyPending();
            this.frozen = false;
        }
    }

    private void applyPending() {
        if (this.clearScheduled) {
            items.clear();
            this.clearScheduled = false;
        }
        if (!pendingAdds.isEmpty()) {
            items.addAll(pendingAdds);
            pendingAdds.clear();
        }

        if (!pendingRemoves.isEmpty()) {
            // removeAll drops every element equal to a pending one. Example: items [a, a] with
            // remove(a) while frozen ends as []; the same call outside a freeze leaves [a].
            items.removeAll(pendingRemoves);
            pendingRemoves.clear();
        }
    }
}
