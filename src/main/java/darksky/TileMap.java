package darksky;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The current map: 40x40 cells read from /maps/map<N>.txt. The first 40 lines draw the map, one
 * character a tile (see TILE_CHARS); every later line "x y value" sets one cell, such as a
 * monster (100..999) or a trigger (above 1000). The ground is kept in an off-screen image one
 * tile larger than the screen on each side, rebuilt when the camera moves.
 */
public class TileMap {

	static final int SIZE = 40;
	/** ô vẽ theo ký tự: cỏ, đường, tường, nước, cây, mái nhà */
	static final String TILE_CHARS = ".,#~TH";
	/** the tiles from this index on block the way */
	static final int FIRST_WALL = 2;

	int currentMap;
	int[][] cells = new int[SIZE][SIZE];
	int[][] tileLayer = new int[SIZE][SIZE];
	/** theo bản đồ: kịch bản khi vào, thời tiết (1 mưa, 2 tuyết), bản nhạc */
	int[] entryScripts = { 0, 0, 0, 0, 9 };
	int[] weatherTypes = { 0, 1, 0, 0, 2 };
	int[] musicTracks = { 2, 3, 0, 2, 3 };

	int columns, rows;
	Image buffer;
	Graphics bufferGfx;
	Image[] tiles = new Image[TILE_CHARS.length()];

	TileMap(int map, int screenWidth, int screenHeight) {
		currentMap = map;
		// There is one spare tile on each side. For example, a 176 px screen gives 13 columns and
		// a 208 px buffer.
		columns = screenWidth / 16 + 2;
		rows = screenHeight / 16 + 2;
		buffer = Image.createImage(columns * 16, rows * 16);
		bufferGfx = buffer.getGraphics();
		for (int i = 0; i < tiles.length; i++) {
			try {
				tiles[i] = Image.createImage("/tiles/" + i + ".png");
			} catch (Exception e) {
			}
		}
	}

	void loadMap() {
		String[] lines = TextUtil.split(TextUtil.read("/maps/map" + currentMap + ".txt"),
				"\n");
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++) {
				int tile = 0;
				if (y < lines.length && x < lines[y].length())
					tile = TILE_CHARS.indexOf(lines[y].charAt(x));
				if (tile < 0)
					tile = 0;
				tileLayer[y][x] = tile;
				// In cells, 1 is walkable and 0 is blocked. The extra lines below overwrite these
				// values.
				cells[y][x] = tile < FIRST_WALL ? 1 : 0;
			}
		for (int i = SIZE; i < lines.length; i++) {
			String[] v = TextUtil.split(lines[i], " ");
			// Lines with any other count are skipped. Coordinates outside 0 to 39 throw.
			if (v.length == 3)
				cells[Integer.parseInt(v[1])][Integer.parseInt(v[0])] = Integer
						.parseInt(v[2]);
		}
	}

	/**
	 * This redraws the ground around the camera, the view's first tile at column and row 1.
	 */
	void refresh(int cameraX, int cameraY) {
		for (int j = 0; j < rows; j++)
			for (int i = 0; i < columns; i++) {
				// Column i shows map column cameraX - 1 + i, so the camera tile is at column 1.
				int x = cameraX - 1 + i, y = cameraY - 1 + j;
				bufferGfx.setColor(0);
				bufferGfx.fillRect(i * 16, j * 16, 16, 16);
				if (x >= 0 && y >= 0 && x < SIZE && y < SIZE
						&& tiles[tileLayer[y][x]] != null)
					bufferGfx.drawRegion(tiles[tileLayer[y][x]], 0,
							tiles[tileLayer[y][x]].getHeight() - 16, 16, 16, 0,
							i * 16, j * 16, Graphics.TOP | Graphics.LEFT);
			}
	}

	/**
	 * After a one-tile step the whole view is rebuilt.
	 */
	void scroll(int cameraX, int cameraY, int dir) {
		refresh(cameraX, cameraY);
	}

	void draw(Graphics g, int cameraX, int cameraY, int scrollX, int scrollY,
			int frame) {
		// The -16 hides the spare border. scrollX and scrollY shift the view during a step.
		g.drawImage(buffer, scrollX - 16, scrollY - 16, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Tall tiles (images 32 px high) draw their upper half over the tile above, in front of the
	 * player and the monsters.
	 */
	void drawOverlay(Graphics g, int cameraX, int cameraY, int scrollX,
			int scrollY, int frame) {
		for (int j = 0; j < rows; j++)
			for (int i = 0; i < columns; i++) {
				int x = cameraX - 1 + i, y = cameraY - 1 + j;
				if (x < 0 || y < 0 || x >= SIZE || y >= SIZE)
					continue;
				Image tile = tiles[tileLayer[y][x]];
				if (tile != null && tile.getHeight() > 16)
					g.drawRegion(tile, 0, 0, 16, 16, 0, (i - 1) * 16 + scrollX,
							(j - 2) * 16 + scrollY, Graphics.TOP | Graphics.LEFT);
			}
	}
}
