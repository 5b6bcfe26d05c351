/*
 * Hosts the game as a MIDlet and plays its music on a separate polling thread. Callers such as
 * playTrack and requestStop only set static flags and the wanted track. run checks those flags
 * every 50 ms, closes or reuses the MMAPI Player, builds one from a slice of preloaded track bytes
 * and starts it. loadTracks must have filled trackData with tracks 0 to 11 and introData with
 * track 12 before music plays. Each track starts with a format tag byte followed by the audio.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Midlet that handles music playing (MMAPI)
 */
public final class SoundMidlet extends MIDlet implements Runnable {
	public static Display display;
	public static GameCanvas canvas;
	private static Thread thread;
	/**
	 * Offset and length pairs into the resource read by loadTracks, one pair per track 0 to 12.
	 * Tracks 0 to 11 are contiguous from 10363, so offset minus 10363 indexes trackData, and their
	 * lengths sum to 57526, its size.
	 */
	private static final int[] trackTable = {10363, 5399, 15762, 2583, 18345, 830, 19175, 697, 19872, 3174, 23046, 7799, 30845, 2519, 33364, 3127, 36491, 17335, 53826, 3839, 57665, 5051, 62716, 5173, 67889, 6241};
	private static byte[] trackData = new byte[57526];
	private static boolean playPending;
	private static boolean stopPending;
	private static int currentTrack = -1;
	private static int lastTrack = -1;
	private static Player player;
	private static int loopCount;
	private static byte[] introData = new byte[6241];

	public SoundMidlet() {
		new Thread(this).start();

		display = Display.getDisplay(this);

		canvas = new GameCanvas(this);
	}

	public final void startApp() {
		// Prevents a second canvas thread when startApp runs again after a pause.
		if(thread == null) {
			display.setCurrent(canvas);
			thread = new Thread(canvas);
			thread.start();
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		thread = null;
	}

	public final void run() {
		while (true) {
			if (stopPending) {
				stopPending = false;
				stopPlayer();
			}
			if (playPending) {
				playPending = false;
				try {
					VolumeControl volume;
					if (player != null) {
						// A different track closes the old player and builds a new one; the same
						// track reuses the player after stopping it.
						if (lastTrack != currentTrack) {
							player.close();
							player = null;
						} else
							player.stop();
					}
					if (player == null) {
						// Track 12 plays from introData and skips realize and the volume setting.
						if (currentTrack == 12) {
							player = createPlayer(currentTrack, introData, 0);
						} else {
							int offset = trackTable[currentTrack << 1] - 10363;
							player = createPlayer(currentTrack, trackData, offset);

							player.realize();

							if ((volume = (VolumeControl) player.getControl("VolumeControl")) != null) {
								// MIDI tracks get level 70, tracks 5 to 8 level 75, and any other
								// format 80.
								if (trackData[offset] == 0) {
									volume.setLevel(70);
								} else {
									if ((currentTrack == 5) || (currentTrack == 6) || (currentTrack == 7) || (currentTrack == 8))
										volume.setLevel(75);
									else
										volume.setLevel(80);
								}
							}
						}
					}

					if (loopCount == 0) {
						// A loop count of 0 means repeat forever, which MMAPI expresses as -1.
						player.setLoopCount(-1);
					} else {
						player.setLoopCount(loopCount);
					}

					if (player != null) {
						// Media time is in microseconds, so this rewinds a reused player to its
						// start.
						if (player.getMediaTime() > 1L) {
							player.setMediaTime(1L);
						}

						player.start();
					}
				} catch (Throwable e) {
					// Any failure, including a null player from createPlayer, is retried by
					// re-arming playPending after 100 ms.
					try {
						Thread.sleep(100L);
						playPending = true;
					} catch (Throwable e1) {
					}
				}
				lastTrack = currentTrack;
			}
			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}
		}
	}

	private static final Player createPlayer(int track, byte[] data, int offset) {
		String type;
		// Tag 0 is MIDI, 3 is WAV and any other value AMR; the stream skips the tag byte, hence
		// the length minus one.
		if (data[offset] == 0) {
			type = "audio/midi";
		} else {
			if (data[offset] == 3)
				type = "audio/x-wav";
			else
				type = "audio/amr";
		}
		try {
			return Manager.createPlayer(new ByteArrayInputStream(data, offset + 1, trackTable[(track << 1) + 1] - 1), type);
		} catch (Throwable e) {
		}
		return null;
	}

	public static final void loadTracks() {
		try {
			int offset = 0;
			for (int i = 0; i < 12; i++) {
				int tt = i << 1;
				int len = trackTable[tt + 1];
				System.arraycopy(GameCanvas.readBytes(trackTable[tt], len), 0, trackData, offset, len);
				offset += len;
			}
			introData = GameCanvas.readBytes(67889, 6241);
		} catch (Throwable e) {
		}
	}

	public static final void playTrack(int id, int loops) {
		// While paused, or when the option at [2][0] is not 1, the request turns into a stop.
		if ((GameState.paused) || (GameCanvas.options[2][0] != 1))
			stopPending = true;
		else {
			if ((lastTrack == 12) && (player != null)) {
				// A running track 12 or 11 is not interrupted.
				if (player.getState() == Player.STARTED)
					return;
				// Starting another track after the intro has stopped also frees the intro bytes,
				// so isIntroLoaded becomes false.
				if (id != 12)
					releaseAll();
			}
			if ((lastTrack == 11) && (player != null) && (player.getState() == Player.STARTED)) {
				return;
			}
			loopCount = loops;
			currentTrack = id;
			playPending = true;
		}
	}

	public static final void requestStop() {
		stopPending = true;
	}

	public static final void stopPlayer() {
		try {
			// Nothing is closed until some track has been requested.
			if ((lastTrack != -1) && (player != null)) {
				player.stop();
				player.close();
				player = null;
			}
		} catch (Throwable e) {
		}
	}

	public static void clearPlayer() {
		// Drops the reference without stopping or closing the player.
		if (player != null)
			player = null;
	}

	public static final boolean isIntroLoaded() {
		return (lastTrack == 12) && (introData != null);
	}

	public static void releaseAll()
	{
		if (player != null)
			player.close();
		player = null;
		introData = null;
	}
}
