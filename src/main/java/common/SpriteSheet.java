package common;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: one image cut into frames, and animations made of those frames.
 * The image is the resource NAME, its table NAME.spr beside it.
 */
public final class SpriteSheet
{
	//frame rectangles in the image, and the point of each frame that is drawn at the given position
	private int[] frameX, frameY;
	public int[] frameW, frameH, frameOffX, frameOffY;
	//animations: frame indices and how long each one shows, in ms
	private int[][] animFrames, animTimes;
	private int[] animLength;
	private Image image;

	//image: drawn instead of the named image when not null
	public SpriteSheet(String name, Image image) {
		this.image = (image != null) ? image : GameCore.loadImage(name);
		try {
			DataInputStream reader = new DataInputStream(new StringBuffer().getClass().getResourceAsStream("/" + name + ".spr"));
			int count = reader.readUnsignedByte();
			frameX = new int[count]; frameY = new int[count]; frameW = new int[count]; frameH = new int[count];
			frameOffX = new int[count]; frameOffY = new int[count];
			for (int i = 0; i < count; i++) {
				frameX[i] = reader.readShort(); frameY[i] = reader.readShort();
				frameW[i] = reader.readUnsignedByte(); frameH[i] = reader.readUnsignedByte();
				frameOffX[i] = reader.readByte(); frameOffY[i] = reader.readByte();
			}
			count = reader.readUnsignedByte();
			animFrames = new int[count][]; animTimes = new int[count][]; animLength = new int[count];
			for (int i = 0; i < count; i++) {
				int steps = reader.readUnsignedByte();
				animFrames[i] = new int[steps]; animTimes[i] = new int[steps];
				for (int j = 0; j < steps; j++) {
					animFrames[i][j] = reader.readUnsignedByte();
					animLength[i] += (animTimes[i][j] = reader.readUnsignedShort());
				}
			}
			reader.close();
		} catch (Exception e) {}
	}

	//the frame an animation shows after time ms, looping
	public final int frameAt(int time, int animation) {
		int[] times = animTimes[animation];
		time %= animLength[animation];
		int i = 0;
		while ((time -= times[i]) >= 0) i++;
		return animFrames[animation][i];
	}

	//draws only the frame's own pixels (the clip is left on the frame, as drawText leaves it on a glyph), its anchor point at x, y
	public final void draw(Graphics graphics, int x, int y, int frame) {
		x -= frameOffX[frame]; y -= frameOffY[frame];
		graphics.setClip(x, y, frameW[frame], frameH[frame]);
		graphics.drawImage(image, x - frameX[frame], y - frameY[frame], 0);
	}
}
