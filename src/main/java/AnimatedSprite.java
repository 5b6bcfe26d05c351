/*
 * Plays frame-based animations by walking a byte table of per-frame layer records and drawing each
 * layer as a transformed region of that layer's image. frameTable holds a start offset and a frame
 * count for each animation. play and setFrame pick one such pair and a variant block, update
 * advances frame on a tick timer, and dataPos tracks the current frame's records. Each record is 4
 * bytes: a 3-bit transform and a 13-bit region index, then signed x and y offsets. The getters and
 * paint decode the current record, look up its 4-byte region (left, top, width, height) in
 * regionData, and adjust for flipFlags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 2D animation rendering class
 */
public final class AnimatedSprite {
	int frame;
	int frameOffset;
	/**
	 * 1 loops the animation, 2 means it has stopped on its last frame, and any other value plays
	 * it once.
	 */
	private int mode;
	int tableIndex;
	private byte[] data;
	public byte[][] regionData;
	private short[] frameTable;
	public int dataPos;
	int anchor;
	public int flipFlags;
	/**
	 * Counts updates since the last frame step and is compared against frameDelay.
	 */
	private int tick;
	int frameDelay;
	int elapsed;
	int layerCount;
	Image[] images;

	AnimatedSprite(int count, byte[] d, short[] t) {
		this.layerCount = count;
		images = new Image[this.layerCount];
		regionData = new byte[this.layerCount][];

		data = d;
		frameTable = t;
		frameOffset = -1;
		anchor = Graphics.TOP | Graphics.LEFT;
	}

	public final boolean play(int function, int m) {
		// A zero frame count returns false and leaves the current animation untouched.
		if ((frameTable[(function << 1) + 1] & 0xFFFF) == 0) {
			return false;
		}
		tableIndex = (function << 1);
		mode = m;
		frame = 0;
		elapsed = 0;
		setFrame(0);
		return true;
	}

	public final void setDelay(int delay, boolean restart) {
		frameDelay = delay;
		if ((tick > frameDelay) || (restart)) {
			tick = 0;
		}
	}

	public final boolean hasFrames(int function) {
		return (frameTable[((function << 1) + 1)] & 0xFFFF) != 0;
	}

	public final boolean isFinished() {
		// True only after the last frame has also shown for frameDelay more updates, because
		// update keeps raising tick once mode is 2.
		return (mode == 2) && (tick >= frameDelay);
	}

	public final void setFrame(int id) {
		// Example: start 100, 3 frames, 2 layers gives 8 bytes per frame and 24 per variant, so id
		// 1 starts at 124; a null frameTable gives 0.
		frameOffset = frameTable != null ? (frameTable[tableIndex] & 0xFFFF) + id * ((frameTable[(tableIndex + 1)] & 0xFFFF) * (layerCount << 2)) : 0;
		dataPos = (frameOffset + frame * (4 * layerCount));
	}

	public final void update() {
		if (data != null && tick >= frameDelay && mode != 2) {
			tick = 0;
			frame += 1;

			int last = (frameTable[(tableIndex + 1)] & 0xFFFF) - 1;

			// Mode 1 wraps after the last frame; any other mode stops on it and switches to 2, so
			// later calls only count ticks. With 3 frames in mode 0, frame goes to 1, then to 2,
			// which equals last and ends playback.
			if (mode == 1) {
				if (frame > last) {
					frame = 0;
				}
			} else {
				if (frame >= last) {
					frame = last;
					mode = 2;
				}
			}
			dataPos = (frameOffset + frame * (4 * layerCount));
		} else {
			tick += 1;
		}

		elapsed += 1;
	}

	private final int frameAddress(int layer) {
		// A negative dataPos falls back to the record block at the very start of data.
		return dataPos < 0 ? layer << 2 : dataPos + (layer << 2);
	}

	private int frameAddressAt(int layer, int dataIndex) {
		int newOffset = frameOffset + dataIndex * (4 * layerCount);
		return newOffset < 0 ? layer << 2 : newOffset + (layer << 2);
	}

	private final int regionOffset(int fa) {
		// Low 5 bits of the first byte plus the next byte form a record index; times 4 gives the
		// byte offset into regionData.
		return ((data[fa] & 0x1F) << 8 | data[(fa + 1)] & 0xFF) << 2;
	}

