package de.evlator.klack.model;

/**
 * Used to indicate the result of a list modification.
 */
public enum ModificationResult {
	/** Indicates a failure during modification. */
	Failure,
	
	/** Indicates that no modification was done on the content. */
	Nothing,
	
	/** Indicates a change on an item of the list. */
	Changed,
	
	/** Indicates the removal of an item of the list. */
	Removed,
	
	/** Indicates insertion of an item into the list. */
	Added
}
