/*
 * Abstract cancellable unit of work reporting progress; onEvent is an optional no-op hook.
 */
package com.sollavik.focus.common.webserver;

public abstract class Task {
	public abstract void execute();

	public abstract void cancel();

	public abstract int getProgress();

	public abstract boolean isFinished();

	@SuppressWarnings("unused")
	public void onEvent(final Object event) {
	}
}
