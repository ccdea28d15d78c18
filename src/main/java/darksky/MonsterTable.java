/*
 * Holds the monster and NPC definitions as one table of rows, then the constructor turns each
 * column into its own array, so other code reads a property as, say, maxHp[d] for definition d.
 * The rows, the names and every per-property array share that one index, and each field is set
 * before the constructor returns.
 */
package darksky;

/**
 * The monster and NPC definitions, by the number a map cell gives (cell value - 100).
 */
public class MonsterTable {

	/**
	 * One name for each DATA row, in the same order (25 of each); row 24, the last, is the one the
	 * fight tests count as imps.
	 */
	String[] names = { "Th\u01b0\u01a1ng nh\u00e2n", "Thu mua",
			"Tr\u01b0\u1edfng l\u00e0ng", "M\u1ecf \u0111\u00e1", "\u1ea8n s\u0129",
			"Nh\u1ea1c c\u00f4ng", "N\u1ea5m", "S\u00f3i", "Ch\u00f3", "Cung th\u1ee7",
			"Ph\u00e1p s\u01b0", "B\u00f3ng ma", "C\u01b0\u1edbp", "D\u01a1i", "R\u1eafn",
			"G\u1ea5u", "Nh\u1ec7n", "Qu\u1ef7", "Ma v\u01b0\u01a1ng",
			"Tuy\u1ebft qu\u00e1i", "S\u00f3i tuy\u1ebft", "G\u1ea5u tuy\u1ebft",
			"Ma b\u0103ng", "Ng\u01b0\u1eddi tuy\u1ebft", "Ti\u1ec3u qu\u1ef7" };
	/**
	 * One row a definition: sprite, HP, damage min and max, defense, attack range, sight,
	 * behavior (0 still, 1 chases, 2 follows), NPC (1), special attack (1 summon, 2 teleport
	 * or bolt), projectile type, frame, life and radius, EXP, death script, talk script, then
	 * the five drops.
	 */
	final int[][] DATA = {
			{ 1, 100, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0, 0 },
			{ 2, 100, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 21, 0, 0, 0, 0, 0 },
			{ 3, 100, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 30, 0, 0, 0, 0, 0 },
			{ 4, 100, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 60, 0, 0, 0, 0, 0 },
			{ 5, 100, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 50, 0, 0, 0, 0, 0 },
			{ 6, 100, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 70, 0, 0, 0, 0, 0 },
			{ 7, 30, 3, 5, 0, 1, 4, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 1, 3, 14, 30, 6 },
			{ 8, 60, 5, 9, 2, 1, 6, 1, 0, 0, 0, 0, 0, 0, 20, 0, 0, 1, 3, 15, 36, 7 },
			{ 9, 100, 0, 0, 0, 1, 8, 2, 1, 0, 0, 0, 0, 0, 0, 0, 81, 0, 0, 0, 0, 0 },
			{ 10, 50, 4, 8, 1, 4, 6, 1, 0, 0, 3, 10, 20, 1, 25, 0, 0, 1, 3, 16, 42, 47 },
			{ 11, 80, 4, 7, 2, 1, 6, 0, 0, 1, 0, 0, 0, 0, 40, 0, 0, 3, 5, 17, 31, 10 },
			{ 12, 70, 5, 8, 2, 1, 6, 1, 0, 2, 0, 0, 0, 0, 40, 0, 0, 1, 5, 18, 37, 12 },
			{ 13, 60, 5, 9, 3, 1, 6, 1, 1, 0, 0, 0, 0, 0, 30, 0, 120, 1, 3, 19, 43, 48 },
			{ 7, 25, 3, 6, 0, 1, 5, 1, 0, 0, 0, 0, 0, 0, 12, 0, 0, 1, 3, 6, 7, 14 },
			{ 8, 35, 4, 7, 1, 1, 5, 1, 0, 0, 0, 0, 0, 0, 15, 0, 0, 1, 3, 6, 7, 15 },
			{ 9, 90, 7, 11, 4, 1, 5, 1, 0, 0, 0, 0, 0, 0, 35, 0, 0, 1, 3, 20, 38, 8 },
			{ 10, 40, 4, 8, 1, 3, 6, 1, 0, 0, 3, 3, 15, 1, 20, 0, 0, 1, 3, 16, 44, 49 },
			{ 11, 80, 8, 12, 4, 1, 6, 1, 0, 0, 0, 0, 0, 0, 45, 0, 0, 3, 5, 21, 39, 50 },
			{ 14, 300, 10, 16, 6, 3, 8, 1, 0, 1, 3, 10, 20, 1, 200, 130, 0, 5, 12, 28, 41, 52 },
			{ 12, 70, 6, 10, 3, 1, 6, 1, 0, 0, 0, 0, 0, 0, 30, 0, 0, 1, 3, 22, 32, 45 },
			{ 8, 80, 7, 11, 3, 1, 7, 1, 0, 0, 0, 0, 0, 0, 35, 0, 0, 1, 3, 23, 33, 46 },
			{ 9, 120, 9, 14, 5, 1, 5, 1, 0, 0, 0, 0, 0, 0, 50, 0, 0, 3, 5, 24, 34, 51 },
			{ 11, 90, 8, 12, 3, 4, 7, 1, 0, 0, 3, 3, 20, 1, 45, 0, 0, 3, 5, 25, 40, 11 },
			{ 13, 100, 8, 13, 4, 1, 5, 0, 0, 0, 0, 0, 0, 0, 40, 0, 0, 1, 3, 13, 9, 12 },
			{ 15, 20, 3, 5, 0, 1, 8, 1, 0, 0, 0, 0, 0, 0, 5, 0, 0, 1, 3, 1, 3, 6 } };
	/**
	 * Each array is one DATA column read down the rows; for example maxHp[6] is DATA[6][1], 30,
	 * and expReward[6] is DATA[6][14], 10.
	 */
	int[] spriteIds, maxHp, minDamage, maxDamage, defense, attackRange, sightRange,
			specialAttack, projectileType, projectileFrame, projectileLife,
			projectileRadius, expReward, deathScript, talkScript;
	byte[] behavior;
	/**
	 * True only where column 8 is exactly 1, which holds for rows 0 to 5, 8 and 12.
	 */
	boolean[] isNpc;
	/**
	 * Five drop values a row from columns 17 to 21; row 6 gives 1, 3, 14, 30, 6.
	 */
	int[][] dropTable;

