package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TiledImage class. TiledImage is an image strip divided into equal tiles.
 */
public final class TiledImage {
	public Image image;
	public int tileWidth;
	public int tileHeight;

	/**
	 * 构造函数.
	 * <p>
	 * 构造的时候载入指定的图像
	 * 
	 * @param name
	 *            图像名
	 * @param tileWidth
	 *            图像Tile宽度
	 * @param tileHeight
	 *            图像Tile高度
	 */
	public TiledImage(String name, int tileWidth, int tileHeight) {
		try {
			// If loading fails, the trace is printed, image stays null and both tile sizes stay 0.
			image = Image.createImage(name);

			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 绘制图像中的一个Tile.
	 * <p>
	 * 在x, y处绘制第index个Tile。
	 * <p>
	 * 
	 * @param g
	 *            图形
	 * @param x
	 *            x坐标
	 * @param y
	 *            y坐标
	 * @param index
	 *            Tile序号(从1开始)
	 * @param isHorisontal
	 *            如果为真Tile横向排列，反之则为向下排列
	 */
	public final void drawTiled(Graphics g, int x, int y, int index,
			boolean isHorisontal) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();

		// 裁剪区域不超过176像素的宽度
		if (x + tileWidth > 176) {
			// The clip is narrowed to the 176-pixel limit; for example x 170 with a 16-pixel tile
			// shows only 6 pixels.
			g.setClip(x, y, 176 - x, tileHeight);
		} else {
			g.setClip(x, y, tileWidth, tileHeight);
		}

		if (isHorisontal) {
			// Tiles count from 1. The strip is shifted so tile index lands at (x, y); for example
			// tileWidth 16 and index 3 draws the image at x-32.
			g.drawImage(image, (x - (index - 1) * tileWidth), y, 0);
		} else {
			g.drawImage(image, x, (y - (index - 1) * tileHeight), 0);
		}

		// The caller's clip is restored so later drawing is not confined to this tile.
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
}
