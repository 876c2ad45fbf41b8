/*
 * Tests drive ActiveRenderManager through Probe canvases that count only the paints made on the
 * thread named "AWT-ActiveRender". probe() records each probe so that removeAll, run after every
 * test, can remove them, join any render thread still alive and dispose the last frame shown.
 * await polls a condition every 5 ms and fails once TIMEOUT passes. The tests cover painting,
 * per-frame updates, removal and re-adding, failing paints and updates, and the replaced event
 * queue.
 */
package app.render;

import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import app.ui.Updatable;

public class ActiveRenderManagerTest {
	/**
	 * Milliseconds, used both by await and by the thread joins.
	 */
	private static final long TIMEOUT = 10000;

	private final List<Probe> probes = new ArrayList<Probe>();
	/**
	 * Only the frame from the latest probe(true) call is kept, so removeAll disposes that one.
	 */
	private Frame frame;

	/**
	 * Counts the paints it gets on the render thread; takes 20 ms over each, or throws, when told to.
	 */
	static final class Probe extends Canvas {
		final AtomicInteger paints = new AtomicInteger();
		volatile Thread thread;
		volatile boolean fail;
		volatile boolean slow;
		volatile boolean painting;

		public void paint(Graphics g) {
			// Paints that the event dispatch thread triggers are not counted, so the counters
			// measure render frames only.
			if (Thread.currentThread().getName().equals("AWT-ActiveRender")) {
				thread = Thread.currentThread();
				paints.incrementAndGet();
				// When slow is set, painting stays true for the whole 20 ms park, which lets the
				// event-queue test see whether an event runs during a paint.
				painting = slow;
				LockSupport.parkNanos(slow ? 20000000 : 0);
				painting = false;
			}
			// The check comes after counting, so a failing probe still counts each render-thread
			// paint before it throws.
			if (fail) {
				throw new IllegalStateException("paint failed");
			}
		}
	}

