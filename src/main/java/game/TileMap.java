/*
 * Loads one layer of a packed map resource and draws it. The constructor reads the header,
 * per-cell flag tables, two encoded tile sheets, composite tile definitions and the layers,
 * keeping only the chosen layer's cells and entity list; loadLayer rereads the resource to switch
 * layers. paint uses scrollX, scrollY and the view size from setViewport to draw visible cells of
 * rooms whose MainCanvas.roomFlags entry is -1, then door items, entity overlays and the canvas's
 * sprites. isBlocked and neighbourIndex answer movement queries on the same grid, and drawMinimap
 * shows revealed rooms at two pixels per cell.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TileMap class. TileMap is in-game geometry store.
 */
public final class TileMap {
	/**
	 * Cells of the selected layer, row by row with mapCols per row; each value indexes tileImages
	 * and tileFlagBits.
	 */
	public byte[] layerTiles;
	/**
	 * entityX, entityY, entityData and entityKind are parallel arrays of entityCount entries,
	 * unpacked from one int per entity.
	 */
	public byte[] entityX;
	public byte[] entityY;
	public byte[] entityData;
	public byte[] entityKind;

	public Image sheetImage;
	public Image[] tileImages;


	public int entityCount;

	private int tileCount = 0; // 瓷砖的数量

	private int layerCount = 0;
	/**
	 * headerSize and dataOffset are read back only by loadLayer, which skips their sum after the
	 * 14-byte prefix.
	 */
	private int headerSize = 0;
	private int dataOffset = 0;

	/**
	 * One flag byte per main-sheet cell, indexed by composite tile data; bit value 4 blocks
	 * movement, and bit value 1 or 4 makes paint draw the cell.
	 */
	private byte[] tileFlags = null;
	/**
	 * One flag byte per map-sheet cell, indexed by layer cell values; bit value 4 blocks movement.
	 */
	private byte[] tileFlagBits = null;
	private int mainCols = 0;
	private int mainRows = 0;
	private int sheetCols;
	private int sheetRows;
	public int scrollY = 0;
	public int scrollX = 0;
	public int viewWidth = 0;

	public int mapRows;
	public int mapCols;

	public int viewHeight = 0;
	public int viewCols = 0;
	public int viewRows = 0;
	public int tileSizeW = 0, tileSizeH = 0;

	private String resourcePath = "";

	public Image tileSheet = null;
	
	/**
	 * tileData[k] holds tileWidths[k] by tileHeights[k] main-sheet indices for entities of kind k.
	 */
	public int[] tileWidths;
	public int[] tileHeights;
	public byte[][] tileData;
	private MainCanvas canvas;