	MonsterTable() {
		int n = DATA.length;
		// Only the first 17 values of a row (columns 0 to 16) go into single arrays; the drops are
		// copied separately below.
		int[][] columns = new int[17][n];
		behavior = new byte[n];
		isNpc = new boolean[n];
		dropTable = new int[n][5];
		for (int d = 0; d < n; d++) {
			for (int c = 0; c < 17; c++)
				columns[c][d] = DATA[d][c];
			behavior[d] = (byte) DATA[d][7];
			isNpc[d] = DATA[d][8] == 1;
			// Reads indices 17 to 21, so every DATA row must hold at least 22 values or
			// construction fails with an index error.
			System.arraycopy(DATA[d], 17, dropTable[d], 0, 5);
		}
		// The fields are the column arrays themselves, so a change such as defense[6] = 100
		// affects every monster built from row 6 until it is set back.
		spriteIds = columns[0];
		maxHp = columns[1];
		minDamage = columns[2];
		maxDamage = columns[3];
		defense = columns[4];
		attackRange = columns[5];
		sightRange = columns[6];
		specialAttack = columns[9];
		projectileType = columns[10];
		projectileFrame = columns[11];
		projectileLife = columns[12];
		projectileRadius = columns[13];
		expReward = columns[14];
		deathScript = columns[15];
		talkScript = columns[16];
	}
}
