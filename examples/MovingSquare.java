import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JFrame;

import app.render.ActiveRenderManager;
import app.ui.Updatable;

/**
 * A square that moves across a window: the render thread updates it, then paints it, each frame.
 */
public final class MovingSquare extends Canvas implements Updatable {
	// Pixels a second.
	private static final double SPEED = 120;
	private double x = 0;

	public final void update(long deltaTime) {
		// deltaTime is in nanoseconds; the square starts again at the left past the right edge.
		x = (x + SPEED * deltaTime / 1000000000) % Math.max(1, getWidth());
	}

	public final void paint(Graphics g) {
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(Color.BLUE);
		g.fillRect((int) x, getHeight() / 2 - 20, 40, 40);
	}

	public static void main(String[] args) {
		final MovingSquare square = new MovingSquare();
		final JFrame frame = new JFrame("Moving square");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(square);
		frame.setSize(400, 200);
		frame.setVisible(true);

		ActiveRenderManager.addUpdatable(square);
		ActiveRenderManager.addComponent(square);
	}
}
