package app.render;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;

public final class RenderEventQueue extends EventQueue {
	// The render loop paints under the same lock, so no event runs during a paint.
	private static Object lock = ActiveRenderManager.components;
	private static final RenderEventQueue instance = new RenderEventQueue();
	private static volatile boolean initialized = false;

	/**
	 * Pushes the single shared queue at most once; later calls do nothing.
	 */
	public static synchronized void install() {
		if (!initialized) {
			Toolkit.getDefaultToolkit().getSystemEventQueue().push(instance);
			initialized = true;
		}
	}

	/* ========== Constructors ========== */
	private RenderEventQueue() {
	}

	protected final void dispatchEvent(AWTEvent newEvent) {
		// Each event is dispatched while holding one lock; exceptions are printed so dispatching
		// continues.
		synchronized (lock) {
			try {
				super.dispatchEvent(newEvent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
