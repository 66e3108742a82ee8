/*
 * Wraps an item adapter and exposes its item lookup; the two constructors start the wrapper empty
 * or around a given adapter.
 */
package de.evlator.klack.model.session;

import de.evlator.klack.model.AbstractItem;
import de.evlator.ui.util.WrappedAdapter;

public class AbstractWrappedItemAdapter<T extends AbstractItem<T>, U extends AbstractItemAdapter<T>> extends WrappedAdapter<T, U> {

    public AbstractWrappedItemAdapter ()
    {
        super();
    }

    public AbstractWrappedItemAdapter (final U pAdapter)
    {
        super(pAdapter);
    }

    /**
     * Returns -1 for a null item or when no adapter is wrapped; otherwise the wrapped adapter
     * gives the position.
     */
    public int getItemPosition (final T pItem)
    {
        if (pItem != null) {
            final U pAdapter = (U) getAdapter();
            if (pAdapter != null) {
                return pAdapter.getItemPosition(pItem);
            }
        }

        return -1;
    }

}
