package es.belratix.menu.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame-deferred task queue: tasks run at the END of a completed client frame,
 * after the requested number of frames has passed.
 */
public final class AgentFrames {

	/**
	 * Unsynchronized ArrayList: after() and onFrameEnd() must be called from one thread.
	 */
	private static final List<Waiter> WAITERS = new ArrayList<>();

	private static final class Waiter {
		int left;
		final Runnable task;

		Waiter(int left, Runnable task) {
			this.left = left;
			this.task = task;
		}
	}

	private AgentFrames() {}

	/** Schedules {@code task} to run after the given number of frames (at least one). */
	public static void after(int frames, Runnable task) {
		WAITERS.add(new Waiter(Math.max(1, frames), task));
	}

	/** Called once per completed frame; runs every task whose countdown reached zero. */
	public static void onFrameEnd() {
		if (WAITERS.isEmpty()) {
			return;
		}
		List<Runnable> due = null;
		// Walks backwards so remove(i) never shifts entries still to be visited.
		for (int i = WAITERS.size() - 1; i >= 0; i--) {
			Waiter waiter = WAITERS.get(i);
			if (--waiter.left <= 0) {
				if (due == null) {
					due = new ArrayList<>();
				}
				due.add(waiter.task);
				WAITERS.remove(i);
			}
		}
		// Tasks run only after the scan, so a task that calls after() is queued for a later frame
		// instead of disturbing this loop.
		if (due != null) {
			for (Runnable task : due) {
				task.run();
			}
		}
	}
}