	public final int getX(int n) {
		int fa = frameAddress(n);
		byte x = data[(fa + 2)];
		// A horizontal flip mirrors the offset about the origin: x 2 with width 10 gives 1 - 10 -
		// 2 = -11, so the region covers -11 to -2 instead of 2 to 11.
		if ((flipFlags & 0x2) != 0) {
			int offset = regionOffset(fa);
			int width;
			if ((getFlipMode(fa, true) & 0x4) != 0)
				width = regionData[n][(offset + 3)] & 0xFF;
			else {
				width = regionData[n][(offset + 2)] & 0xFF;
			}
			return 1 - width - x;
		}
		return x;
	}

	public final int getY(int n) {
		int fa = frameAddress(n);
		byte y = data[(fa + 3)];
		if ((flipFlags & 0x1) != 0) {
			int offset = regionOffset(fa);
			int height;
			if ((getFlipMode(fa, true) & 0x4) != 0)
				height = regionData[n][(offset + 2)] & 0xFF;
			else {
				height = regionData[n][(offset + 3)] & 0xFF;
			}
			return 1 - height - y;
		}
		return y;
	}

	public final short getWidth(int layer) {
		int fa = frameAddress(layer);
		int offset = regionOffset(fa);
		return (short) ((getFlipMode(fa, true) & 0x4) != 0 ? regionData[layer][(offset + 3)] & 0xFF : regionData[layer][(offset + 2)] & 0xFF);
	}

	public final short getWidthAt(int frameIndex, int dataIndex) {
		// Reads layer 0 of the frame dataIndex steps past frameOffset instead of the current
		// frame.
		int fa = frameAddressAt(0, dataIndex);
		int offset = regionOffset(fa);
		return (short) ((getFlipMode(fa, true) & 0x4) != 0 ? regionData[0][(offset + 3)] & 0xFF : regionData[0][(offset + 2)] & 0xFF);
	}

	public final short getHeight(int layer) {
		int fa = frameAddress(layer);
		int offset = regionOffset(fa);
		return (short) ((getFlipMode(fa, true) & 0x4) != 0 ? regionData[layer][(offset + 2)] & 0xFF : regionData[layer][(offset + 3)] & 0xFF);
	}

	public final short getHeightAt(int frameIndex, int dataIndex) {
		int fa = frameAddressAt(0, dataIndex);
		int offset = regionOffset(fa);
		return (short) ((getFlipMode(fa, true) & 0x4) != 0 ? regionData[0][(offset + 2)] & 0xFF : regionData[0][(offset + 3)] & 0xFF);
	}

	private final int getFlipMode(int fa, boolean useFlip) {
		int f = !useFlip ? 0 : flipFlags;
		// The three bits are a MIDP Sprite transform passed to drawRegion; values 4 and up turn by
		// a quarter turn, which is why callers then swap width and height.
		int mode = (data[fa] & 0xE0) >> 5;
		switch (f) {
		default:
			return mode;
		case 1:
			// A vertical flip, like the horizontal one below, depends on the rotation.
			return (mode & 0x4) != 0 ? mode ^ 0x2 : mode ^ 0x1;
		case 3:
			return mode ^ 0x3;
		// XOR 2 mirrors an unrotated transform, turning 0 into 2; a rotated one has its axes
		// swapped, so bit 0 is toggled instead.
		case 2:
			return (mode & 0x4) != 0 ? mode ^ 0x1 : mode ^ 0x2;
		}
	}

	public final void paint(int xPos, int yPos, int layer, boolean useFlip) {
		int fa = frameAddress(layer);
		int offset = regionOffset(fa);

		int width;
		// A zero width marks an empty layer, which draws nothing.
		if ((width = regionData[layer][(offset + 2)] & 0xFF) == 0)
			return;
		int left = regionData[layer][offset] & 0xFF;
		int top = regionData[layer][(offset + 1)] & 0xFF;
		int height = regionData[layer][(offset + 3)] & 0xFF;
		// The offsets follow flipFlags even when useFlip is false; only the transform handed to
		// drawRegion depends on useFlip.
		int posX = xPos + getX(layer);
		int posY = yPos + getY(layer);
		GameCanvas.graphics.drawRegion(images[layer], left, top, width, height, getFlipMode(fa, useFlip), posX, posY, Graphics.TOP | Graphics.LEFT);
	}
}
