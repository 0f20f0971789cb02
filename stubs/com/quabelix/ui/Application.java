package com.quabelix.ui;

import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import jiconfont.icons.google_material_design_icons.GoogleMaterialDesignIcons;
import jiconfont.swing.IconFontSwing;

/**
 * Stand-in for the com.quabelix library: the base of a Swing program, which makes the model, the
 * main frame, the user interface, menu bar and tool bar, and exits when the frame is closed.
 */
public abstract class Application {

	protected boolean isPro;
	protected JMenuBar menuBar;
	protected JToolBar toolBar;
	private Model model;
	private JFrame mainFrame;

	protected abstract JPanel createUserInterface();

	public abstract JPanel getUserInterface();

	public JMenuBar getMenuBar() {
		return menuBar;
	}

	public JToolBar getToolBar() {
		return toolBar;
	}

	/** Saves the parameters (with the window size) and ends the program */
	public boolean exit() {
		model.setParam(sizeParam(getUserInterface()), mainFrame.getWidth() + "_" + mainFrame.getHeight());
		mainFrame.dispose();
		System.exit(0);
		return true;
	}

	public boolean isPro() {
		return isPro;
	}

	public boolean isApplet() {
		return false;
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public Model getModel() {
		return model;
	}

	public JFrame getMainFrame() {
		return mainFrame;
	}

	/** The parameter of the window size of a user interface, kept under its name */
	private static String sizeParam(JPanel userInterface) {
		return StringUtils.appendNotEmpty(userInterface.getName(), ".") + "Window.Size";
	}

	/** Starts the Application subclass that calls this method */
	public static void startUpApplication(String[] args) {
		Class<?> appClass = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		Runnable startUp = () -> {
			try {
				IconFontSwing.register(GoogleMaterialDesignIcons.getIconFont());
				Application app = (Application) appClass.getDeclaredConstructor().newInstance();
				app.model = new Model(app, args);
				app.mainFrame = new JFrame(app.getName());
				app.mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				app.mainFrame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent event) {
						app.exit();
					}
				});
				JPanel userInterface = app.createUserInterface();
				app.menuBar = app.getMenuBar();
				app.toolBar = app.getToolBar();
				app.mainFrame.setJMenuBar(app.menuBar);
				if (app.toolBar != null) {
					app.mainFrame.add(app.toolBar, BorderLayout.NORTH);
				}
				app.mainFrame.add(userInterface, BorderLayout.CENTER);
				WindowUtils.setSize(app.mainFrame, app.model.getParam(sizeParam(userInterface)));
				app.mainFrame.setLocationRelativeTo(null);
				app.mainFrame.setVisible(true);
			} catch (ReflectiveOperationException ex) {
				LogManager.showError(ex);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			startUp.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(startUp);
			} catch (Exception ex) {
				LogManager.logError(ex);
			}
		}
	}
}
