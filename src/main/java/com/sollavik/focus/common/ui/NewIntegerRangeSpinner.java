package com.sollavik.focus.common.ui;

import com.sollavik.focus.common.AppEnvironment;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Spinner for a whole number within a range, shown without digit grouping. A typed value that is
 * empty or outside the range is refused with the spinner's error message, and the last valid value
 * comes back.
 */
public class NewIntegerRangeSpinner extends JSpinner
{
    private static final long serialVersionUID = 1L;

    public NewIntegerRangeSpinner(int value, int minimum, int maximum, int step, final String errorMessage)
    {
        super(new SpinnerNumberModel(value, minimum, maximum, step));
        // The "#" pattern drops digit grouping, so 12000 shows as 12000 rather than with
        // separators.
        setEditor(new JSpinner.NumberEditor(this, "#"));

        final JFormattedTextField textField = ((JSpinner.DefaultEditor) getEditor()).getTextField();
        // Runs before the text field's own focus handling, which then reverts a refused text.
        textField.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                // Temporary losses are skipped so no dialog appears while the window itself loses
                // focus.
                if (e.isTemporary())
                {
                    return;
                }
                try
                {
                    // commitEdit throws ParseException for text the editor's formatter refuses,
                    // such as empty text or a number outside the model's bounds. The message is
                    // shown then.
                    textField.commitEdit();
                }
                catch (ParseException ex)
                {
                    JOptionPane.showMessageDialog(NewIntegerRangeSpinner.this, errorMessage, AppEnvironment.getPdsName(),
                            JOptionPane.WARNING_MESSAGE);
                }
            }
        });
    }

    public int getIntValue()
    {
        // The model was built from ints and setIntValue stores Integers, so the cast holds.
        return ((Integer) getValue()).intValue();
    }

    public void setIntValue(int value)
    {
        setValue(Integer.valueOf(value));
    }
}
