/*
 * Only narrows the wrapped item adapter's types to image items and image item adapters.
 */
package de.evlator.klack.model.session;

import de.evlator.klack.model.AbstractImageItem;

public class AbstractWrappedImageItemAdapter<T extends AbstractImageItem<T>, U extends AbstractImageItemAdapter<T>> extends AbstractWrappedItemAdapter<T, U> {

}
