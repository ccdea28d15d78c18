package darksky;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One effect slot: a bolt, a hit spark or a marker. Its image /magic<frame>.png holds type equal
 * cells side by side, shown in turn. It starts on a tile and moves dx, dy tiles a frame.
 */
public class Projectile {

	int life, damage, target, radius, width, height, tileX, tileY;
	/** độ lệch theo pixel tính từ ô xuất phát */
	double offsetX, offsetY;
	boolean piercing;
	double dx, dy;
	int type;
	Image image = null;
	/** ảnh đã nạp, theo số ảnh */
	static Image[] images = new Image[11];

	/**
	 * An effect made this way has life 0.
	 */
	Projectile() {
		life = 0;
	}

	Projectile(int x, int y, int type, double dx, double dy, int frame) {
		tileX = x;
		tileY = y;
		this.type = type;
		this.dx = dx;
		this.dy = dy;
		try {
			if (images[frame] == null)
				images[frame] = Image.createImage("/magic" + frame + ".png");
			image = images[frame];
			// Each cell is the image width divided by type.
			width = image.getWidth() / type;
			height = image.getHeight();
		} catch (Exception e) {
		}
	}

	/**
	 * The images are read again after a level load.
	 */
	static void resetAll() {
		for (int i = 0; i < images.length; i++)
			images[i] = null;
	}

	/**
	 * This draws the effect one tile up from its tile, then moves it and takes one frame of life.
	 */
	void draw(Graphics g, int frame, int cameraX, int cameraY, int scrollX,
			int scrollY) {
		if (image != null)
			g.drawRegion(image, frame % type * width, 0, width, height, 0,
					(tileX - cameraX) * 16 + (int) offsetX + scrollX,
					(tileY - cameraY - 1) * 16 + (int) offsetY + scrollY,
					Graphics.TOP | Graphics.LEFT);
		// The step is in tiles and the offset in pixels, so dx 0.5 moves 8 px per draw.
		offsetX += dx * 16;
		offsetY += dy * 16;
		// Life drops on every draw, even when no image loaded.
		life--;
	}
}
