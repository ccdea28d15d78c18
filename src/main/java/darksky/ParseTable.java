package darksky;

/**
 * The script table from /scripts.txt: one line a command, "id opcode a1 a2 a3 a4 next"; lines
 * that start with '#' are notes.
 */
public class ParseTable {

	short[][] commands = new short[0][];

	ParseTable() {
		String[] lines = TextUtil.split(TextUtil.read("/scripts.txt"), "\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].length() == 0 || lines[i].charAt(0) == '#')
				continue;
			String[] v = TextUtil.split(lines[i], " ");
			int id = Integer.parseInt(v[0]);
			// The table grows to the largest id seen, so lines may come in any order, and unused
			// ids stay null.
			if (id >= commands.length) {
				short[][] grown = new short[id + 1][];
				System.arraycopy(commands, 0, grown, 0, commands.length);
				commands = grown;
			}
			commands[id] = new short[6];
			// The six values after the id are opcode, four arguments and next. A line with fewer
			// values throws out of the constructor.
			for (int k = 0; k < 6; k++)
				commands[id][k] = Short.parseShort(v[k + 1]);
		}
	}

	/**
	 * Each call gets its own copy, so a script that changes its row changes it for this run
	 * only. An id without a line gives an empty command.
	 */
	short[] getCommand(int id) {
		short[] cmd = new short[6];
		// Id 0 is never looked up, so it always reads as an empty command.
		if (id > 0 && id < commands.length && commands[id] != null)
			System.arraycopy(commands[id], 0, cmd, 0, 6);
		return cmd;
	}
}
