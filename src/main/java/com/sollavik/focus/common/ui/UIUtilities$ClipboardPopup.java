package com.sollavik.focus.common.ui;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.util.LocalizedStrings;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * A cut, copy, paste and delete popup for text components. Every action locates its target text
 * component through the popup's invoker.
 */
class UIUtilities$ClipboardPopup extends JPopupMenu {
		private String cutActionText = LocalizedStrings.getString("CutActionText", "Common",
				AppEnvironment.getLocale());
		private String copyActionText = LocalizedStrings.getString("CopyActionText", "Common",
				AppEnvironment.getLocale());
		private String pasteActionText = LocalizedStrings.getString("PasteActionText", "Common",
				AppEnvironment.getLocale());
		private String deleteActionText = LocalizedStrings.getString("DeleteActionText", "Common",
				AppEnvironment.getLocale());

		AbstractAction cutAction = new AbstractAction(cutActionText) {
			public void actionPerformed(ActionEvent ae) {
				// The selection is removed only when the component is editable, yet it is still
				// copied, so a cut on a read-only field acts as a copy.
				String selectedText = cutSelectedText(ae);

				if (selectedText != null && selectedText.length() > 0)
					UIUtilities.setClipboardText(selectedText);
			}
		};

		AbstractAction copyAction = new AbstractAction(copyActionText) {
			public void actionPerformed(ActionEvent ae) {
				String selectedText = getSelectedText2(ae);

				if (selectedText != null && selectedText.length() > 0)
					UIUtilities.setClipboardText(selectedText);
			}
		};

		AbstractAction pasteAction = new AbstractAction(pasteActionText) {
			public void actionPerformed(ActionEvent ae) {
				pasteText(ae, UIUtilities.getClipboardText());
			}
		};

		AbstractAction deleteAction = new AbstractAction(deleteActionText) {
			public void actionPerformed(ActionEvent ae) {
				deleteSelectedText(ae);
			}
		};

		public UIUtilities$ClipboardPopup() {
			add(cutAction);
			add(copyAction);
			add(pasteAction);
			add(deleteAction);
		}

		private String cutSelectedText(ActionEvent ae) {
			Object source = ae.getSource();

			if (source instanceof JComponent) {
				Container parent = ((JComponent)source).getParent();

				if (parent instanceof UIUtilities$ClipboardPopup) {
					Component invoker = ((UIUtilities$ClipboardPopup)parent).getInvoker();

					if (invoker instanceof JTextComponent) {
						JTextComponent textComponent = (JTextComponent)invoker;
						String fullText = textComponent.getText();
						String selectedText = textComponent.getSelectedText();
						int selectionStart = textComponent.getSelectionStart();
						int selectionEnd = textComponent.getSelectionEnd();

						// The text is rebuilt and set as a whole rather than removed from the
						// document, so the caret and undo history follow setText.
						if (textComponent.isEditable()) textComponent.setText(fullText.substring(0, selectionStart) + fullText.substring(selectionEnd));

						return selectedText;
					}
				}
			}

			// Returns an empty string, not null, when the source is not a menu item of this popup.
			return "";
		}

		final String getSelectedText2(ActionEvent ae) {
			Object source = ae.getSource();

			if (source instanceof JComponent) {
				Container parent = ((JComponent)source).getParent();

				if (parent instanceof UIUtilities$ClipboardPopup) {
					Component invoker = ((UIUtilities$ClipboardPopup)parent).getInvoker();

					if (invoker instanceof JTextComponent)
						return ((JTextComponent)invoker).getSelectedText();
				}
			}

			return "";
		}

		final void pasteText(ActionEvent ae, String text) {
			// An empty or null clipboard makes paste do nothing, and control characters are
			// stripped from the pasted text.
			if (text == null || text.length() <= 0) return;
			Object source = ae.getSource();

			if (source instanceof JComponent) {
				Container parent = ((JComponent)source).getParent();

				if (parent instanceof UIUtilities$ClipboardPopup) {
					Component invoker = ((UIUtilities$ClipboardPopup)parent).getInvoker();

					if (invoker instanceof JTextComponent) {
						JTextComponent textComponent = (JTextComponent)invoker;

						if (!textComponent.isEditable())
							return;

						String selectedText = textComponent.getSelectedText();

						//If nothing is selected, effectively insert the pasted text at the caret position
						if (selectedText == null || selectedText.equals("")) {
							String fullText = textComponent.getText();
							int caretPos = textComponent.getCaretPosition();
							String newText = fullText.substring(0, caretPos) + UIUtilities.stripControlChars(text) + fullText.substring(caretPos);
							textComponent.setText(newText);
						}
						//Otherwise, replace the entire selection
						else {
							String fullText = textComponent.getText();
							int selectionStart = textComponent.getSelectionStart();
							int selectionEnd = textComponent.getSelectionEnd();
							String newText = fullText.substring(0, selectionStart) + UIUtilities.stripControlChars(text) + fullText.substring(selectionEnd);
							textComponent.setText(newText);
						}
					}
				}
			}
		}

		/**
		 * Unlike cut, delete does not check isEditable here. Only updateActionStates disables it
		 * for read-only fields.
		 */
		final void deleteSelectedText(ActionEvent ae) {
			Object source = ae.getSource();

			if (source instanceof JComponent) {
				Container parent = ((JComponent)source).getParent();

				if (parent instanceof UIUtilities$ClipboardPopup) {
					Component invoker = ((UIUtilities$ClipboardPopup)parent).getInvoker();

					if (invoker instanceof JTextComponent) {
						JTextComponent textComponent = (JTextComponent)invoker;

						String fullText = textComponent.getText();
						int selectionStart = textComponent.getSelectionStart();
						int selectionEnd = textComponent.getSelectionEnd();
						String newText = fullText.substring(0, selectionStart) + fullText.substring(selectionEnd);
						textComponent.setText(newText);
					}
				}
			}
		}

		/**
		 * Must be called with the mouse event from the text component before the popup shows. A
		 * non-text source leaves isEditable true with no selection, so only paste can be enabled.
		 */
		public void updateActionStates(MouseEvent event) {
			String selectedText = null;
			boolean isEditable = true;
			Object source = event.getSource();

			if (source instanceof JTextComponent) {
				selectedText = ((JTextComponent)source).getSelectedText();
				isEditable = ((JTextComponent)source).isEditable();
			}

			if (selectedText != null && selectedText.length() > 0) {
				cutAction.setEnabled(isEditable);
				copyAction.setEnabled(true);
				deleteAction.setEnabled(isEditable);
			} else {
				cutAction.setEnabled(false);
				copyAction.setEnabled(false);
				deleteAction.setEnabled(false);
			}

			String clipboardText = UIUtilities.getClipboardText();

			if (clipboardText != null && clipboardText.length() > 0)
				pasteAction.setEnabled(isEditable);
			else
				pasteAction.setEnabled(false);
		}
	}
