package com.quabelix.ui;

import com.quabelix.io.LogManager;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.SwingWorker;

/** Stand-in for the com.quabelix library: runs a task in the background, its result on the event thread. */
public final class AsyncUIUtils {

	public static <T> void processInBackground(Callable<T> task, Consumer<T> consumer) {
		new SwingWorker<T, Void>() {
			@Override
			protected T doInBackground() throws Exception {
				return task.call();
			}

			@Override
			protected void done() {
				try {
					consumer.accept(get());
				} catch (Exception ex) {
					LogManager.logError(ex);
				}
			}
		}.execute();
	}
}
