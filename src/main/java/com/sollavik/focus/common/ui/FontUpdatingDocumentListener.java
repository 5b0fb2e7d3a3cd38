package com.sollavik.focus.common.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * The document listener that can be used to set a suitable label font whenever
 * the text component's document changes.
 */
class FontUpdatingDocumentListener implements DocumentListener {
	/**
	 * Each document change re-picks the font from the whole current text, so mixed scripts get a
	 * font that fits the full contents.
	 */
	final JTextComponent textComponent;
	public FontUpdatingDocumentListener(JTextComponent textComponent) {
		this.textComponent = textComponent;
	}

	public void changedUpdate(DocumentEvent e) {

		textComponent.setFont(UIUtilities.fontForText(textComponent.getText()));
	}
	public void insertUpdate(DocumentEvent e) {

		textComponent.setFont(UIUtilities.fontForText(textComponent.getText()));
	}
	public void removeUpdate(DocumentEvent e) {
		textComponent.setFont(UIUtilities.fontForText(textComponent.getText()));
	}
}
