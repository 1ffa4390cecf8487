/*
 * Stand-in for the phone's media player, with Manager beside it: MicroEmulator's is only part of one.
 * A WAV sound plays through a Java Sound Clip. AMR has no decoder here: the player plays silence for
 * as long as the sound's frames last.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Moves through the Player states in order, with start running prefetch and prefetch running
 * realize, and turns the Clip's STOP event at the end of the sound into END_OF_MEDIA; unlike
 * MMAPI's players, it stores the volume level and mute without applying them to the sound, and
 * deallocate only stops playback rather than returning the player to the realized state.
 */
final class ClipPlayer implements Player, VolumeControl, LineListener {
	// Bytes of an AMR frame, its header byte included, by the frame type in that byte
	private static final int[] AMR_FRAME_SIZES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };

	private final InputStream stream;
	private final String type;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private AudioInputStream audio;
	private Clip clip;
	private int level = 100;
	private boolean muted;

	ClipPlayer(InputStream stream, String type) {
		this.stream = stream;
		this.type = type;
	}

	public synchronized void realize() throws MediaException {
		if (state == CLOSED)
			throw new IllegalStateException("closed");
		if (state != UNREALIZED)
			return;
		try {
			audio = type.equals("audio/amr") ? amrSilence() : AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
		state = REALIZED;
	}

	// An AMR file is "#!AMR\n", then frames of 20 ms: 160 samples at 8 kHz
	private AudioInputStream amrSilence() throws Exception {
		DataInputStream in = new DataInputStream(stream);
		byte[] magic = new byte[6];
		in.readFully(magic);
		if (!new String(magic, "US-ASCII").equals("#!AMR\n"))
			throw new MediaException("not an AMR file");
		int frames = 0;
		for (int header; (header = in.read()) >= 0; frames++)
			in.skipBytes(AMR_FRAME_SIZES[(header >> 3) & 0xF] - 1);
		return new AudioInputStream(new ByteArrayInputStream(new byte[frames * 160]), new AudioFormat(8000, 8, 1, true, false), frames * 160);
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state != REALIZED)
			return;
		try {
			clip = AudioSystem.getClip();
			clip.addLineListener(this);
			clip.open(audio);
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
		state = PREFETCHED;
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state != PREFETCHED)
			return;
		if (clip.getFramePosition() >= clip.getFrameLength())
			clip.setFramePosition(0);
		state = STARTED;
		clip.start();
		tell(PlayerListener.STARTED, new Long(getMediaTime()));
	}

	public synchronized void stop() {
		if (state != STARTED)
			return;
		state = PREFETCHED;
		clip.stop();
		tell(PlayerListener.STOPPED, new Long(getMediaTime()));
	}

	public synchronized void close() {
		if (state == CLOSED)
			return;
		if (clip != null)
			clip.close();
		state = CLOSED;
		tell(PlayerListener.CLOSED, null);
	}

	// The clip stops by itself at the end of the sound
	public synchronized void update(LineEvent event) {
		if (event.getType() == LineEvent.Type.STOP && state == STARTED && event.getFramePosition() >= clip.getFrameLength()) {
			state = PREFETCHED;
			tell(PlayerListener.END_OF_MEDIA, new Long(getDuration()));
		}
	}

	private void tell(String event, Object data) {
		for (int i = 0; i < listeners.size(); i++)
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
	}

	public synchronized int getState() {
		return state;
	}

	public synchronized void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public Control getControl(String name) {
		// Only the short name matches here, while MMAPI also accepts the fully qualified control
		// name.
		return name.equals("VolumeControl") ? this : null;
	}

	public synchronized int setLevel(int level) {
		return this.level = Math.max(0, Math.min(100, level));
	}

	public synchronized long getDuration() {
		return clip == null ? TIME_UNKNOWN : clip.getMicrosecondLength();
	}

	public synchronized long getMediaTime() {
		return clip == null ? TIME_UNKNOWN : clip.getMicrosecondPosition();
	}

	// The game calls none of the members below
	public synchronized void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public synchronized int getLevel() {
		return level;
	}

	public synchronized void setMute(boolean muted) {
		this.muted = muted;
	}

	public synchronized boolean isMuted() {
		return muted;
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		prefetch();
		clip.setMicrosecondPosition(now);
		return getMediaTime();
	}

	public String getContentType() {
		return type;
	}

	public void setLoopCount(int count) {
		// MMAPI's players accept a loop count here rather than throwing.
		throw new UnsupportedOperationException("plays once a start");
	}

	public void deallocate() {
		stop();
	}
}
