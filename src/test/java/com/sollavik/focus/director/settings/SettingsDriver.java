package com.sollavik.focus.director.settings;

import com.sollavik.focus.director.servicecontrol.DirectorServiceControl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Drives the settings program as a user would, for the tests of this package: opens it from
 * DirectorServiceControl.main, finds its components, and from a Swing timer (as ConfigAuthTest
 * does) works the modal dialogs it opens: a dialog that a test handles is given to its handler,
 * and each option pane is answered Yes/OK and its message recorded.
 */
final class SettingsDriver
{
	/** Messages of the option panes answered, in order. */
	static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	/** The answer to an option pane with this message: Yes/OK unless a test sets another. */
	static Function<String, Integer> answer = message -> JOptionPane.YES_OPTION;

	/** Handlers for the next dialogs, each taken by the first showing dialog of its type. */
	private static final List<Object[]> handlers = new ArrayList<Object[]>();

	/** The dialogs given to a handler, while they show. */
	private static final Set<Window> handled = new HashSet<Window>();

	/**
	 * A single timer for the whole run; open may be called again and must not start a second one.
	 */
	private static Timer answerer;

	private SettingsDriver()
	{
	}

	/** Opens the program's window and, by its Settings button, the settings dialog. */
	static DirectorSettingsDialog open() throws Exception
	{
		startAnswering();
		SwingUtilities.invokeAndWait(() -> {
			// Runs on the event thread because main builds Swing windows.
			DirectorServiceControl.main(new String[0]);
			find(AbstractButton.class, DirectorServiceControl.getInstance(), b -> "Settings".equals(b.getActionCommand())).doClick();
		});
		return DirectorSettingsDialog.getInstance();
	}

	static void onEdt(Runnable action) throws Exception
	{
		SwingUtilities.invokeAndWait(action);
	}

	/** The settings bundle's text for a key. */
	static String text(String key)
	{
		return DirectorSettings.getUIStrings().getString(key);
	}

	static AbstractButton button(Container container, String label)
	{
		return find(AbstractButton.class, container, b -> label.equals(b.getText()));
	}

	/**
	 * Depth-first search that returns the first match, or null if none is found.
	 */
	static <T extends Component> T find(Class<T> type, Container container, Predicate<T> test)
	{
		for (Component child : container.getComponents())
		{
			if (type.isInstance(child) && test.test(type.cast(child)))
			{
				return type.cast(child);
			}
			if (child instanceof Container)
			{
				T found = find(type, (Container) child, test);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/** The showing dialog of this type, or null. */
	static <T extends Window> T showing(Class<T> type)
	{
		for (Window window : Window.getWindows())
		{
			if (type.isInstance(window) && window.isShowing())
			{
				return type.cast(window);
			}
		}
		return null;
	}

	/** Waits until the condition holds on the event thread, at most the given seconds. */
	static boolean await(BooleanSupplier condition, int seconds) throws Exception
	{
		// Multiplying by 1000L keeps large values from overflowing int.
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		final boolean[] met = new boolean[1];
		while (System.currentTimeMillis() < deadline)
		{
			// The condition reads Swing state, so it runs on the event thread.
			SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
			if (met[0])
			{
				return true;
			}
			// Polls every 100 ms. After the deadline it returns false, overrunning by at most one
			// check.
			Thread.sleep(100);
		}
		return false;
	}

	/** Has the next showing dialog of this type worked by the handler, later on the event thread. */
	static <T extends Window> void whenShown(Class<T> type, Consumer<T> handler)
	{
		// Tests add handlers from their own thread, while the timer takes them on the event
		// thread.
		synchronized (handlers)
		{
			handlers.add(new Object[] { type, handler });
		}
	}

	@SuppressWarnings("unchecked")
	private static boolean handle(Window window)
	{
		// A handled dialog is neither offered to another handler nor answered as a pane.
		if (handled.contains(window))
		{
			return true;
		}
		Object[] taken = null;
		synchronized (handlers)
		{
			for (Object[] handler : handlers)
			{
				if (((Class<?>) handler[0]).isInstance(window))
				{
					taken = handler;
					// The loop breaks right after the removal, so it never iterates over the
					// changed list.
					handlers.remove(handler);
					break;
				}
			}
		}
		if (taken != null)
		{
			// Later, so that a modal dialog the handler opens does not hold up this timer.
			final Consumer<Window> handler = (Consumer<Window>) taken[1];
			// Marked before the handler runs, so later timer ticks leave the dialog to it.
			handled.add(window);
			SwingUtilities.invokeLater(() -> handler.accept(window));
		}
		return taken != null;
	}

	private static void startAnswering()
	{
		if (answerer != null)
		{
			return;
		}
		answerer = new Timer(100, e -> {
			// Closed dialogs are dropped, so a dialog instance shown again can be handled again.
			handled.removeIf(window -> !window.isShowing());
			for (Window window : Window.getWindows())
			{
				if (!(window instanceof JDialog) || !window.isShowing() || handle(window))
				{
					continue;
				}
				JOptionPane pane = find(JOptionPane.class, (JDialog) window, p -> true);
				// Only a pane still without a value is answered and recorded, so one that stays
				// showing for another tick is not counted twice.
				if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE)
				{
					String message = String.valueOf(pane.getMessage());
					messages.add(message);
					// Setting the value closes the dialog that shows the pane.
					pane.setValue(answer.apply(message));
				}
			}
		});
		answerer.start();
	}
}
