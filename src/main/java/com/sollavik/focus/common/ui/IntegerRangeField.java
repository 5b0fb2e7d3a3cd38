package com.sollavik.focus.common.ui;

import com.sollavik.focus.common.AppEnvironment;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Text field for a whole number within a range. It takes only digits, at most maxLength of them.
 * When it loses focus holding anything but a number in the range or its default text, it puts the
 * default text back and shows its error message.
 */
public class IntegerRangeField extends JTextField
{
    private static final long serialVersionUID = 1L;

    private final String errorMessage;
    private final String defaultValue;
    private final int minimum;
    private final int maximum;

    public IntegerRangeField(int columns, final int maxLength, String errorMessage, String defaultValue, int minimum,
            int maximum)
    {
        super(columns);
        this.errorMessage = errorMessage;
        this.defaultValue = defaultValue;
        this.minimum = minimum;
        this.maximum = maximum;

        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter()
        {
            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attrs)
                    throws BadLocationException
            {
                // Routing inserts through replace with nothing removed puts typing and pasting
                // under the same digit and length check.
                replace(fb, offset, 0, text, attrs);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                    throws BadLocationException
            {
                // A null text is a pure removal. As "" it passes the digit test and only shrinks
                // the length.
                String added = (text == null) ? "" : text;
                // Edits that would bring in anything but digits, or too many of them, are dropped.
                if (added.matches("[0-9]*") && (fb.getDocument().getLength() - length + added.length() <= maxLength))
                {
                    // With maxLength 3 and "12" shown, replacing the "2" by "45" gives 2 - 1 + 2 =
                    // 3 digits, so the edit is kept.
                    fb.replace(offset, length, added, attrs);
                }
            }
        });
        // setText also passes through the filter, so the default text appears only if it is digits
        // within maxLength.
        setText(defaultValue);

        addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                // Temporary losses, such as to another window, are skipped so no dialog appears
                // then.
                if (!e.isTemporary() && !isInRange())
                {
                    setText(IntegerRangeField.this.defaultValue);
                    JOptionPane.showMessageDialog(IntegerRangeField.this, IntegerRangeField.this.errorMessage,
                            AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
                }
            }
        });
    }

    private boolean isInRange()
    {
        String text = getText().trim();
        if (text.equals(defaultValue))
        {
            return true;
        }
        try
        {
            // The filter lets only digits in, but empty text or more digits than an int holds
            // still fail to parse and count as out of range.
            int value = Integer.parseInt(text);
            return (value >= minimum) && (value <= maximum);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
}
