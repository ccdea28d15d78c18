package darksky;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text helpers for the data files and the text boxes.
 */
public class TextUtil {

	/**
	 * The whole UTF-8 text of a resource; a missing one reads as empty.
	 */
	static String read(String resource) {
		StringBuffer sb = new StringBuffer();
		try {
			InputStream is = TextUtil.class.getResourceAsStream(resource);
			// A missing resource gives a null stream. The reader then throws, and the result is
			// empty.
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			int c;
			while ((c = isr.read()) != -1)
				sb.append((char) c);
			isr.close();
		} catch (Exception e) {
		}
		return sb.toString();
	}

	/**
	 * This splits the text at each separator. Every piece is trimmed, so the data files may put
	 * entries on lines of their own; a missing text gives one empty piece.
	 */
	static String[] split(String text, String sep) {
		Vector parts = new Vector();
		if (text == null)
			text = "";
		// Trimming first drops a trailing newline, so "a\nb\n" gives "a" and "b", with no empty
		// last piece.
		text = text.trim();
		int start = 0, end;
		while ((end = text.indexOf(sep, start)) >= 0) {
			parts.addElement(text.substring(start, end).trim());
			start = end + sep.length();
		}
		// An empty text still yields one "" piece. Inner blank lines also give "".
		if (start < text.length() || parts.size() == 0)
			parts.addElement(text.substring(start).trim());
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * This breaks the text into lines no wider than width pixels in the font: at spaces where it
	 * can, inside a word that is wider than a line, and always at a newline.
	 */
	static Vector wrap(Font font, String text, int width) {
		Vector lines = new Vector();
		if (text == null)
			text = "";
		StringBuffer line = new StringBuffer();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '\n') {
				// Two newlines in a row give an empty line.
				lines.addElement(line.toString().trim());
				line.setLength(0);
				i++;
				continue;
			}
			int end = i;
			while (end < text.length() && text.charAt(end) != ' '
					&& text.charAt(end) != '\n')
				end++;
			// A space is taken as a one-character word, so it joins the line like any other.
			if (end == i)
				end++;
			String word = text.substring(i, end);
			if (font.stringWidth(line.toString() + word) <= width) {
				line.append(word);
				i = end;
			} else if (line.toString().trim().length() > 0) {
				lines.addElement(line.toString().trim());
				line.setLength(0);
				// The line break consumes the space, so the next line does not start with it.
				if (c == ' ')
					i++;
			} else {
				// A word wider than a whole line is cut where it reaches the edge.
				int k = 1;
				while (k < word.length()
						&& font.stringWidth(word.substring(0, k + 1)) <= width)
					k++;
				lines.addElement(word.substring(0, k));
				i += k;
			}
		}
		if (line.toString().trim().length() > 0)
			lines.addElement(line.toString().trim());
		return lines;
	}
}
