/*
 * Relays changes from the wrapped table model to the sorter's listeners and chooses how much
 * sorting state to drop. Nothing is dropped when no sort is active, all of it goes on a structure
 * change, and a change to one cell in an unsorted column is sent on as an event at that cell's
 * view row.
 */
package com.sollavik.focus.common.ui;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

class SorterModelListener implements TableModelListener
{
    final TableSorter sorter;

    SorterModelListener(TableSorter sorter)
    {
        this.sorter = sorter;
    }

    @Override
    public void tableChanged(TableModelEvent event)
    {
        TableModelEvent viewEvent;
        // With no sort active, the view order equals the model order, so the event passes through
        // unchanged.
        if (!this.sorter.isSorting())
        {
            this.sorter.clearSortingState();
            this.sorter.fireTableChanged(event);
        }
        else if (event.getFirstRow() == -1)
        {
            // A first row of -1 is TableModelEvent.HEADER_ROW, which marks a structure change, so
            // sorting is cancelled.
            this.sorter.cancelSorting();
            this.sorter.fireTableChanged(event);
        }
        else
        {
            int column = event.getColumn();
            // a single-cell change in an unsorted column can be forwarded at its view row
            if ((event.getFirstRow() == event.getLastRow()) && (column != -1)
                    && (this.sorter.getSortingStatus(column) == 0) && (this.sorter.modelToView != null))
            {
                // Maps the model row to its view row; for example, model row 4 shown at view row 0
                // gives an event for row 0.
                int viewRow = this.sorter.getModelToView()[event
                        .getFirstRow()];
                viewEvent = new TableModelEvent(this.sorter, viewRow, viewRow, column, event.getType());
                this.sorter.fireTableChanged(viewEvent);
            }
            else
            {
                // Any other change can reorder rows, so the cached state is cleared and listeners
                // are told that all data changed.
                this.sorter.clearSortingState();
                this.sorter.fireTableDataChanged();
            }
        }
    }
}