	// A probe, shown in a visible frame when asked, else never displayable.
	private Probe probe(boolean shown) throws Exception {
		final Probe probe = new Probe();
		probes.add(probe);
		if (shown) {
			EventQueue.invokeAndWait(() -> {
				frame = new Frame();
				frame.add(probe);
				frame.setSize(200, 200);
				frame.setVisible(true);
			});
		}
		return probe;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + TIMEOUT;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	@After
	public void removeAll() throws Exception {
		for (Probe probe : probes) {
			ActiveRenderManager.removeComponent(probe);
		}
		// The loop ends after its last component is removed, so joining it here gives the next
		// test a fresh render thread.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("AWT-ActiveRender")) {
				thread.join(TIMEOUT);
			}
		}
		if (frame != null) {
			EventQueue.invokeAndWait(frame::dispose);
		}
	}

	@Test
	public void paintsOnRenderThread() throws Exception {
		final Probe probe = probe(true);
		ActiveRenderManager.addComponent(probe);
		await(() -> probe.paints.get() >= 5);
		assertTrue(probe.getIgnoreRepaint());
		// Adding a component also installs RenderEventQueue as the system event queue.
		assertTrue(Toolkit.getDefaultToolkit().getSystemEventQueue() instanceof RenderEventQueue);
	}

	@Test
	public void removeStopsPaintingAndAddStartsAgain() throws Exception {
		final Probe probe = probe(true);
		ActiveRenderManager.addComponent(probe);
		await(() -> probe.paints.get() > 0);
		final Thread render = probe.thread;
		ActiveRenderManager.removeComponent(probe);
		// Removing the only component must end the render thread.
		render.join(TIMEOUT);
		assertFalse(render.isAlive());
		// Lets the removal finish on the event dispatch thread.
		EventQueue.invokeAndWait(() -> {});
		assertFalse(probe.getIgnoreRepaint());

		final int painted = probe.paints.get();
		ActiveRenderManager.addComponent(probe);
		await(() -> probe.paints.get() > painted + 2);
		// Re-adding after the loop has ended starts a new render thread.
		assertNotSame(render, probe.thread);

		// The last component removed and one added before the loop looks again: one loop goes on.
		EventQueue.invokeAndWait(() -> {
			ActiveRenderManager.removeComponent(probe);
			ActiveRenderManager.addComponent(probe);
		});
		await(() -> Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().equals("AWT-ActiveRender")).count() == 1);
	}

	@Test
	public void updatesEveryFrameInNanoseconds() throws Exception {
		final Probe probe = probe(true);
		// An update that throws is printed, and the frames go on.
		final AtomicBoolean failed = new AtomicBoolean();
		final Updatable failing = deltaTime -> {
			if (!failed.getAndSet(true)) {
				throw new IllegalStateException("update failed");
			}
		};
		ActiveRenderManager.addUpdatable(failing);
		// Each update: its deltaTime, when it ran, and how many paints came before it.
		final List<long[]> updates = new CopyOnWriteArrayList<long[]>();
		final Updatable updatable = deltaTime -> updates.add(
				new long[] { deltaTime, System.nanoTime(), probe.paints.get() });
		ActiveRenderManager.addUpdatable(updatable);
		assertTrue(ActiveRenderManager.hasUpdatable(updatable));
		ActiveRenderManager.addComponent(probe);
		await(() -> updates.size() >= 10);

		long sum = 0;
		for (int i = 1; i < 10; ++i) {
			assertTrue(updates.get(i)[0] > 0);
			// Exactly one paint lies between two updates, so updates run once per frame, before
			// painting: if update 0 saw 3 paints, update 1 must see 4.
			assertEquals(updates.get(i - 1)[2] + 1, updates.get(i)[2]);
			sum += updates.get(i)[0];
		}
		// The nine deltas span the time from the first recorded update to the tenth; at 16 ms a
		// frame both sides are about 144 ms, giving a ratio near 1.
		final double ratio = (double) sum / (updates.get(9)[1] - updates.get(0)[1]);
		assertTrue("deltas / elapsed = " + ratio, ratio > 0.5 && ratio < 2);

		ActiveRenderManager.removeUpdatable(failing);
		ActiveRenderManager.removeUpdatable(updatable);
		assertFalse(ActiveRenderManager.hasUpdatable(updatable));
		final int painted = probe.paints.get();
		// Waiting for two more paints lets a frame that was already running at removal finish
		// before the calls are counted.
		await(() -> probe.paints.get() > painted + 1);
		final int calls = updates.size();
		await(() -> probe.paints.get() > painted + 4);
		// Three further paints must bring no update once both are removed.
		assertEquals(calls, updates.size());
	}

	@Test
	public void skipsUndisplayableAndSurvivesFailingPaint() throws Exception {
		final Probe hidden = probe(false);
		final Probe failing = probe(true);
		failing.fail = true;
		ActiveRenderManager.addComponent(hidden);
		ActiveRenderManager.addComponent(failing);
		await(() -> failing.paints.get() >= 5);
		// The hidden probe is never displayable, so the loop skips it, while the throwing probe
		// keeps being painted.
		assertEquals(0, hidden.paints.get());
	}

	@Test
	public void eventQueuePrintsFailingEventAndGoesOn() throws Exception {
		final Probe probe = probe(true);
		ActiveRenderManager.addComponent(probe);
		await(() -> probe.paints.get() > 0);
		final ByteArrayOutputStream err = new ByteArrayOutputStream();
		final PrintStream stderr = System.err;
		final Thread[] threads = new Thread[2];
		System.setErr(new PrintStream(err, true));
		try {
			EventQueue.invokeLater(() -> {
				threads[0] = Thread.currentThread();
				throw new IllegalStateException("event failed");
			});
			// This runs only after the failing event, so the same thread in both slots shows the
			// dispatch thread was not replaced.
			EventQueue.invokeAndWait(() -> threads[1] = Thread.currentThread());
		} finally {
			System.setErr(stderr);
		}
		assertSame(threads[0], threads[1]);
		assertTrue(err.toString().contains("IllegalStateException: event failed"));
		// Not left to the thread's uncaught exception handler.
		assertFalse(err.toString().contains("Exception in thread"));

		// Events wait while the render loop paints.
		probe.slow = true;
		for (int i = 0; i < 100; ++i) {
			// Each of the 100 events fails its assertion if it runs while a 20 ms paint is under
			// way.
			EventQueue.invokeAndWait(() -> assertFalse(probe.painting));
			Thread.sleep(1);
		}
	}
}
