package darksky;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The player: position, stats, gear, bag, skills and quest, with the level rules and the save in
 * the record store.
 */
public class PlayerState {

	/**
	 * Id 0 marks a free bag slot, so findItem(0) finds the first free one.
	 */
	static final int BAG_SIZE = 63;
	static final String STORE = "darksky";
	/** mô tả kỹ năng theo mã, 0 là ô trống */
	static String[] skillDescriptions = { "\u00d4 tr\u1ed1ng",
			"D\u00f9ng thu\u1ed1c m\u00e1u",
			"D\u00f9ng thu\u1ed1c ph\u00e9p",
			"C\u1ea7u l\u1eeda: b\u1eafn qu\u00e1i g\u1ea7n nh\u1ea5t, 5 MP",
			"M\u01b0a l\u1eeda quanh m\u00ecnh, 30 MP",
			"B\u1eafn b\u1ed1n h\u01b0\u1edbng, 10 MP",
			"D\u1ecbch chuy\u1ec3n v\u1ec1 ph\u00eda tr\u01b0\u1edbc, 30 MP",
			"Hai m\u0169i t\u00ean, 20 MP",
			"Ba m\u0169i t\u00ean, 30 MP" };

	/**
	 * The start is tile (11,17) of map 0.
	 */
	int mapIndex = 0, tileX = 11, tileY = 17, direction = 3;
	int hp, mp, maxHp, maxMp, exp, nextLevelExp, level = 1, gold = 100;
	int strength = 6, agility = 1, intellect = 1, vitality = 1, statPoints;
	int minAttack, maxAttack, defense, dodgeRate, regenBonus, attackBonus;
	int expMultiplier = 1, rebirths;
	int questId, questType, questTarget, questGoal, questProgress;
	int starSkill = 0, zeroSkill = 1, poundSkill = 2;
	int weapon = 14, weaponUpgrade, weaponElement;
	boolean autoBuff = false;
	int[] skills = new int[10];
	/**
	 * The entries are indexed by map number, and 1 means the map can be entered.
	 */
	int[] mapOpen = { 1, 1, 0, 1, 0 };
	int[] armor = new int[4], armorUpgrade = new int[4],
			armorElement = new int[4];
	int[] bagItems = new int[BAG_SIZE], bagUpgrades = new int[BAG_SIZE],
			bagElements = new int[BAG_SIZE];

	PlayerState() {
		// Skill slots 0 and 1 hold skills 1 and 2, the two potion skills.
		skills[0] = 1;
		skills[1] = 2;
		addItem(1, 0, 0, 3);
		addItem(3, 0, 0, 3);
		nextLevelExp = calcNextLevelExp();
		hp = maxHp = calcMaxHp();
		mp = maxMp = calcMaxMp();
	}

	void addHp(int value) {
		hp += value;
		if (hp > maxHp)
			hp = maxHp;
		if (hp < 0)
			hp = 0;
	}

	void addMp(int value) {
		mp += value;
		if (mp > maxMp)
			mp = maxMp;
		if (mp < 0)
			mp = 0;
	}

	/**
	 * Each piece takes a slot of its own; what does not fit in the bag is lost.
	 */
	void addItem(int id, int upgrade, int element, int count) {
		// Without this, an empty slot returned by equip would take up a bag slot.
		if (id == 0)
			return;
		for (int n = 0; n < count; n++) {
			int slot = findItem(0);
			if (slot == -1)
				return;
			bagItems[slot] = id;
			bagUpgrades[slot] = upgrade;
			bagElements[slot] = element;
		}
	}

	void removeItem(int id, int count) {
		for (int n = 0; n < count; n++) {
			int slot = findItem(id);
			if (slot == -1)
				return;
			removeItemAt(slot);
		}
	}

	void removeItemAt(int slot) {
		bagItems[slot] = 0;
		bagUpgrades[slot] = 0;
		bagElements[slot] = 0;
	}

	int countItem(int id) {
		int count = 0;
		for (int i = 0; i < BAG_SIZE; i++)
			if (bagItems[i] == id)
				count++;
		return count;
	}

	int findItem(int id) {
		for (int i = 0; i < BAG_SIZE; i++)
			if (bagItems[i] == id)
				return i;
		return -1;
	}

	/**
	 * Slot type 1 is the weapon and 3 to 6 the four armor pieces. The piece worn before goes
	 * back to the bag.
	 */
	void equip(int id, int upgrade, int element, int slotType) {
		// The old piece goes to the bag first. With the bag full, it is lost.
		if (slotType == 1) {
			addItem(weapon, weaponUpgrade, weaponElement, 1);
			weapon = id;
			weaponUpgrade = upgrade;
			weaponElement = element;
		} else {
			// Slot types 3 to 6 map to armor 0 to 3. Any other value makes the array access throw.
			int i = slotType - 3;
			addItem(armor[i], armorUpgrade[i], armorElement[i], 1);
			armor[i] = id;
			armorUpgrade[i] = upgrade;
			armorElement[i] = element;
		}
	}

