package de.evlator.klack.model;

/**
 * The {@link AbstractItem#update(AbstractItem)} results enumeration.
 */
public enum AbstractItemUpdate {

	/** The update has updated the item. */
	UPDATE,

	/** Nothing has changed. */
	SAME,

	/** The update failed. */
	FAILED

}
