/*
 * Keeps a list of components that a background daemon thread paints directly, plus a list of
 * updatables it ticks every frame. The first component added on the event dispatch thread installs
 * RenderEventQueue and starts the RenderLoop thread. Removing the last component clears running
 * and renderThread, which makes the loop exit. The components list also serves as the lock that
 * both painting and event dispatch hold.
 */
package app.render;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import app.ui.Updatable;

public final class ActiveRenderManager {
	/* ========== Render Thread State ========== */
	static volatile Thread renderThread = null;
	/**
	 * Written on the event dispatch thread under the lock but read by the loop without it, so it
	 * must be volatile.
	 */
	static volatile boolean running = false;

	private static final Runnable renderLoop = new RenderLoop();

	/* ========== Object Data Pools ========== */
	static final List components = new ArrayList();
	/**
	 * Copy-on-write lets the render loop iterate this list without the lock while other threads
	 * add or remove entries.
	 */
	static final List updatables = new CopyOnWriteArrayList();
	
	/* ========== Component Management Methods ========== */
	public static void addComponent(final Component component) {
		// Calls from other threads are reposted to the dispatch thread and return before the add
		// takes effect.
		if (!EventQueue.isDispatchThread()) {
			SwingUtilities.invokeLater(new AddComponentTask(component));
			return;
		}

		component.setIgnoreRepaint(true);

		synchronized (components) {
			if (!running && renderThread == null) {
				RenderEventQueue.install();

				renderThread = new Thread(renderLoop, "AWT-ActiveRender");
				renderThread.setDaemon(true);
				// Set before the start, or the new thread may see false and end at once.
				running = true;
				renderThread.start();
			}

			components.add(component);
		}
	}

	public static void removeComponent(final Component component) {
		if (!EventQueue.isDispatchThread()) {
			SwingUtilities.invokeLater(new RemoveComponentTask(component));
			return;
		}

		synchronized (components) {
			components.remove(component);
			// Nulling renderThread lets the next add start a fresh thread; the old loop ends on
			// either check.
			running = !components.isEmpty();
			if (!running) {
				renderThread = null;
			}
		}
		// Hands painting back to AWT's normal repaint handling.
		component.setIgnoreRepaint(false);
	}

	public static void addUpdatable(final Updatable updatable) {
		synchronized (components) {
			updatables.add(updatable);
		}
	}

	public static boolean hasUpdatable(final Updatable updatable) {
		synchronized (components) {
			return updatables.contains(updatable);
		}
	}

	public static void removeUpdatable(final Updatable updatable) {
		synchronized (components) {
			updatables.remove(updatable);
		}
	}
}
