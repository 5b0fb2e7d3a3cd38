package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.ui.EtchedTopLineBorder;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal, read-only view of the outcome of DirectorProxyTab's proxy test: how the proxy host
 * resolved (result, name and address) and what came back when a site was requested through the
 * proxy over http (non-SSL) and https (SSL).
 */
class ProxyTestResultsDialog extends JDialog
{
	public static final long serialVersionUID = 1L;

	private final LocalizedStrings strings = DirectorSettings.getUIStrings();

	Action okAction;

	/**
	 * @param tab the proxy tab that ran the test
	 * @param resolutionText the outcome of resolving the proxy host (OK, ERROR or UNRESOLVED)
	 * @param resolvedHostname the name the proxy host resolved to
	 * @param resolvedIpAddress the address the proxy host resolved to
	 * @param returnCode443 the result of the SSL test: -1 not attempted, 0 no answer, otherwise
	 *            the HTTP status
	 * @param returnCode80 the result of the non-SSL test, coded as returnCode443
	 */
	ProxyTestResultsDialog(DirectorProxyTab tab, String resolutionText, String resolvedHostname, String resolvedIpAddress,
			int returnCode443, int returnCode80)
	{
		// Modal over the tab's dialog, so the settings window stays blocked until OK closes this
		// one.
		super(tab.getDialog(), true);
		setTitle(AppEnvironment.getPdsName());

		okAction = new AbstractAction(strings.getString("OKButtonLabel"))
		{
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e)
			{
				// dispose releases the window. The results are not kept anywhere.
				dispose();
			}
		};

		JPanel resultsPanel = new JPanel(new GridBagLayout());
		resultsPanel.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(), strings.getString("ProxyTestResultsLabel")));

		// Headings and rows share one counter, and the order of adding sets each one's vertical
		// position in the GridBagLayout.
		int row = 0;
		addHeading(resultsPanel, row++, strings.getString("ProxyResolutionLabel"), resolutionText);
		addRow(resultsPanel, row++, strings.getString("NameLabel"), resolvedHostname);
		addRow(resultsPanel, row++, strings.getString("AddressLabel"), resolvedIpAddress);
		// This heading has no result of its own, so passing null leaves its second column empty.
		addHeading(resultsPanel, row++, strings.getString("CommunicationTestResultsLabel"), null);
		// The non-SSL result (returnCode80) is shown above the SSL result (returnCode443), which
		// is the reverse of the parameter order.
		addRow(resultsPanel, row++, strings.getString("non-SSLTestLabel"), describeResponseCode(returnCode80));
		addRow(resultsPanel, row++, strings.getString("SSLTestLabel"), describeResponseCode(returnCode443));

		Container contentPane = getContentPane();
		contentPane.add(resultsPanel, BorderLayout.CENTER);
		contentPane.add(createButtonPanel(), BorderLayout.SOUTH);

		// pack must run first: enforceWindowSize is given the packed size, and centring on the
		// parent needs the final size.
		pack();
		UIUtilities.enforceWindowSize(getSize(), this);
		setLocationRelativeTo(getOwner());
		setResizable(true);
	}

	/**
	 * Text for one test result: -1 is "Not Attempted", 0 "Unable to Connect", an HTTP status below
	 * 400 is shown as it is, 400 to 599 as a communication failure with its code, and anything
	 * else as an unknown response code.
	 */
	final String describeResponseCode(int code)
	{
		// For example, 200 shows as "200" and 404 shows as the failure text followed by " (404)".
		// The values 1 to 99, 600 and -2 all fall through to the unknown text with their code.
		if (code == -1)
		{
			return strings.getString("NotAttemptedText");
		}
		else if (code == 0)
		{
			return strings.getString("UnableToConnectText");
		}
		else if (code >= 100 && code < 400)
		{
			return Integer.toString(code);
		}
		else if (code >= 400 && code < 600)
		{
			return strings.getString("CommunicationFailureText") + " (" + code + ")";
		}
		else
		{
			return strings.getString("UnknownResponseCodeText") + " (" + code + ")";
		}
	}

	// A section heading in bold, with the section's own result beside it when there is one.
	private void addHeading(JPanel panel, int row, String label, String value)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		// The top inset of 8 sets a heading apart from the rows above it. The heading sits at the
		// left edge, and its value, if any, goes in column 1.
		gbc.insets = new Insets(8, 3, 3, 3);
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.anchor = GridBagConstraints.WEST;
		JLabel heading = new JLabel(label);
		heading.setFont(UIUtilities.boldFont);
		panel.add(heading, gbc);

		if (value != null)
		{
			gbc.gridx = 1;
			panel.add(createValueField(value), gbc);
		}
	}

	private void addRow(JPanel panel, int row, String label, String value)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		// The left inset of 15 indents row labels under their heading, and the labels are
		// right-aligned against their values.
		gbc.insets = new Insets(3, 15, 3, 3);
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.anchor = GridBagConstraints.EAST;
		panel.add(new JLabel(label), gbc);

		// Reusing gbc after the add is possible because GridBagLayout keeps its own copy of the
		// constraints given with each component.
		gbc.insets = new Insets(3, 3, 3, 3);
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(createValueField(value), gbc);
	}

	private JTextField createValueField(String value)
	{
		// The width of 30 columns sets the preferred size. Read-only and borderless, the field
		// looks like a label, but its text can still be selected and copied.
		JTextField field = new JTextField(value, 30);
		field.setEditable(false);
		field.setBorder(BorderFactory.createEmptyBorder());
		return field;
	}

	private JPanel createButtonPanel()
	{
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JButton ok = new JButton(okAction);
		// The glue in front of OK pushes the button to the right edge.
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(ok);
		// As the root pane's default button, OK is triggered by Enter.
		ok.setDefaultCapable(true);
		getRootPane().setDefaultButton(ok);
		return buttonPanel;
	}
}
