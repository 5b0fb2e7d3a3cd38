/*
 * Wraps another cell renderer and adds the sorter's sort icon to its label, so the cell keeps the
 * delegate's look plus a sort marker.
 */
package com.sollavik.focus.common.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class SortIndicatorRenderer implements TableCellRenderer
{
    final TableSorter sorter;
    TableCellRenderer delegate;

    public SortIndicatorRenderer(TableSorter sorter, TableCellRenderer delegate)
    {
        this.sorter = sorter;
        this.delegate = delegate;
    }

    @Override
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
            int column )
    {
        try
        {
            Component component = this.delegate.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column);
            // Components that are not labels are returned unchanged, without an icon.
            if ((component instanceof JLabel))
            {
                JLabel label = (JLabel) component;
                // 2 is SwingConstants.LEFT, which puts the text to the left of the icon.
                label.setHorizontalTextPosition(2);
                // The sorter keys its status by model column, so a column dragged to a new view
                // position still gets its own icon.
                int modelColumn = table.convertColumnIndexToModel(column);
                // Passing the font size lets the icon scale with the header text.
                label.setIcon(this.sorter.getHeaderRendererIcon(modelColumn, label.getFont().getSize()));
            }
            return component;
        }
        catch (Exception e)
        {
        }
        return null;
    }
}