	void unequip(int id, int upgrade, int element) {
		// Id, upgrade and element must all match, and the weapon is checked first. Only the first
		// match is cleared, and nothing goes back to the bag.
		if (weapon == id && weaponUpgrade == upgrade && weaponElement == element) {
			weapon = weaponUpgrade = weaponElement = 0;
			return;
		}
		for (int i = 0; i < 4; i++)
			if (armor[i] == id && armorUpgrade[i] == upgrade
					&& armorElement[i] == element) {
				armor[i] = armorUpgrade[i] = armorElement[i] = 0;
				return;
			}
	}

	/**
	 * The EXP of the level just finished is used up; each level gives 5 stat points and full HP
	 * and MP.
	 */
	void levelUp() {
		// For example, at level 1 with 65 EXP: 50 is needed, leaving 15. At level 2, the next
		// level needs 140, max HP is 68 and max MP is 25 with vitality and intellect at 1.
		exp -= nextLevelExp;
		if (exp < 0)
			exp = 0;
		level++;
		statPoints += 5;
		nextLevelExp = calcNextLevelExp();
		hp = maxHp = calcMaxHp();
		mp = maxMp = calcMaxMp();
	}

	int calcNextLevelExp() {
		return level * level * 30 + 20;
	}

	int calcMaxHp() {
		return 40 + level * 10 + vitality * 8;
	}

	int calcMaxMp() {
		return 10 + level * 5 + intellect * 5;
	}

	/**
	 * Rebirth: back to level 1 with the first stats and the two potion skills. Gear, bag, gold,
	 * quest and place stay.
	 */
	void reset() {
		level = 1;
		exp = 0;
		strength = 6;
		agility = 1;
		intellect = 1;
		vitality = 1;
		statPoints = 0;
		// The skills array is replaced with a new one rather than cleared.
		skills = new int[10];
		skills[0] = 1;
		skills[1] = 2;
		nextLevelExp = calcNextLevelExp();
		hp = maxHp = calcMaxHp();
		mp = maxMp = calcMaxMp();
	}

	/**
	 * The range the skill menu shows: the damage of an attack skill as useSkill reckons it, the
	 * tiles of the blink (skill 6).
	 */
	int[] skillPower(int skill) {
		// Skills 3 and 8 give one fixed value, so their minimum and maximum are equal.
		switch (skill) {
		case 3:
			return new int[] { minAttack + intellect / 2, minAttack + intellect / 2 };
		case 5:
			return new int[] { minAttack + intellect / 2, maxAttack - 1 + intellect / 2 };
		case 6:
			return new int[] { 1, 4 + intellect / 10 };
		case 8:
			return new int[] { minAttack + intellect * 2, minAttack + intellect * 2 };
		default:
			return new int[] { minAttack + intellect, maxAttack - 1 + intellect };
		}
	}

	/**
	 * This order is the save layout, and load reads the same positions. A new field must go in
	 * both places and changes the record length.
	 */
	int[] fields() {
		return new int[] { mapIndex, tileX, tileY, direction, hp, mp, exp, level, gold,
				strength, agility, intellect, vitality, statPoints, expMultiplier,
				rebirths, questId, questType, questTarget, questGoal, questProgress,
				starSkill, zeroSkill, poundSkill, weapon, weaponUpgrade, weaponElement,
				autoBuff ? 1 : 0 };
	}

	void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Every value is written as a 4-byte int, 244 in all (976 bytes). load reads the same
			// arrays in the same order.
			int[][] all = { fields(), skills, mapOpen, armor, armorUpgrade,
					armorElement, bagItems, bagUpgrades, bagElements };
			for (int i = 0; i < all.length; i++)
				for (int j = 0; j < all[i].length; j++)
					out.writeInt(all[i][j]);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			// The first record added to a new store gets id 1, and later saves overwrite it.
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			// A failed save is dropped without notice, and play goes on.
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Without a save the quest id becomes -2, which tells the title there is nothing to continue.
	 */
	void load() {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				questId = -2;
				return;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					rs.getRecord(1)));
			// The record is already copied into memory, so the store can close before parsing.
			rs.closeRecordStore();
			// The field count comes from fields(), so it follows the layout.
			int[] f = new int[fields().length];
			for (int i = 0; i < f.length; i++)
				f[i] = in.readInt();
			mapIndex = f[0]; tileX = f[1]; tileY = f[2]; direction = f[3];
			hp = f[4]; mp = f[5]; exp = f[6]; level = f[7]; gold = f[8];
			strength = f[9]; agility = f[10]; intellect = f[11]; vitality = f[12];
			statPoints = f[13]; expMultiplier = f[14]; rebirths = f[15];
			questId = f[16]; questType = f[17]; questTarget = f[18];
			questGoal = f[19]; questProgress = f[20]; starSkill = f[21];
			zeroSkill = f[22]; poundSkill = f[23]; weapon = f[24];
			weaponUpgrade = f[25]; weaponElement = f[26]; autoBuff = f[27] == 1;
			int[][] all = { skills, mapOpen, armor, armorUpgrade, armorElement,
					bagItems, bagUpgrades, bagElements };
			for (int i = 0; i < all.length; i++)
				for (int j = 0; j < all[i].length; j++)
					all[i][j] = in.readInt();
		} catch (Exception e) {
			questId = -2;
		}
	}
}
