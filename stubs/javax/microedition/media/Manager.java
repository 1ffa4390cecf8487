/*
 * Stand-in for the phone's media player: MicroEmulator's javax.microedition.media is only part of one
 * (its WAV player never leaves the closed state and has no volume control, and it has no AMR player).
 * It is compiled ahead of MicroEmulator's jar and stays out of the MIDlet suite. Only the member the
 * game calls is here.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (!"audio/x-wav".equals(type) && !"audio/amr".equals(type))
			throw new MediaException("no player for " + type);
		return new ClipPlayer(stream, type);
	}
}
