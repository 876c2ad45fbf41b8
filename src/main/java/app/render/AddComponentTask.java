/*
 * Carries a component to the event dispatch thread, where run calls
 * ActiveRenderManager.addComponent.
 */
package app.render;

import java.awt.Component;

final class AddComponentTask implements Runnable {
	private Component component;

	AddComponentTask(Component component) {
		this.component = component;
	}

	public final void run() {
		ActiveRenderManager.addComponent(component);
	}
}
