/*
 * Runs a fixed-rate frame loop while it is still the manager's current thread. Each frame passes
 * the elapsed nanoseconds to every updatable, then paints each displayable component under the
 * components lock. It then syncs the toolkit and sleeps out whatever remains of the frame budget.
 */
package app.render;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Toolkit;

import app.ui.Updatable;

public final class RenderLoop implements Runnable {
	private static int targetFPS = 30;
	
	public final void run() {
		Graphics g = null;
        // At 30 this is 33,333,333 ns per frame.
        final long frameBudget = 1000000000 / targetFPS;
        long timeLeft, frameStart = System.nanoTime();
        int sleep;
        
		// A loop also ends once a newer render thread has taken its place.
		while(ActiveRenderManager.running && ActiveRenderManager.renderThread == Thread.currentThread()) {
			final long now = System.nanoTime();
            // The first frame sees a delta near zero, because frameStart is set just before the
            // loop.
            final long deltaTime = now - frameStart;
            frameStart = now;
            
            // An exception from one updatable is printed and the remaining updatables still run.
            for(final Object o : ActiveRenderManager.updatables) {
            	final Updatable updatable = (Updatable) o;
            	try {
            		updatable.update(deltaTime);
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            
            Component c;
			// RenderEventQueue dispatches events under this same lock, so no event handler runs
			// partway through a paint.
			synchronized(ActiveRenderManager.components) {
			    for(int i = 0; i < ActiveRenderManager.components.size(); ++i) {
			    	c = (Component) ActiveRenderManager.components.get(i);
			    	
			    	if(c.isDisplayable())
					    try {
						    g = c.getGraphics();
						    c.paint(g);
					    } catch (Exception e) {
						    e.printStackTrace();
					    } finally {
						    if(g != null)
							    g.dispose();
					    }
			    }
			}
		    
		    Toolkit.getDefaultToolkit().sync();
		            
		    timeLeft = frameStart - System.nanoTime() + frameBudget; // Time left in the current frame
			// For example, if a frame used 10 ms, timeLeft is about 23,333,333 ns, so the loop
			// sleeps 23 ms; with 1 ms or less left, it only yields.
			if((sleep = (int) timeLeft / 1000000) > 1)
 	        try {
 	        	Thread.sleep(sleep);
 	        } catch (InterruptedException e) {
 	        } else {
 	        	Thread.yield();
 	        }
		}
	}
}
