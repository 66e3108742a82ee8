/*
 * Two int constants, 1 and 2, naming two kinds of drag data.
 */
package de.evlator.klack.model;

public interface DragDataType {
	public static final int DRAG_DATA_TYPE_CHANNEL = 1;
	public static final int DRAG_DATA_TYPE_CHANNELGROUP_CHANNEL = 2;
}
