package com.quabelix.desktopwatchmaker;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Answers the modal dialogs that the program opens, in order, so that no test waits on one: a
 * value for a message or input box, a File or File[] for a file chooser, Boolean for a dialog of
 * the program's own (OK or Cancel), or a Consumer of the dialog window. Without an answer, a box
 * gets its first button and other dialogs are cancelled.
 */
final class Dialogs {

	/**
	 * One answer is taken per dialog, in the order the dialogs are found open.
	 */
	static final Queue<Object> ANSWERS = new ConcurrentLinkedQueue<>();
	/** The messages of the boxes answered so far */
	static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Weak keys let a disposed dialog be collected. A dialog that stays open over several ticks is
	 * answered once only.
	 */
	private static final Set<Window> HANDLED = Collections.newSetFromMap(new WeakHashMap<>());

	static {
		// A modal dialog keeps the event thread pumping, so the timer still fires while an action
		// waits on its dialog.
		SwingUtilities.invokeLater(() -> {
			// Not coalesced: a dialog opened while another one is answered is answered too
			Timer timer = new Timer(100, event -> answerOpenDialogs());
			timer.setCoalesce(false);
			timer.start();
		});
	}

	static void answer(Object... answers) {
		// List.of refuses null, so an absent answer is only ever an empty queue, which gives the
		// default.
		ANSWERS.addAll(List.of(answers));
	}

	/** Run on the event thread and wait for it */
	static void onEdt(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	/** Let the event thread run what is queued, e.g. the images rendered in the background */
	static void settle() throws Exception {
		// Sleeps around two empty jobs on the event thread, so work queued by a background task
		// after the first one also runs.
		Thread.sleep(300);
		onEdt(() -> { });
		Thread.sleep(200);
		onEdt(() -> { });
	}

	/** Wait, up to ten seconds, until the condition holds on the event thread */
	static void waitFor(BooleanSupplier condition) throws Exception {
		boolean[] holds = {false};
		// 100 tries of 100 ms make ten seconds. It returns without failing when time runs out; the
		// caller's assertions then fail.
		for (int i = 0; i < 100 && !holds[0]; i++) {
			Thread.sleep(100);
			onEdt(() -> holds[0] = condition.getAsBoolean());
		}
	}

	@SuppressWarnings("unchecked")
	private static void answerOpenDialogs() {
		for (Window window : Window.getWindows()) {
			// Only showing modal JDialogs not seen before; HANDLED.add is false for one already
			// answered.
			if (!(window instanceof JDialog) || !window.isShowing() || !((JDialog) window).isModal() || !HANDLED.add(window)) {
				continue;
			}
			// null when no answer is queued.
			Object answer = ANSWERS.poll();
			JOptionPane pane = find(window, JOptionPane.class);
			JFileChooser chooser = find(window, JFileChooser.class);
			if (answer instanceof Consumer) {
				((Consumer<Window>) answer).accept(window);
			} else if (pane != null) {
				MESSAGES.add(String.valueOf(pane.getMessage()));
				if (pane.getWantsInput()) {
					pane.setInputValue(answer);
					// An input box with no answer is cancelled.
					pane.setValue(answer == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
				} else {
					// A message box with no answer gets OK; otherwise the answer, e.g.
					// JOptionPane.NO_OPTION, is the option chosen.
					pane.setValue(answer == null ? JOptionPane.OK_OPTION : answer);
				}
			} else if (chooser != null && (answer instanceof File || answer instanceof File[])) {
				choose(chooser, answer instanceof File ? new File[]{(File) answer} : (File[]) answer);
			} else if (chooser != null) {
				chooser.cancelSelection();
			} else if (Boolean.TRUE.equals(answer)) {
				clickOk(window);
			} else {
				// A dialog of the program with no TRUE answer is closed without pressing any
				// button.
				window.dispose();
			}
		}
	}

	/** Type the file names in the chooser and press its approve button, as a user does */
	private static void choose(JFileChooser chooser, File[] files) {
		// All files must share the first one's folder; an empty array throws here.
		chooser.setCurrentDirectory(files[0].getParentFile());
		StringBuilder names = new StringBuilder();
		for (File file : files) {
			// Several names are quoted so the chooser's text field reads them as a multiple
			// selection.
			names.append(files.length == 1 ? file.getName() : "\"" + file.getName() + "\" ");
		}
		find(chooser, JTextField.class).setText(names.toString().trim());
		// The approve button is found by the text the chooser's look and feel gives it.
		find(chooser, JButton.class, null, chooser.getUI().getApproveButtonText(chooser)).doClick();
	}

	/** Click the OK button of a dialog of the program */
	static void clickOk(Window window) {
		JButton ok = find(window, JButton.class, "OK");
		ok.doClick();
	}

	static <T extends Component> T find(Container container, Class<T> type) {
		return find(container, type, null);
	}

	/** The first component of the type (with that name, when given) inside the container */
	static <T extends Component> T find(Container container, Class<T> type, String name) {
		return find(container, type, name, null);
	}

	/** The first component of the type with that name or button text, when given */
	private static <T extends Component> T find(Container container, Class<T> type, String name, String text) {
		for (Component component : container.getComponents()) {
			// A text is only given with JButton as the type, as the cast below needs.
			if (type.isInstance(component) && (name == null || name.equals(component.getName()))
					&& (text == null || text.equals(((JButton) component).getText()))) {
				return type.cast(component);
			}
			// Depth first: a match inside an earlier child wins over a later sibling.
			if (component instanceof Container) {
				T found = find((Container) component, type, name, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
