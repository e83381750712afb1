/*
 * Wraps a Player for the resource "/a" followed by the id; ids below 100 play as MIDI and the rest
 * as WAV. load builds the Player lazily and keeps it until release, which makes the next load
 * rebuild it. startLoop and startOnce use the player directly, so load must come first.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Sound {
	private Player player;
	private int soundId;

	public Sound(final int soundId) throws Exception {
		this.soundId = soundId;
	}

	public final boolean load() throws Exception {
		if (this.player != null) {
			return true;
		}
		// Builds the resource name from the id: id 5 reads "/a5" and id 100 reads "/a100".
		final InputStream resourceAsStream = "".getClass().getResourceAsStream(
				new StringBuffer().append("/a").append(this.soundId).toString());
		if (this.soundId < 100) {
			this.player = Manager.createPlayer(resourceAsStream, "audio/midi");
		} else {
			this.player = Manager.createPlayer(resourceAsStream,
					"audio/x-wav");
		}
		if (this.player != null) {
			this.player.realize();
			this.player.prefetch();
			final VolumeControl volumeControl;
			if ((volumeControl = (VolumeControl) this.player
					.getControl("VolumeControl")) != null) {
				// VolumeControl levels run from 0 to 100, so 255 sets the maximum.
				volumeControl.setLevel(255);
			}
		}
		// Returns true whenever no exception is thrown, including when the Player already existed.
		return true;
	}

	public final void release() throws Exception {
		if (this.player == null) {
			return;
		}
		this.player.stop();
		this.player.deallocate();
		this.player.close();
		this.player = null;
	}

	public final boolean startLoop() throws Exception {
		// A loop count of 10000 repeats the sound that many times.
		this.player.setLoopCount(10000);
		this.player.start();
		return true;
	}

	public final boolean startOnce() throws Exception {
		this.player.setLoopCount(1);
		this.player.start();
		return true;
	}
}