	/**
	 * 构造函数.
	 * <p>
	 */
	public TileMap(String fileName, int mapIndex, MainCanvas canvas)
			throws Exception {
		// Resetting first means a missing resource or bad mapIndex leaves zero sizes and null
		// images.
		tileCount = 0;
		layerCount = 0;
		headerSize = 0;
		dataOffset = 0;
		tileFlags = null; 
		tileFlagBits = null;

		mainCols = 0;
		mainRows = 0;
		scrollY = 0;
		scrollX = 0;
		viewWidth = 0;
		viewHeight = 0;
		viewCols = 0;
		viewRows = 0;
		tileSizeW = 0;
		tileSizeH = 0;

		tileImages = null;
		tileSheet = null;

		sheetImage = null;

		this.canvas = canvas;

		// 检测资源是否存在
		InputStream is = getClass().getResourceAsStream(fileName);
		// A missing resource leaves layerCount 0, so loadLayer later returns at its range check.
		if (is == null) {
			return;
		}

		resourcePath = fileName;

		// 开始读数据
		DataInputStream dis = new DataInputStream(is);

		tileCount = unsignedByte(dis.readByte());

		// Reads: layers count
		layerCount = unsignedByte(dis.readByte());

		// The prefix is two bytes plus three ints, the 14 bytes that loadLayer skips.
		headerSize = dis.readInt(); // units of measure: bytes.
		dataOffset = dis.readInt(); // units of measure: bytes.
		dis.readInt(); // 跳过未使用的int

		// 如果层为负数或者超出可用层的数量，则关闭文件并返回
		if ((mapIndex < 0) || (mapIndex > (layerCount - 1))) {
			dis.close();
			return;
		}

		// 从file头读取瓷砖配置
		mainCols = unsignedByte(dis.readByte());
		mainRows = unsignedByte(dis.readByte());
		sheetCols = unsignedByte(dis.readByte());
		sheetRows = unsignedByte(dis.readByte());
		
		// 读取各瓷砖区域长度
		int mainSheetSize = dis.readInt();
		int mapSheetSize = dis.readInt();
		
		// 读取批量的瓷砖数据
		tileFlags = new byte[(mainCols * mainRows)];
		dis.readFully(tileFlags);

		// 读取批量的瓷砖bit映射数据
		tileFlagBits = new byte[(sheetCols * sheetRows)];
		dis.readFully(tileFlagBits);

		// 读取主瓷砖
		byte[] data = new byte[mainSheetSize];
		for (int i = 0; i < mainSheetSize; i++) {
			data[i] = dis.readByte();
		}

		// The main sheet stays whole; entity overlays and door items show parts of it by clipping.
		tileSheet = Image.createImage(data, 0, data.length);
		tileSizeW = (tileSheet.getWidth() / mainCols);
		tileSizeH = (tileSheet.getHeight() / mainRows);

		data = new byte[mapSheetSize];
		for (int i = 0; i < mapSheetSize; i++) {
			data[i] = dis.readByte();
		}

		// 读取map瓷砖
		sheetImage = Image.createImage(data, 0, data.length);
		// These overwrite the main-sheet sizes, so cell size everywhere else, including offsets
		// into tileSheet, comes from the map sheet.
		tileSizeW = sheetImage.getWidth() / sheetCols;
		tileSizeH = sheetImage.getHeight() / sheetRows;
		
		tileImages = new Image[(sheetCols * sheetRows)];
		int x = 0, y;

		for (x = 0; x < sheetCols; x++) {

			for (y = 0; y < sheetRows; y++) {

				// 这些位置不生成图块
				if ((x == 0 && (y == 0 || y == 3 || y == 4))
						|| (x == 1 && (y == 0 || y == 1 || y == 2))
						|| (x == 4 && y == 4)) {
					// These cells, up to seven depending on sheet size, are never cut out and stay
					// null.
					tileImages[(x + (y * sheetCols))] = null;
					continue;
				}

				// A new scratch image for every cell: Image.createImage(crop) may read crop's
				// pixels only when the tile is first drawn, so crop must not be drawn over later.
				Image crop = Image.createImage(tileSizeW, tileSizeH);
				Graphics cropped = crop.getGraphics();
				cropped.drawImage(sheetImage, -(x * tileSizeW), -(y
						* tileSizeH), (Graphics.TOP | Graphics.LEFT));

				// Tiles land at x + y * sheetCols; with sheetCols 6, cell (2,3) goes to index 20.
				tileImages[(x + (y * sheetCols))] = Image.createImage(crop);
			}
		}

		// 释放图像
		sheetImage = null;

		// 读取组合图块的尺寸和瓷片
		tileWidths = new int[tileCount];
		tileHeights = new int[tileCount];
		tileData = new byte[tileCount][];

		byte[] tileDatas = null;
		int tileWidth, tileHeight;

		for (int i = 0; i < tileCount; i++) {
			// 读取瓷砖尺寸
			tileWidth = unsignedByte(dis.readByte());
			tileHeight = unsignedByte(dis.readByte());
			tileDatas = new byte[(tileWidth * tileHeight)];

			// 读取组合图块的瓷砖配置
			dis.readFully(tileDatas);

			// paint and isBlocked index tileData as x + y * tileWidths, as the file stores it.
			tileWidths[i] = tileWidth;
			tileHeights[i] = tileHeight;
			tileData[i] = tileDatas;

		}

		// 从地图数据中读取地图尺寸、瓷砖数据和对象列表
		int mWidth, mHeight, eCount;
		byte[] tData;
		int[] eData;

		// Layers vary in length, so each is read in order: other layers' cells are skipped but
		// their entity ints still read to advance the stream, and the loop stops at mapIndex.
		for (int i = 0; i < layerCount; i++) {
			eCount = unsignedByte(dis.readByte());
			mWidth = unsignedByte(dis.readByte());
			mHeight = unsignedByte(dis.readByte());

			tData = new byte[(mWidth * mHeight)];
			if (i == mapIndex) {
				for (int t = 0; t < (mWidth * mHeight); t++) {
					tData[t] = dis.readByte();
				}
			} else {
				dis.skipBytes(mWidth * mHeight);
			}

			// 读取dynlist比特
			eData = new int[eCount];
			for (int j = 0; j < eCount; j++) {
				eData[j] = dis.readInt();
			}

			// 我们找到了需要的地图
			if (i == mapIndex) {
				mapRows = mHeight;
				mapCols = mWidth;
				layerTiles = tData;

				// 重写dynlist
				entityCount = eData.length;
				entityX = new byte[entityCount];
				entityY = new byte[entityCount];
				entityData = new byte[entityCount];
				entityKind = new byte[entityCount];

				int tempData = 0;

				for (int r = 0; r < entityCount; r++) {

					tempData = eData[r];

					// Each entity int packs, high byte to low: data, kind, x, y; 0x01020304 gives
					// data 1, kind 2, x 3, y 4.
					entityX[r] = (byte) ((tempData >> 8) & 0xFF);
					entityY[r] = (byte) ((tempData) & 0xFF);
					entityData[r] = (byte) ((tempData >> 24) & 0xFF);
					entityKind[r] = (byte) ((tempData >> 16) & 0xFF);
				}
				break;
			}
		}

		// 关闭map文件
		dis.close();
	}

