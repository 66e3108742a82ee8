package de.evlator.ui.dnd;

/**
 * The data carried by a drag, available in one or more types (see DragDataType for the codes).
 */
public interface DragData {

    /**
     * @return true when the data is available as the given type
     */
    public boolean hasType(int type);

    /**
     * @return the data as the given type, or null when it is not available so
     */
    public Object getData(int type);
}
