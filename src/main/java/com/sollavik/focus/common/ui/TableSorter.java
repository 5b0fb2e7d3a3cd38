package com.sollavik.focus.common.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Table model placed between a JTable and its real model: it shows the model's rows sorted on one
 * column and, when a filter text is set, only the rows that contain it. Clicking a column header
 * moves that column from unsorted to ascending, descending and back; the header shows the
 * direction with an arrow. Row indices of the view are turned into model indices with modelIndex.
 */
public class TableSorter extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    private static final int DESCENDING = -1;
    private static final int NOT_SORTED = 0;

    private final TableModel tableModel;
    private JTableHeader tableHeader;
    private boolean sortingEnabled = true;
    /**
     * -1 means no column is sorted. sortingStatus counts only while a column is set.
     */
    private int sortingColumn = -1;
    private int sortingStatus = NOT_SORTED;
    private String filter = "";
    /**
     * Null mappings are built again on next use. Filter and sort changes clear them.
     */
    private int[] viewToModel;
    int[] modelToView;

    public TableSorter(TableModel tableModel)
    {
        this.tableModel = tableModel;
        tableModel.addTableModelListener(new SorterModelListener(this));
    }

    /**
     * Makes clicks on the header sort the table and adds the sort arrow to the header's renderer.
     */
    public void setTableHeader(JTableHeader tableHeader)
    {
        this.tableHeader = tableHeader;
        tableHeader.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                JTableHeader header = (JTableHeader) e.getSource();
                // -1 when the click lies past the last column.
                int viewColumn = header.getColumnModel().getColumnIndexAtX(e.getX());
                if (sortingEnabled && (viewColumn != -1))
                {
                    // The status is kept per model column, so it stays with a column the user
                    // drags elsewhere.
                    int column = header.getTable().convertColumnIndexToModel(viewColumn);
                    // 0 (unsorted) -> 1 (ascending) -> -1 (descending) -> 0
                    setSortingStatus(column, (getSortingStatus(column) + 2) % 3 - 1);
                }
            }
        });
        // Each call adds one more listener and wraps the renderer again. A header should get only
        // one call of this or its two aliases; with two calls, a click moves two steps.
        tableHeader.setDefaultRenderer(new SortIndicatorRenderer(this, tableHeader.getDefaultRenderer()));
    }

    public void addMouseListenerToHeader(JTableHeader tableHeader)
    {
        setTableHeader(tableHeader);
    }

    public void installHeaderListener(JTableHeader tableHeader)
    {
        setTableHeader(tableHeader);
    }

    /**
     * Sorts on the column: 1 ascending, -1 descending. Status 0 stops sorting if it was this
     * column. Either way the rows are sorted again.
     */
    public void setSortingStatus(int column, int status)
    {
        // Status 0 for another column leaves the current sort alone, but the mapping is still
        // rebuilt and the table notified.
        if (status != NOT_SORTED)
        {
            sortingColumn = column;
            sortingStatus = status;
        }
        else if (column == sortingColumn)
        {
            sortingColumn = -1;
        }
        // The mappings are dropped before the event so the table's reread builds them afresh.
        clearSortingState();
        fireTableDataChanged();
        if (tableHeader != null)
        {
            tableHeader.repaint();
        }
    }

    public int getSortingStatus(int column)
    {
        return (column == sortingColumn) ? sortingStatus : NOT_SORTED;
    }

    /**
     * With sorting disabled, header clicks no longer change the order.
     */
    public void setSortingEnabled(boolean sortingEnabled)
    {
        this.sortingEnabled = sortingEnabled;
    }

    /**
     * Shows only the rows with a cell whose text contains the filter, ignoring case; an empty
     * filter shows all rows.
     */
    public void setFilter(String filter)
    {
        // The filter is lowered once here, and cell text is lowered per row in matchesFilter. A
        // null filter throws NullPointerException.
        this.filter = filter.toLowerCase();
        clearSortingState();
        fireTableDataChanged();
    }

    boolean isSorting()
    {
        return sortingColumn != -1;
    }

    void cancelSorting()
    {
        sortingColumn = -1;
        clearSortingState();
    }

    void clearSortingState()
    {
        viewToModel = null;
        modelToView = null;
    }

    /**
     * The model row shown at the view row.
     */
    public int modelIndex(int viewIndex)
    {
        // A view index at or past getRowCount throws ArrayIndexOutOfBoundsException.
        return getViewToModel()[viewIndex];
    }

    public int getModelIndex(int viewIndex)
    {
        return modelIndex(viewIndex);
    }

    private int[] getViewToModel()
    {
        if (viewToModel == null)
        {
            // Matching rows are collected in model order. Collections.sort is stable, so rows with
            // equal values keep that order.
            List<Integer> rows = new ArrayList<Integer>();
            for (int row = 0; row < tableModel.getRowCount(); row++)
            {
                if (matchesFilter(row))
                {
                    rows.add(row);
                }
            }
            if (isSorting())
            {
                Collections.sort(rows, new RowComparator(sortingColumn, sortingStatus));
            }
            int[] mapping = new int[rows.size()];
            for (int i = 0; i < mapping.length; i++)
            {
                mapping[i] = rows.get(i);
            }
            viewToModel = mapping;
        }
        return viewToModel;
    }

    /**
     * The view row of each model row; -1 for a row the filter hides.
     */
    int[] getModelToView()
    {
        if (modelToView == null)
        {
            int[] rows = getViewToModel();
            // The array is sized to all model rows so any model index can be looked up. Hidden
            // rows stay -1.
            int[] mapping = new int[tableModel.getRowCount()];
            Arrays.fill(mapping, -1);
            for (int i = 0; i < rows.length; i++)
            {
                mapping[rows[i]] = i;
            }
            modelToView = mapping;
        }
        return modelToView;
    }

    private boolean matchesFilter(int row)
    {
        if (filter.length() == 0)
        {
            return true;
        }
        for (int column = 0; column < tableModel.getColumnCount(); column++)
        {
            Object value = tableModel.getValueAt(row, column);
            if ((value != null) && value.toString().toLowerCase().contains(filter))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The arrow for the column's sort direction, sized to the header font, or null if the column
     * is not sorted.
     */
    Icon getHeaderRendererIcon(int column, int size)
    {
        int status = getSortingStatus(column);
        if (status == NOT_SORTED)
        {
            return null;
        }
        // The arrow scales with the header: a size of 12 gives 4, an icon 9 wide and 8 high.
        return new SortArrowIcon(status == DESCENDING, size / 3);
    }

    @Override
    public int getRowCount()
    {
        return getViewToModel().length;
    }

    @Override
    public int getColumnCount()
    {
        return tableModel.getColumnCount();
    }

    @Override
    public String getColumnName(int column)
    {
        return tableModel.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        return tableModel.getColumnClass(column);
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        return tableModel.isCellEditable(modelIndex(row), column);
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        return tableModel.getValueAt(modelIndex(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column)
    {
        tableModel.setValueAt(value, modelIndex(row), column);
    }

    /**
     * Orders model rows by the values of one column: values of one Comparable class by compareTo,
     * others by their text; nulls first.
     */
    private class RowComparator implements Comparator<Integer>
    {
        private final int column;
        private final int direction;

        RowComparator(int column, int direction)
        {
            this.column = column;
            this.direction = direction;
        }

        @Override
        @SuppressWarnings("unchecked")
        public int compare(Integer row1, Integer row2)
        {
            Object o1 = tableModel.getValueAt(row1, column);
            Object o2 = tableModel.getValueAt(row2, column);
            int comparison;
            if ((o1 == null) || (o2 == null))
            {
                // A null counts 0 and a value 1, so nulls come before values ascending and after
                // them descending. Two nulls are equal.
                comparison = (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
            }
            else if ((o1 instanceof Comparable) && (o1.getClass() == o2.getClass()))
            {
                comparison = ((Comparable<Object>) o1).compareTo(o2);
            }
            else
            {
                // Text is compared character by character, so "10" sorts before "9".
                comparison = o1.toString().compareTo(o2.toString());
            }
            // direction is 1 or -1, so descending only flips the sign.
            return comparison * direction;
        }
    }

    /**
     * A small filled triangle pointing up (ascending) or down (descending).
     */
    private static class SortArrowIcon implements Icon
    {
        private final boolean descending;
        private final int size;

        SortArrowIcon(boolean descending, int size)
        {
            this.descending = descending;
            this.size = size;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // The triangle is size high inside an icon 2 * size high, so it starts size / 2 below
            // y to sit centred.
            int top = y + (getIconHeight() - size) / 2;
            int tip = descending ? top + size : top;
            int base = descending ? top : top + size;
            g.setColor(c.getForeground());
            // The base spans 2 * size, with the tip over its middle at x + size.
            g.fillPolygon(new int[] { x, x + size, x + 2 * size }, new int[] { base, tip, base }, 3);
        }

        @Override
        public int getIconWidth()
        {
            // The extra pixel covers the base's right end at x + 2 * size.
            return 2 * size + 1;
        }

        @Override
        public int getIconHeight()
        {
            return 2 * size;
        }
    }
}
