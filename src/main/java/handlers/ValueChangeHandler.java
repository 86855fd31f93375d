/*
 * Callbacks a list view makes for row selection, accessory taps and row actions, each told the
 * row's section and tag.
 */
package handlers;

/** Row events of a list view; data is the row's RowTag. */
public interface ValueChangeHandler {
    void onRowSelect(int section, Object data);

    void setSelectedRow(int row);

    /** didSelect picks the row's select action; otherwise its default action runs. */
    void onRowAccessory(int section, Object data, boolean didSelect);

    void onRowAction(int section, Object data);
}
