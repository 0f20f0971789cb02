package com.quabelix.desktopwatchmaker.model;

import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.util.NoObfuscation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.script.LuaScriptEngine;

/**
 * Runs Lua expressions and scripts for one watch, collecting errors as text rather than throwing.
 */
@NoObfuscation
public class LuaScript {
	
	private ScriptEngine luaEngine;
	private Properties defaultValues;
	private WatchData watchData;
	private String errors = "";
	
	public LuaScript(WatchData watchData) {
		this.watchData = watchData;
	}

	private void initScriptEngine() {
		// The engine is created lazily, once; later calls return at once.
		if (luaEngine != null) {
			return;
		}
		ScriptEngineManager mgr = new ScriptEngineManager();
		luaEngine = mgr.getEngineByName("luaj");
		// Falls back to building the LuaJ engine directly when no engine is registered under the
		// name "luaj".
		if (luaEngine == null) {
			luaEngine = new LuaScriptEngine();
		}
		ZeroArgFunction isBright = new ZeroArgFunction() {
			@Override
			public final LuaValue call() {
				// Reads the dim flag at each call, so scripts see the current view state.
				return LuaValue.valueOf(!watchData.getViewOptions().isDimView());
			}
		};
		ZeroArgFunction varTimeMillis = new ZeroArgFunction() {
			@Override
			public final LuaValue call() {
				return LuaValue.valueOf(System.currentTimeMillis());
			}
		};
		luaEngine.put("is_bright", isBright);
		luaEngine.put("var_abright", isBright);
		luaEngine.put("tweens", new LuaTable());
		luaEngine.put("var_time_millis", varTimeMillis);
		
		
		// Default values and the watch's own script are loaded before wm_script.txt is evaluated.
		initDefaultValues();

		// Add functions from wm_script
		try (InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("wm_script.txt"), StandardCharsets.UTF_8)) {
			luaEngine.eval(reader);
		} catch (ScriptException | IOException ex) {
			addError("Error in wm_script.txt. Message: " + ex.getMessage());
		}
	}
	
	public void setDefaultValues(Properties defaultValues) {
		this.defaultValues = defaultValues;
		// Add the values to the running engine
		if (luaEngine != null) {
			// Before the engine exists the values are only stored; they are put into the engine
			// when it is first created.
			initDefaultValues();
		}
	}
	
	/**
	 * defaultValues must be set before this runs.
	 */
	private void initDefaultValues() {
		// Add default variable values
		for (String key : defaultValues.stringPropertyNames()) {
			// Convert {xyz} to var_xyz
			// For example, the key {hour} becomes the Lua name var_hour.
			String newKey = key.replaceAll("\\{([a-zA-Z0-9]+)\\}", "var_$1");
			Object value = stringToObject(defaultValues.getProperty(key));
			luaEngine.put(newKey, value);
		}
		// Add the watch scripts/script.txt script
		try (InputStream is = watchData.getViewOptions().toInputStream("scripts/script.txt")) {
			evalScript(IOUtils.readFully(is));
		} catch (IOException ex) {}
	}
	
	public void evalScriptFile(Path scriptFile) {
		if (!Files.exists(scriptFile)) {
			return;
		}
		try {
			byte[] data = Files.readAllBytes(scriptFile);
			evalScript(new String(data, "UTF-8"));
		} catch (IOException ex) {
			addError("Loading error of script.txt. Message: " + ex.getMessage());
		}
	}
	
	public void evalScript(String script) {
		initScriptEngine();
		try {
			script = extractVariablesInQuotes(script);
			// Replace variable names {name} with var_name
			script = script.replaceAll("\\{([a-zA-Z0-9]+)\\}", "var_$1");
			luaEngine.eval(script);
		} catch (ScriptException ex) {
			addError("Eval error in script.txt. Message: " + ex.getMessage());
		}
	}
	
	public String eval(String luaValue) {
		try {
			// "script:" marks a full script with its own return; anything else is taken as an
			// expression, so "1+2" is run as "return 1+2".
			if (luaValue.startsWith("script:")) {
				luaValue = luaValue.substring(7);
			} else {
				luaValue = "return " + luaValue;
			}
			initScriptEngine();
			String script = extractVariablesInQuotes(luaValue);
			// Replace variable names {name} with var_name
			script = variablesToLowercase(script).replaceAll("\\{([a-zA-Z0-9]+)\\}", "var_$1");
			Object result = luaEngine.eval(script);
			// Convert var_xyz to {xyz} 
			return String.valueOf(result).replaceAll("var_([a-zA-Z0-9]+)", "{$1}");
		} catch (LuaError | ScriptException ex) {
			addError("Eval error on '" + luaValue + "'. Message: " + ex.getMessage());
			// On failure the input is returned with its prefix removed or "return " added.
			return luaValue;
		}
	}
	
	private void addError(String message) {
		String time = DateTimeFormatter.ISO_LOCAL_TIME.format(LocalDateTime.now());
		System.err.println(message);
		LogManager.logInfo("Error: " + message);
		// Errors build up with a time stamp on each line until setErrors replaces them.
		errors += time + ' ' + message + '\n';
	}
	
	public void stopEngine() {
	}

	/** Convert a String value in a Number, Boolean otherwise leave as String
	 *
	 * @param value - string to convert
	 * @return integer, double, boolean, string or empty string if null
	 */
	public static Object stringToObject(String value) {
		if (value == null) {
			return "";
		}
		try {
			// Integer is tried before Double, so "5" becomes Integer 5 and "5.0" becomes Double
			// 5.0.
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			// Not an integer
		}
		try {
			return Double.valueOf(value);

		} catch (NumberFormatException e) {
			// Not a double
		}
		try {
			if (value.equalsIgnoreCase("true")) {
				return Boolean.TRUE;
			} else if (value.equalsIgnoreCase("false")) {
				return Boolean.FALSE;
			}
		} catch (NumberFormatException e) {
			// Not a boolean
		}
		return value;
	}
	
	public static String extractVariablesInQuotes(String text) {
		// Single-quoted strings are handled first, then double-quoted ones.
		String newText = extractVariablesInQuotes(text, '\'');
		return extractVariablesInQuotes(newText, '"');
	}
	
	/** Convert string values with {...} inside quotes to concatenation with Lua using .. */
	public static String extractVariablesInQuotes(String text, char quote) {
		// Pattern: Match quoted strings
		String regex = "(" + quote + "[^" + quote + "]*?" + quote + ")";

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(text);

		StringBuffer result = new StringBuffer();

		while (matcher.find()) {
			String match = matcher.group(1); // The matched quoted string
			// Check inside quotes for placeholders
			match = match.replaceAll("(\\{[a-zA-Z0-9]+\\})", quote + " .. $1 .. " + quote); // Use Lua .. concatenation
			// Taken as it is: a backslash or a dollar sign in the string is no group reference
			matcher.appendReplacement(result, Matcher.quoteReplacement(match));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	public static String variablesToLowercase(String text) {
		// Pattern: Match {...} placeholders
		String regex = "\\{([a-zA-Z0-9]+)\\}";

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(text);

		StringBuffer result = new StringBuffer();

		while (matcher.find()) {
			String match = matcher.group(); // The matched placeholder
			// Convert the placeholder to lowercase
			matcher.appendReplacement(result, match.toLowerCase());
		}
		matcher.appendTail(result);

		return result.toString();
	}

	public String getErrors() { return errors; }
	public void setErrors(String errors) { this.errors = errors; }
	
}
