/*
 * Carries a component to the event dispatch thread, where run calls
 * ActiveRenderManager.removeComponent.
 */
package app.render;

import java.awt.Component;

final class RemoveComponentTask implements Runnable {
	private Component component;

	RemoveComponentTask(Component component) {
		this.component = component;
	}

	public final void run() {
		ActiveRenderManager.removeComponent(component);
	}
}
