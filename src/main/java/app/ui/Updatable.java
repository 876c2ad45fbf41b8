package app.ui;

/**
 * Something that ActiveRenderManager updates once every frame, before painting.
 */
public interface Updatable {
	// deltaTime is the nanoseconds since the previous frame began.
	void update(long deltaTime);
}
