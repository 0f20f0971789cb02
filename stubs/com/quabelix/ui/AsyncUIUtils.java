package com.quabelix.ui;

import com.quabelix.io.LogManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Stand-in for the com.quabelix library: runs the tasks one at a time, in order, on one background
 * thread, and hands each result to the event thread.
 */
public final class AsyncUIUtils {

	private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "Background tasks");
		thread.setDaemon(true);
		return thread;
	});

	public static <T> void processInBackground(Callable<T> task, Consumer<T> consumer) {
		BACKGROUND.execute(() -> {
			try {
				T result = task.call();
				SwingUtilities.invokeLater(() -> consumer.accept(result));
			} catch (Exception ex) {
				LogManager.logError(ex);
			}
		});
	}
}
