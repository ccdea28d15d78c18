package darksky;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The items by id. Ids 1 to 13 are consumables (slot type 0); 14 to 29 are weapons (1); 30 to 52
 * are armor: heads (3), bodies (4), feet (5) and rings (6). Gear stats grow with its tier, its
 * place in its own group.
 */
public class ItemTable {

	String[] names = { "", "Thu\u1ed1c m\u00e1u", "Thu\u1ed1c m\u00e1u x5",
			"Thu\u1ed1c ph\u00e9p", "Thu\u1ed1c ph\u00e9p x5",
			"\u0110\u00e1 ti\u1ec1m n\u0103ng", "B\u00ecnh r\u1ed7ng",
			"Qu\u1eb7ng s\u1eaft", "Qu\u1eb7ng b\u1ea1c", "\u0110\u00e1 L\u1eeda",
			"H\u1ed3i th\u00e0nh", "\u0110\u00e1 Gi\u00f3", "\u0110\u00e1 n\u00e2ng c\u1ea5p",
			"\u0110\u00e1 Kim",
			// vũ khí 14..29
			"Ki\u1ebfm g\u1ed7", "Ki\u1ebfm \u0111\u1ed3ng", "Ki\u1ebfm s\u1eaft",
			"Ki\u1ebfm th\u00e9p", "\u0110ao", "\u0110\u1ea1i \u0111ao", "Th\u01b0\u01a1ng",
			"Tr\u01b0\u1eddng th\u01b0\u01a1ng", "B\u00faa", "\u0110\u1ea1i b\u00faa",
			"G\u1eady ph\u00e9p", "Tr\u01b0\u1ee3ng", "Cung", "N\u1ecf",
			"Ki\u1ebfm r\u1ed3ng", "Th\u1ea7n ki\u1ebfm",
			// mũ 30..35, áo 36..41, giày 42..46, nhẫn 47..52
			"M\u0169 v\u1ea3i", "M\u0169 da", "M\u0169 s\u1eaft", "M\u0169 th\u00e9p",
			"M\u0169 b\u1ea1c", "M\u0169 r\u1ed3ng", "\u00c1o v\u1ea3i", "\u00c1o da",
			"Gi\u00e1p s\u1eaft", "Gi\u00e1p th\u00e9p", "Gi\u00e1p b\u1ea1c",
			"Gi\u00e1p r\u1ed3ng", "Gi\u00e0y v\u1ea3i", "Gi\u00e0y da",
			"Gi\u00e0y s\u1eaft", "Gi\u00e0y b\u1ea1c", "Gi\u00e0y r\u1ed3ng",
			"Nh\u1eabn \u0111\u1ed3ng", "Nh\u1eabn b\u1ea1c", "Nh\u1eabn v\u00e0ng",
			"Nh\u1eabn ng\u1ecdc", "Nh\u1eabn l\u1eeda", "Nh\u1eabn r\u1ed3ng" };
	/**
	 * Every table is sized 53 for ids 0 to 52, and id 0 stands for an empty slot.
	 */
	int[] prices = new int[53], slotType = new int[53], baseStat = new int[53],
			maxAttack = new int[53], strengthReq = new int[53],
			agilityReq = new int[53];
	/** giá của vật phẩm dùng, mã 0..13 */
	final int[] CONSUMABLE_PRICES = { 0, 20, 90, 20, 90, 300, 5, 50, 120, 500, 50,
			500, 200, 500 };
	/** mã đầu tiên của từng nhóm trang bị và loại ô của nhóm */
	final int[] GROUP_START = { 14, 30, 36, 42, 47, 53 },
			GROUP_SLOT = { 1, 3, 4, 5, 6 };
	Image[] icons = new Image[7];

	ItemTable() {
		// Consumables keep slot type 0 and no stats; only their price is set here.
		for (int id = 0; id < 14; id++)
			prices[id] = CONSUMABLE_PRICES[id];
		// GROUP_START has a sixth entry, 53, so GROUP_START[g + 1] also ends the last group.
		for (int g = 0; g < 5; g++)
			for (int id = GROUP_START[g]; id < GROUP_START[g + 1]; id++) {
				// Tier counts from 0 within each group. For example, id 16 is weapon tier 2: stat
				// 8, max attack 16, price 400, strength 14, agility 5.
				int tier = id - GROUP_START[g];
				slotType[id] = GROUP_SLOT[g];
				if (g == 0) {
					baseStat[id] = 2 + tier * 3;
					maxAttack[id] = 6 + tier * 5;
					prices[id] = 100 + tier * 150;
				} else {
					// Armor has no attack. For example, id 32 is head tier 2: stat 5, price 320.
					baseStat[id] = 1 + tier * 2;
					prices[id] = 80 + tier * 120;
				}
				strengthReq[id] = 6 + tier * 4;
				agilityReq[id] = 1 + tier * 2;
			}
		// An icon that fails to load stays null, and drawIcon then leaves the cell empty.
		for (int i = 0; i < icons.length; i++) {
			try {
				icons[i] = Image.createImage("/items/" + i + ".png");
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The icon is the one of the item's slot type, 18 px inside a 21 px cell. Id 0 leaves the
	 * cell empty.
	 */
	void drawIcon(Graphics g, int x, int y, int id) {
		if (id != 0 && icons[slotType[id]] != null)
			g.drawImage(icons[slotType[id]], x + 1, y + 1, Graphics.TOP
					| Graphics.LEFT);
	}
}
