/*
 * Checks TextUtil's split and its wrapping of text to a pixel width.
 */
package darksky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class TextUtilTest {

	@Test
	public void splitTrimsEntriesAndWrapKeepsEveryLineWithinTheWidth() {
		// Starts the emulator so that Font is available.
		Game.start();
		assertArrayEquals(new String[] { "a", "b c", "d" }, TextUtil.split(" a;\nb c ;d\n", ";"));
		assertArrayEquals(new String[] { "" }, TextUtil.split(null, ";"));
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The second line is one word wider than 60 pixels with no spaces, so wrapping must break
		// inside it.
		String text = "Sói tràn về cánh đồng phía đông\nMộtchữrấtdàikhôngcókhoảngtrắngnàocả";
		Vector lines = TextUtil.wrap(font, text, 60);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			// Each line is checked against the width, with the line itself as the failure message.
			assertTrue(line, font.stringWidth(line) <= 60);
			// the newline ends a line
			assertTrue(line, !(line.contains("đông") && line.contains("Một")));
			joined.append(line).append(' ');
		}
		assertTrue(lines.size() > 3);
		// nothing is lost but spaces
		assertEquals(text.replace("\n", "").replace(" ", ""), joined.toString().replace(" ", ""));
	}
}
