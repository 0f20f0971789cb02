package com.quabelix.model;

import com.quabelix.io.LogManager;
import com.quabelix.ui.Application;
import com.quabelix.ui.ApplicationActions;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Stand-in for the com.quabelix library: the application's parameters (kept in a file under the
 * user's home), command line arguments, strings and actions.
 */
public class Model {

	/** The first model made */
	public static Model FIRST_MODEL;

	private final Application app;
	private final Properties params = new Properties();
	private final Properties strings = new Properties();
	private final Model arguments;
	private final PropertyChangeSupport changeListener = new PropertyChangeSupport(this);
	private ApplicationActions actionContext;
	private final Path paramsFile;

	/**
	 * @param args "Name=value" pairs; an argument without "=" is the File argument
	 */
	public Model(Application app, String[] args) {
		this.app = app;
		this.paramsFile = Paths.get(System.getProperty("user.home"), ".quabelix", app.getName() + ".properties");
		this.arguments = new Model(args);
		if (FIRST_MODEL == null) {
			FIRST_MODEL = this;
		}
		String stringsFile = "/" + app.getClass().getPackageName().replace('.', '/') + "/strings.properties";
		try (InputStream in = Model.class.getResourceAsStream(stringsFile)) {
			if (in != null) {
				strings.load(in);
			}
		} catch (IOException ex) {
			LogManager.logError(ex);
		}
		if (Files.exists(paramsFile)) {
			try (InputStream in = Files.newInputStream(paramsFile)) {
				params.load(in);
			} catch (IOException ex) {
				LogManager.logError(ex);
			}
		}
	}

	private Model(String[] args) {
		this.app = null;
		this.arguments = null;
		this.paramsFile = null;
		for (String arg : args) {
			int equal = arg.indexOf('=');
			if (equal > 0) {
				params.setProperty(arg.substring(0, equal), arg.substring(equal + 1));
			} else {
				params.setProperty("File", arg);
			}
		}
	}

	/** The value of the parameter, "" when not set */
	public String getParam(String key) {
		return params.getProperty(key, "");
	}

	/** Stores the value, saves the parameters and tells the listeners of the key */
	public void setParam(String key, String value) {
		String oldValue = getParam(key);
		params.setProperty(key, value);
		saveParams();
		changeListener.firePropertyChange(key, oldValue, value);
	}

	public boolean getBoolParam(String key) {
		return Boolean.parseBoolean(getParam(key));
	}

	public boolean getBoolParam(String key, boolean defaultValue) {
		return getParam(key).isEmpty() ? defaultValue : getBoolParam(key);
	}

	public void saveParams() {
		if (paramsFile == null) {
			return;
		}
		try {
			Files.createDirectories(paramsFile.getParent());
			try (OutputStream out = Files.newOutputStream(paramsFile)) {
				params.store(out, app.getName());
			}
		} catch (IOException ex) {
			LogManager.logError(ex);
		}
	}

	public PropertyChangeSupport getChangeListener() {
		return changeListener;
	}

	/** The command line arguments, read with getParam */
	public Model getArguments() {
		return arguments;
	}

	public Application getApp() {
		return app;
	}

	public ApplicationActions getActionContext() {
		if (actionContext == null) {
			actionContext = new ApplicationActions(this);
		}
		return actionContext;
	}

	/** The string of the product's strings.properties, "" when missing */
	public String getRscString(String key) {
		return strings.getProperty(key, "");
	}
}
