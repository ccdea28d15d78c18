package darksky;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music: the current track plays from /music/<track>.mid, looping.
 */
public class SoundPlayer {

	/** bản nhạc đang phát */
	static int track = 0;
	/**
	 * The player is static, so all instances share the last one started.
	 */
	static Player player = null;

	/**
	 * A track that cannot be read or played leaves the game silent.
	 */
	void play() {
		try {
			player = Manager.createPlayer(
					getClass().getResourceAsStream("/music/" + track + ".mid"),
					"audio/midi");
			// A loop count of -1 makes the track repeat without end.
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
		}
	}
}