	/**
	 * 坐标在地图中的指标.
	 * <p>
	 * 返回在指定坐标地图中单元地位
	 * 
	 * @param cellX
	 *            地图单元X坐标
	 * @param cellY
	 *            地图单元Y坐标
	 */
	public final int toIndex(int cellX, int cellY) {
		// Negative coordinates fall back to the first row or column; with mapCols 20, (3,2) gives
		// 43, (-1,2) gives 40 and (3,-1) gives 3.
		if (cellY <= 0) {
			return cellX;
		} else if (cellX <= 0) {
			return cellY * mapCols;
		} else {
			return (cellY * mapCols) + cellX;
		}
	}

	/**
	 * clip绘制.
	 */
	private static void drawClippedImage(Image image, int destX, int destY, 
			int srcX, int srcY, int width, int height, Graphics g) {
		// The clip is saved and restored for the caller; clipRect only narrows it, so the drawing
		// never leaves the old clip.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// The sheet is placed so its point (srcX, srcY) lands on (destX, destY), showing only the
		// width by height window.
		int x = destX - srcX;
		int y = destY - srcY;

		g.clipRect(destX, destY, width, height);
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	
	/**
	 * Static scratch values shared by every instance and rewritten on each paint and drawItems
	 * call.
	 */
	static int viewBottomTiles;
	static int loopIndex;
	static int rectCount;
	static int drawX;
	static int drawY;
	static int viewColsTiles;
	
	
	static int itemX=0;
	static int itemY=0;

	int right;
	int bottom;

	/**
	 * 绘制地图上的道具.
	 */
	private void drawItems(Graphics g){
		itemX=0;
		itemY=0;
		// Door groups run last to first, each shown only when the room of its levelIds entry has
		// flag -1.
		int length = MainCanvas.doorPoints.length;
		while (--length>=0){
			if (MainCanvas.roomFlags[MainCanvas.levelIds[length]] == -1){
				for (int i=0;i<MainCanvas.doorPoints[length].length;i++){
					drawX=MainCanvas.doorPoints[length][i][0];
					drawY=MainCanvas.doorPoints[length][i][1];
					// Door cells use a fixed 18 pixels regardless of tileSizeW, and culling uses a
					// fixed 128 by 128 view.
					itemX=drawX*18 - scrollX;
					itemY=drawY*18 - scrollY;
					if ((itemX+18)>0 && itemX<128 && (itemY+18)>0 && itemY<128){
						// A door whose own room flag is not yet -1 uses the first look set;
						// stepping on its cell sets that flag, so from the next paint it takes the
						// second set.
						if (MainCanvas.roomFlags[MainCanvas.doorRooms[length][i]] != -1) {
							// 清除道具
							if (canvas.playerCell==toIndex(drawX,drawY)){
								canvas.needRepaint=true;
								MainCanvas.roomFlags[MainCanvas.doorRooms[length][i]] = -1;
							}
							// Drawing tileSheet at itemX minus an offset shows the 18-pixel column
							// starting there, e.g. 108 shows sheet pixels 108 to 125; look 2
							// shifts clip and image 8 pixels left.
							if (MainCanvas.doorLooks[length][i]==0){
								g.setClip(itemX, itemY, 18, 18);
								g.drawImage(tileImages[26], itemX, itemY, 0);
							} else if (MainCanvas.doorLooks[length][i]==2){
								g.setClip(itemX-8, itemY, 18, 18);
								g.drawImage(tileSheet, (itemX-8)-108, itemY, 0);
							}	else {
								g.setClip(itemX, itemY, 18, 18);
								g.drawImage(tileSheet, itemX-108, itemY, 0);
							}	
						} else {
							// Once the door's room flag is -1, look 0 shows column 90 and the
							// others column 126, instead of tileImages[26] and column 108.
							if (MainCanvas.doorLooks[length][i]==0){
								g.setClip(itemX, itemY, 18, 18);
								g.drawImage(tileSheet, itemX-90, itemY, 0);
							} else if (MainCanvas.doorLooks[length][i]==2){
								g.setClip(itemX-8, itemY, 18, 18);
								g.drawImage(tileSheet, (itemX-8)-126, itemY, 0);
							} else {
								g.setClip(itemX, itemY, 18, 18);
								g.drawImage(tileSheet, itemX-126, itemY, 0);
							}
						}
					}
				}
			}
		}
	}
	public final void paint(Graphics g) {
		// 找到瓷砖的索引
		int tileCol = scrollX / tileSizeW;
		int tileRow = scrollY / tileSizeH;

		// Let's find horizontal offset
		int offx = (scrollX % tileSizeW);
		int offy = (scrollY % tileSizeH);

		// The column range tileCol to tileCol + viewCols is inclusive, one more than the row
		// range, which stops at viewRows - 1.
		viewColsTiles = viewCols;
		viewBottomTiles = viewRows - 1;

		// 首先计算单元格的范围
		// 绘制图块（具有指定的偏移地址）
		byte[] coor;
		if (!canvas.showPos) {
			// Only regions whose roomFlags entry is -1 are drawn. Each mapData entry is a cell
			// rectangle [x0, y0, x1, y1] tested for overlap with the view.
			for (loopIndex=MainCanvas.roomFlags.length;--loopIndex>=0;){
				if (MainCanvas.roomFlags[loopIndex] == -1){
					rectCount = MainCanvas.mapData[loopIndex].length;
					for (int i=0;i < rectCount;i++){
						// 检查区域矩形是否与视图相交
						coor=MainCanvas.mapData[loopIndex][i];
		
						// Each axis overlaps when either rectangle edge lies in the view range or
						// the rectangle spans it; view columns 2 to 10 and rectangle 8 to 15
						// overlap and clamp to 8 to 10.
						if (((coor[2] >=tileCol && coor[2] <=tileCol+viewColsTiles)||(coor[0] >=tileCol && coor[0] <=tileCol+viewColsTiles)||(coor[0] <=tileCol && coor[2] >=tileCol+viewColsTiles)) &&
							    ((coor[3] >=tileRow && coor[3] <=tileRow+viewBottomTiles)||(coor[1] >=tileRow && coor[1] <=tileRow+viewBottomTiles)||(coor[1] <=tileRow && coor[3] >=tileRow+viewBottomTiles))){
		
							drawX = (coor[0] >=tileCol?coor[0]:tileCol);
							right  = (coor[2] >=tileCol+viewColsTiles?tileCol+viewColsTiles:coor[2]);
							drawY = (coor[1] >=tileRow?coor[1]:tileRow);
							bottom  = (coor[3] >=tileRow+viewBottomTiles?tileRow+viewBottomTiles:coor[3]);
		
							// Now we have bounds, go through the cells, and draw them
							for (int x = drawX; x <= right; x++) {
								for (int y = drawY; y <= bottom; y++) {
									// 跳过空图块(0)和道具图块(26)
									int tileIdx = unsignedByte(layerTiles[toIndex(x, y)]);
		
									// Value 0 is empty and 26 is the door item tile, which
									// drawItems draws instead.
									if ((tileIdx != 0) && (tileIdx != 26)) {
										g.drawImage(tileImages[tileIdx],
												((x * tileSizeW) - scrollX),
												((y * tileSizeH) - scrollY),
												(Graphics.TOP | Graphics.LEFT));
		
									}
								}
							}
						}
					}		
					
				} 
			}
		} else {
			// In showPos mode a flat fill replaces tiles and entity overlays, but items and
			// sprites still draw.
			g.setColor(0x6666CC);
			g.fillRect(0,0,128,128);
		}
		
		drawItems(g);
		// drawItems leaves an 18-pixel clip, so the full view clip is restored first.
		g.setClip(0,0,128,128);
		if (!canvas.showPos) {
			// 绘制对象中带标志位的瓷砖
			for (loopIndex=entityCount;--loopIndex>=0;){
				// An entity is drawn only when its entityRooms entry maps to a -1 flag.
				// entityRooms needs at least entityCount entries.
				if (MainCanvas.roomFlags[MainCanvas.entityRooms[loopIndex]] == -1){
					int kind = unsignedByte(entityKind[loopIndex]);
					int left = unsignedByte(entityX[loopIndex]);
					int top = unsignedByte(entityY[loopIndex]);
					for (int p = 0; p < tileWidths[kind]; p++) {
						for (int q = 0; q < tileHeights[kind]; q++) {
							// bounds checking
							int cellX = left + p;
							int cellY = top + q;
							int screenCol = cellX - tileCol;
							int screenRow = cellY - tileRow;
		
							// Only cells inside the viewCols by viewRows window are drawn, shifted
							// by offx and offy to follow the scroll.
							if ((screenCol >= 0) && (screenCol < viewCols)
									&& (screenRow >= 0) && (screenRow < viewRows)) {
								int tileIdx = unsignedByte(tileData[kind]
										[p + (q * tileWidths[kind])]);
		
								// 确定需要通过Tile表的哪部分
								int tileX = tileIdx % mainCols;
								int tileY = tileIdx / mainCols;
		
								if ((tileFlags[tileIdx] & 5) != 0)
								 {
									drawClippedImage(tileSheet,
											((screenCol * tileSizeW) - offx),
											((screenRow * tileSizeH) - offy),
											(tileX * tileSizeW),
											(tileY * tileSizeH), 
											tileSizeW, tileSizeH, g);
								}
							}
						}
					}
		
				}
			}
			
		}

		// Monsters, humans and players draw last in that order, each group over the one before.
		canvas.paintMonsters(g);

		canvas.paintHumans(g);

		canvas.paintPlayers(g);
	}

	public final void drawMinimap(Graphics g, int x, int y) {
		for (int n = 0; n < MainCanvas.roomFlags.length; n++) {
			if (MainCanvas.roomFlags[n] == -1) {
				for (int w = 0; w < MainCanvas.mapData[n].length; w++) {
					// Each cell becomes 2x2 pixels; cell (10,4) lands at (x+20, y+8).
					byte x0 = MainCanvas.mapData[n][w][0];
					byte y0 = MainCanvas.mapData[n][w][1];
					byte x1 = MainCanvas.mapData[n][w][2];
					byte y1 = MainCanvas.mapData[n][w][3];
					for (int p = x0; p <= x1; p++) {
						for (int q = y0; q <= y1; q++) {
							int index = unsignedByte(layerTiles[toIndex(p, q)]); 
							if (index != 0) {
								switch (index) {
									case 16:
										g.setColor(0x7764C6);
										g.fillRect(x + (p * 2), y + (q * 2), 2, 2);
										break;
									case 17:
										g.setColor(0xBAC8D1);
										g.fillRect(x + (p * 2), y + (q * 2), 2, 2);
										break;
									case 18:
										g.setColor(0xDDCCA4);
										g.fillRect(x + (p * 2), y + (q * 2), 2, 2);
										break;
									case 19:
										g.setColor(0xD2B9C2);
										g.fillRect(x + (p * 2), y + (q * 2), 2, 2);
										break;
									case 20: 
										g.setColor(0x59A1B9);
										g.fillRect(x + (p * 2), y + (q * 2), 2, 2);
										break;
									default:
										g.setColor(0xFFFFFF);
										g.fillRect(x + (p * 2), y + (q * 2), 2, 2);
								}
							}
						}
					}
				}
					
				g.setColor(0x00FF00);
				for (int n1=0;n1<MainCanvas.doorPoints.length;n1++){
					// Only the first door group whose levelIds entry equals this room is marked.
					if (MainCanvas.levelIds[n1]==n){
						for (int n2=0;n2<MainCanvas.doorPoints[n1].length;n2++){
							g.fillRect(x+(MainCanvas.doorPoints[n1][n2][0] * 2), y+(MainCanvas.doorPoints[n1][n2][1] * 2),2,2);
						}
						break;
					}
				}
			}
		}
		// 闪烁显示当前玩家的位置
		if (canvas.borderFlashToggle) {
			g.setColor(0xFF0000);
			// The 4 by 4 marker starts one pixel up and left so it frames the player's 2 by 2
			// cell.
			g.fillRect((x-1)+(canvas.playerCol[canvas.currentPlayer] * 2), (y-1)+(canvas.playerRow[canvas.currentPlayer] * 2), 4, 4);
		}
	}

	/**
	 * 返回相邻瓦片
	 * <p>
	 * 返回指定方向上相邻单元的索引，超出地图时返回-1
	 * 
	 * @param direction
	 *            方向: 0上、1下、2左、3右
	 * @param orgX
	 *            单元X坐标
	 * @param orgY
	 *            单元Y坐标
	 */
	public final int neighbourIndex(byte direction, int orgX, int orgY) {
		int nX = 0;
		int nY = 0;
		// Direction 0 is up, 1 down, 2 left, 3 right; stepping off the map or any other value
		// gives -1. With mapCols 20, right from (4,5) gives 105 and from (19,5) gives -1.
		switch (direction) {
		// 向上
		case 0:
			if (orgY > 0) {
				nX = orgX;
				nY = orgY - 1;
			} else {
				return -1;
			}
			break;

		// 向下
		case 1:
			if (orgY < (mapRows - 1)) {
				nX = orgX;
				nY = orgY + 1;
			} else {
				return -1;
			}
			break;

		// 向左
		case 2:
			if (orgX > 0) {
				nX = orgX - 1;
				nY = orgY;
			} else {
				return -1;
			}
			break;

		// 向右
		case 3:
			if (orgX < (mapCols - 1)) {
				nX = orgX + 1;
				nY = orgY;
			} else {
				return -1;
			}
			break;

		default:
			return -1;
		}

		return toIndex(nX, nY);
	}

	/**
	 * 从地图上获取位状态
	 * <p>
	 * 根据输入从地图上得到状态
	 * 
	 * @param tileIndex
	 * 
	 * @return 如果占据指定的位置，返回true，反之为false
	 */
	public final boolean isBlocked(int tileIndex) {
		// we need to get tile coors from index
		int x = tileIndex % mapCols;
		// With mapCols 20, index 45 gives cell (5, 2).
		int y = tileIndex / mapCols;
		int eType = 0;
		int eX = 0, eY = 0;
		int tileId = 0;

		// 检查坐标是否有效
		if ((x < 0) || (x >= mapCols) || (y < 0) || (y >= mapRows)
				|| (tileIndex < 0)) {
			// Any index outside the map counts as blocked, so callers need no bounds check.
			return true;
		}

		// 检查地图瓷砖的阻挡位
		if ((tileFlagBits[unsignedByte(layerTiles[tileIndex])] & 4) != 0) {
			// Layer cells test tileFlagBits, the map-sheet table, while entity cells below test
			// tileFlags, the main-sheet table.
			return true;
		}

		// 检查dynamics所在的方块
		for (int i = 0; i < entityCount; i++) {
			// Get dynamic info
			eType = unsignedByte(entityKind[i]);
			eX = unsignedByte(entityX[i]);
			eY = unsignedByte(entityY[i]);

			// 检查指定的坐标是否在对象的矩形内
			if ((x >= eX) && (x < (eX + tileWidths[eType]))) {
				// The composite tile is found at the cell's row-major offset inside the entity
				// rectangle.
				if ((y >= eY) && (y < (eY + tileHeights[eType]))) {
					// 得到区域内的瓷砖地址
					tileId = unsignedByte(tileData[eType][(x - eX)
							+ (y - eY)* tileWidths[eType]]);

					// 检查flags
					if ((tileFlags[tileId] & 4) != 0) {
						return true;
					}
				}
			}
		}

		// 未发现阻滞器
		return false;
	}

	/**
	 * 设置视角
	 * <p>
	 * 设定视角的大小，在渲染之前调用
	 * 
	 * @param width
	 *            视角的宽度
	 * @param height
	 *            视角的高度
	 */
	public final void setViewport(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		// The extra column and row cover partial cells when scrolling is not tile-aligned; width
		// 128 with 18-pixel tiles gives 7 + 1 = 8. Tile sizes are 0 unless the constructor loaded
		// the sheets, and then this division throws ArithmeticException.
		viewCols = ((viewWidth / tileSizeW) + 1);
		viewRows = ((viewHeight / tileSizeH) + 1);
	}

	/**
	 * 加载层
	 * <p>
	 * 
	 * @param mapIndex
	 *            数字
	 */
	public final void loadLayer(int mapIndex) {
		// An out-of-range index leaves the current layer unchanged.
		if ((mapIndex < 0) || (mapIndex > (layerCount - 1))) {
			return;
		}

		InputStream is = getClass().getResourceAsStream(resourcePath);
		// 打开流
		DataInputStream dis = new DataInputStream(is);

		try {
			// Go to start layers blocks in file
			dis.skipBytes(14 + headerSize + dataOffset);

			// 读取各层的数据
			int mWidth, mHeight, eCount;
			byte[] tData;
			int[] eData;

			for (int i = 0; i < layerCount; i++) {
				eCount = unsignedByte(dis.readByte());
				mWidth = unsignedByte(dis.readByte());
				mHeight = unsignedByte(dis.readByte());

				tData = new byte[(mWidth * mHeight)];
				// we need store just data for map, just skip for other
				if (i == mapIndex) {
					// 读取地图瓷砖行
					for (int t = 0; t < (mWidth * mHeight); t++) {
						tData[t] = dis.readByte();
					}
				} else {
					dis.skipBytes(mWidth * mHeight);
				}

				// 读取dynlist比特
				eData = new int[eCount];
				for (int j = 0; j < eCount; j++) {
					eData[j] = dis.readInt();
				}

				// 重写内部数据
				if (i == mapIndex) {
					mapRows = mHeight;
					mapCols = mWidth;
					layerTiles = tData;

					// 重写dynlist
					entityCount = eData.length;
					entityX = new byte[entityCount];
					entityY = new byte[entityCount];
					entityData = new byte[entityCount];
					entityKind = new byte[entityCount];

					int tempData = 0;

					for (int r = 0; r < entityCount; r++) {
						tempData = eData[r];

						entityX[r] = (byte) ((tempData >> 8) & 0xFF);
						entityY[r] = (byte) ((tempData) & 0xFF);
						entityData[r] = (byte) ((tempData >> 24) & 0xFF);
						entityKind[r] = (byte) ((tempData >> 16) & 0xFF);
					}
					return;
				}
			}
		} catch (IOException iex) {
			// On a read error the previous layer stays, since fields change only after the chosen
			// layer is fully read.
			iex.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 转换该值到无符号
	 * <p>
	 * 因为J2ME中没有无符号byte类型
	 */
	private static int unsignedByte(byte byteInput) {
		// 我们返回0 .. 255 (8 bit)

		if (byteInput < 0) {
			// For example byte -1 gives 255 and -128 gives 128.
			return byteInput + 256;
		} else {
			return byteInput;
		}
	}
}
