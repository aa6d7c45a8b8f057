/*
 * Loads one platform layer from a binary stream into a TiledLayer plus animated map sprites, then
 * draws it each frame, placed by one of three scroll modes. Tile sets and sprite templates are
 * shared between maps through the caller's Hashtable. getTile and getTileAt turn a cell into an
 * attribute from the tile set's mask table. getEdgeType runs the directional scan helpers around a
 * cell to classify slopes and edges, breaking ties with a shared Random.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;

/** 遊戲場景中的各平台地圖 */
public final class TileMap
{

	private short loopPeriod, scrollDx, scrollDy;// 重複時間、水平捲動量、垂直捲動量
	/** 重複模式: 0_無變動、1_固定向量捲動、2_對映主控制器向量捲動 */
	private byte scrollMode;
	/**
	 * Screen size in pixels, used only by scroll mode 2.
	 */
	private static short screenWidth = 240, screenHeight = 320;
	/** 平台地圖 */
	private TiledLayer map;
	/** 瓦片貼圖 */
	ImageResource tileSet;
	/** 地圖物件 */
	private AnimatedSprite[] sprites;
	/**
	 * Milliseconds carried toward the next mode-1 scroll step.
	 */
	private int elapsed;
	private static short offsetX = 0, offsetY = 0;
	private Random random = new Random();
	/** 履行邊緣處理暫存 */
	private byte[] neighborCodes = new byte[3];
	
	public TileMap(DataInputStream stream, String localization,
			Hashtable imageCache)
	{
		load(stream, localization, imageCache);
	}
	
	/** 載入平台二進位資料檔 */
	private void load(DataInputStream stream, String localization,
			Hashtable imageCache)
	{
		ImageResource tileSet;
		short layerIndex;
		
		// Stream layout: layer index, height, width, one short per cell, scroll mode byte, period
		// and vector shorts, then a counted list of sprites (UTF name, sequence, x, y). Any
		// exception is printed and loading stops there, leaving later fields at their defaults.
		try
		{
			short i, j, theWidth, theHeight;
			int ID;
			//-----------------------
			// 取瓦片貼圖
			//-----------------------
			layerIndex = stream.readShort();
			
			// Caching by layer index lets maps that share a layer reuse one ImageResource.
			String layerKey = "layer" + String.valueOf(layerIndex);
			if (!imageCache.containsKey(layerKey))
			{
				this.tileSet = tileSet = ImageResource.load(layerIndex,
						(localization + "imagecontent/"));
				imageCache.put(layerKey, tileSet);
			}
			else
				this.tileSet = tileSet = (ImageResource) imageCache
						.get(layerKey);

			//-----------------------
			// 建構地圖
			//-----------------------
			theHeight = stream.readShort(); // 地圖高度
			theWidth = stream.readShort(); // 地圖寬度
			// A cell is set to raw+1 only when that exceeds 1: raw 3 becomes tile 4, while raw 0
			// or below leaves the cell empty.
			map = new TiledLayer(theWidth, theHeight, tileSet.getImage(),
					tileSet.cellWidth, tileSet.cellHeight); // 建構地圖

			//----------------------
			// 依瓦片設置平台物件
			//----------------------
			for (j = 0; j < theHeight; j++)
				for (i = 0; i < theWidth; i++)
					if ((ID = stream.readShort() + 1) > 1)
						map.setCell(i, j, ID);

			//----------------------
			// 平台捲動資料
			//----------------------
			this.scrollMode = stream.readByte();
			// loopPeriod must be positive for mode 1, since times() takes the remainder by it.
			this.loopPeriod = stream.readShort();
			this.scrollDx = stream.readShort();
			this.scrollDy = stream.readShort();

			//------------------------------------------
			// 設定地圖物件(序列, x, y)
			//------------------------------------------
			if ((theWidth = stream.readShort()) > 0)
			{
				// theWidth now holds the sprite count; theHeight and j then carry each sprite's x
				// and y.
				sprites = new AnimatedSprite[theWidth];

				for (i = 0; i < theWidth; i++)
				{
					String mapName = stream.readUTF();
					ID = stream.readShort(); // 序列
					theHeight = stream.readShort(); // X
					j = stream.readShort(); // Y
					String mapKey = "mapthing" + mapName;
					// The first sprite loaded under a name is cached as a template, and each
					// placement is a new AnimatedSprite constructed from it.
					if (!imageCache.containsKey(mapKey))
					{
						AnimatedSprite sprite = AnimatedSprite.load(mapName,
								localization);
						imageCache.put(mapKey, sprite);
						sprites[i] = new AnimatedSprite(sprite);
					}
					else
						sprites[i] = new AnimatedSprite((AnimatedSprite) imageCache.get(mapKey));
					sprites[i].setPosition(theHeight, j);
					// A negative sequence id keeps the default sequence.
					if (ID >= 0)
						sprites[i].setSequence(ID);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/** 設定地圖位置並繪製地圖及地圖物件 */
	public final void paint(Graphics g, int x, int y, long elapsedTime)
	{
		// Mode 0 follows x,y directly; mode 1 drifts on a timer and ignores x,y; mode 2 scales x,y
		// for parallax; any other value leaves the map where it is.
		switch (scrollMode)
		{
		case 0:
			map.setPosition(x, y); // 對映主控制器位置
			break;
		case 1:
			times(elapsedTime);
			break;
		case 2:
			// Example: for a map 480 px wide, x = 120 gives 120*(240-480)/240 = -120, so x from 0
			// to 240 moves the map from its left edge to its right edge.
			map.setPosition(x * (screenWidth - map.getWidth()) / screenWidth,
					y * (screenHeight - map.getHeight()) / screenHeight);
			break;
		}

		// 繪製平台地圖
		map.paint(g);

		// 繪製地圖物件
		if (sprites != null)
		{
			for (int i = 0; i < sprites.length; i++)
			{
				// Sprites are drawn after the map, offset by its origin, so they lie on top and
				// scroll with it.
				sprites[i].paintAt(g, map.getX(), map.getY());
				sprites[i].advance(elapsedTime);
			}
		}
	}

	/** 捲動 */
	private void times(long elapsedTime)
	{
		// Moves at most one step per call: with period 100, elapsed 90 plus 30 gives 120, which
		// keeps 20 and moves once.
		elapsed += elapsedTime;
		if (elapsed > loopPeriod)
		{
			elapsed = elapsed % loopPeriod;
			map.move(scrollDx, scrollDy);
		}
	}

	/** 取玉兔所處位置之浮沈及實體屬性 */
	public final int getTile(int x, int y)
	{
		// Negative coordinates report 0, while coordinates past the right or bottom edge report
		// -1.
		if (x < 0 || y < 0)
		{
			System.out.println("設定xy錯誤");
			return 0;
		}
		else
		{
			// Example: cellWidth 16 and x 35 give column 2.
			int iCol = x / tileSet.cellWidth; // Col: 圖素X軸 -> column(欄), 如: 0(0~1)
			int iRow = y / tileSet.cellHeight; // Row: 圖素Y軸 -> row(列), 如: 0(0~1)

			// 判斷屬性之Map Column & Row邊界
			// An empty cell has no attribute (0), as getTileAt answers.
			if (iCol < map.getColumns() && iRow < map.getRows())
				return getTileAt(iCol, iRow);
			else
				return -1;
		}
	}// getTile

	public final int getWidth2()
	{
		return map.getWidth();
	}

	public final int getHeight2()
	{
		return map.getHeight();
	}
	
	/**
	 * 判斷Mobile Hero是否處於斜坽(slope)位置 
	 * 取得移動角色邊緣相鄰圖素群組屬性: 
	 * 格式：getEdgeType:(方向,col, row); 
	 * 圖素體在平台地圖中之X軸、Y軸座標(根據Map邊緣) 
	 * <PRE>
	 * 0x1
	 *  10x8           |-01-|
	 *     \        +----+----+
	 *      \       |0785|2113|
	 *    +-----+   +----+----+
	 *    |     |   |0744|2000|
	 *    +-----+   +----+----+
	 * 		interval1 interval2
	 * </PRE>
	 * 
	 * @param dir
	 *            行走方向
	 * @return byte 0Nothing <BR>
	 *         1Slope方向 <BR>
	 *         2Slope
	 * */
	public final byte getEdgeType(int dir, int col, int row)
	{
		// The codes live in a reused field, so they are cleared first; any dir other than 0, 4, 8
		// or 12 leaves them zero and returns 0.
		neighborCodes[0] = 0;
		neighborCodes[1] = 0;
		neighborCodes[2] = 0;

		// Each direction follows one pattern: a front scan with keep 3 fills code 0. If it gives
		// 1, an edge scan and a second front scan with keep 6 fill codes 1 and 2; if it gives 2,
		// only the second scan runs. If it gives 0, an edge scan with keep 1 fills code 1, and
		// code 2 becomes 1 for 0, 2 for 2, or a new front scan for 1.
		switch (dir)
		{
		case 0:
			// 向右方向: 右方平台上方鄰近屬性
			neighborCodes[0] = scanRight(col, row - 1, 3, 8, 9);
			if (neighborCodes[0] == 1) // Slope方向
			{
				neighborCodes[1] = scanUpEdge(col, row - 1, 6); // 向上方向
				neighborCodes[2] = scanLeft(col, row - 2, 6, 8, 7);
				break;
			}
			else if (neighborCodes[0] == 2)
			{
				// Edge
				neighborCodes[1] = 0;
				neighborCodes[2] = scanLeft(col, row - 1, 6, 8, 7);
				break;
			}
			// 右方無屬性
			// 右上方平台下方鄰近屬性
			neighborCodes[1] = scanUpEdge(col, row - 1, 1);
			if (neighborCodes[1] == 0)
			{
				// 右上方無屬性
				neighborCodes[2] = 1;
				break;
			}
			else if (neighborCodes[1] == 1)
			{ // Slope方向
				neighborCodes[2] = scanLeft(col, row - 1, 6, 2, 3);
				break;
			}
			neighborCodes[2] = 2;
			break;
		case 4:
			neighborCodes[0] = scanUp(col - 1, row, 3, 6, 3);
			if (neighborCodes[0] == 1)
			{ // Slope方向
				neighborCodes[1] = scanLeftEdge(col - 1, row, 6);
				neighborCodes[2] = scanDown(col - 1, row, 6, 6, 9);
				break;
			}
			else if (neighborCodes[0] == 2)
			{
				// Edge
				neighborCodes[1] = 0;
				neighborCodes[2] = scanDown(col - 1, row, 6, 6, 9);
				break;
			}
			neighborCodes[1] = scanLeftEdge(col - 1, row, 1);
			if (neighborCodes[1] == 0)
			{
				neighborCodes[2] = 1;
				break;
			}
			else if (neighborCodes[1] == 1)
			{ // Slope方向
				neighborCodes[2] = scanDown(col - 1, row, 6, 4, 1);
				break;
			}
			neighborCodes[2] = 2;
			break;
		case 8:
			// 向下方向: 左方平台上方鄰近屬性
			neighborCodes[0] = scanLeft(col, row + 1, 3, 2, 1);
			if (neighborCodes[0] == 1) // Slope方向
			{
				neighborCodes[1] = scanDownEdge(col, row + 1, 6); // 向下方向
				neighborCodes[2] = scanRight(col, row + 1, 6, 2, 3);
				break;
			}
			else if (neighborCodes[0] == 2) // Edge
			{
				neighborCodes[1] = 0;
				neighborCodes[2] = scanRight(col, row + 1, 6, 2, 3);
				break;
			}
			// 左方無屬性
			// 左下方平台上方鄰近屬性
			neighborCodes[1] = scanDownEdge(col, row + 1, 1);
			if (neighborCodes[1] == 0)
			{
				neighborCodes[2] = 1;
				break;
			}
			else if (neighborCodes[1] == 1)
			{ // Slope方向
				neighborCodes[2] = scanRight(col, row + 1, 6, 8, 7);
				break;
			}
			neighborCodes[2] = 2;
			break;
		case 12:
			neighborCodes[0] = scanDown(col + 1, row, 3, 4, 7);
			if (neighborCodes[0] == 1) // Slope方向
			{
				neighborCodes[1] = scanRightEdge(col + 1, row, 6);
				neighborCodes[2] = scanUp(col + 1, row, 6, 4, 1);
				break;
			}
			else if (neighborCodes[0] == 2)
			{
				// Edge
				neighborCodes[1] = 0;
				neighborCodes[2] = scanUp(col + 1, row, 6, 4, 1);
				break;
			}
			neighborCodes[1] = scanRightEdge(col + 1, row, 1);
			if (neighborCodes[1] == 0)
			{
				neighborCodes[2] = 1;
				break;
			}
			else if (neighborCodes[1] == 1)
			{ // Slope方向
				neighborCodes[2] = scanUp(col + 1, row, 6, 6, 9);
				break;
			}
			neighborCodes[2] = 2;
			break;
		}// switch()

		// Slope止邊緣?
		if (neighborCodes[0] == 2)
			neighborCodes[0] = 4;
		// With code 0's 2→4 above, code 1 maps 2→5 before 1→2 so the new 2 is not changed again,
		// and code 2 maps 1→3 and 2→5; the method therefore returns only 0 to 5.
		if (neighborCodes[1] == 2)
			neighborCodes[1] = 5;
		// Slope止邊緣? make slope only
		if (neighborCodes[1] == 1)
			neighborCodes[1] = 2;
		if (neighborCodes[2] == 1)
			neighborCodes[2] = 3;
		// A set code 0 is returned outright when codes 1 and 2 are both 0, with odds of about 1/2
		// in most mixed cases, and about 1/3 when codes 1 and 2 are 2 and 3. Example: codes 0,0,1
		// become 0,0,3 and return 3.
		if (neighborCodes[2] == 2)
			neighborCodes[2] = 5;

		// 依優先順序返回Slope屬性
		if (neighborCodes[0] > 0)
		{
			// Slope
			if (neighborCodes[1] == 0 && neighborCodes[2] == 0)
			// Always Use
				return neighborCodes[0];
			else if ((neighborCodes[1] == 2 && neighborCodes[2] != 3)
					|| (neighborCodes[1] != 2 && neighborCodes[2] > 0))
			{
				// Random Use
				if (Math.abs(random.nextInt() % 2) == 0)
					return neighborCodes[0];
			}
			else if (neighborCodes[1] == 2 && neighborCodes[2] == 3)
			{
				// 1/3 機會使用
				if (Math.abs(random.nextInt() % 3) == 0)
					return neighborCodes[0];
			}
		}
		else
		{
			// 勉強可行Slope優先順序: neighborCodes[1] = 2, neighborCodes[2] = 3
			if (neighborCodes[1] != 2) // Grass or Ladder
				return neighborCodes[2]; // 強制使用
			else
			{
				// Slope
				if (neighborCodes[2] == 0)
				{
					// Code 0 is empty and code 1 is 2: a code 2 of 0 returns 2, and a code 2 of 3
					// returns 2 or 3 on a coin flip.
					return neighborCodes[1]; // 強制使用
				}
				else if (neighborCodes[2] == 3)
				{
					// Slope or Slope
					if (Math.abs(random.nextInt() % 2) == 0)
						return neighborCodes[1];
					else
						return neighborCodes[2];
				}
			}
		}// else
		// Reached when a draw declines code 0, when code 0 is set with codes 1 and 2 at 5 and 0,
		// or when codes are 0, 2 and 5.
		return 0;
	}// getEdgeType

	// 向左方向
	// return: 0無, 1 edge, 2斜坽
	private byte scanLeft(int col, int row, int keep, int slope, int allow)
	{
		int frontType;

		// Walks left for at most keep cells, stopping at the border or an empty cell. A slope cell
		// returns 0 unless the cell below or above it has attribute 5; it then returns 1 if the
		// next cell on is also slope, else 2. An allow cell returns 2, and running out of keep
		// returns 0.
		while ((frontType = getTileAt(col - 1, row)) != -1 && frontType != 0
				&& keep != 0)
		{
			if (frontType == slope)
			{
				// 再前進一步
				if (getTileAt(col - 1, row + 1) == 5
						|| getTileAt(col - 1, row - 1) == 5)
				{
					// 下, 或上
					if (getTileAt(col - 2, row) == slope)
						return 1;
				}
				else
					return 0;
				return 2;
			}
			else if (frontType == allow)
				return 2;
			keep--;
			col--;
		} // while
		return 0;
	}

	// 向右方向
	// return: 0無, 1 edge, 2斜坽
	private byte scanRight(int col, int row, int keep, int slope, int allow)
	{
		int frontType;
		// Mirror of scanLeft, walking right.
		while ((frontType = getTileAt(col + 1, row)) != -1 && frontType != 0
				&& keep != 0)
		{
			if (frontType == slope)
			{
				// 再前進一步
				if (getTileAt(col + 1, row + 1) == 5
						|| getTileAt(col + 1, row - 1) == 5)
				{

					// 下, 或上
					if (getTileAt(col + 2, row) == slope)
						return 1;
				}
				else
					return 0;
				return 2;
			}
			else if (frontType == allow)
				return 2;
			keep--;
			col++;
		} // while
		return 0;
	}

	// 向上方向
	// return: 0無, 1 edge, 2斜坽
	private byte scanUp(int col, int row, int keep, int slope, int allow)
	{
		int frontType;
		// Same rule walking up, checking the cells left and right of the hit for attribute 5.
		while ((frontType = getTileAt(col, row - 1)) != -1 && frontType != 0
				&& keep != 0)
		{
			if (frontType == slope)
			{
				// 再前進一步
				if (getTileAt(col - 1, row - 1) == 5
						|| getTileAt(col + 1, row - 1) == 5)
				{

					// 左, 或右
					if (getTileAt(col, row - 2) == frontType) // 頂部視為同邊緣
						return 1;
				}
				else
					return 0;
				return 2;
			}
			else if (frontType == allow)
				return 2;
			keep--;
			row--;
		} // while
		return 0;
	}

	// 向下方向邊緣
	// return: 0無, 1 edge, 2斜坽
	private byte scanDown(int col, int row, int keep, int slope, int allow)
	{
		int frontType;
		// Unlike the other front scans, empty cells do not end this walk; only the border or keep
		// does.
		while ((frontType = getTileAt(col, row + 1)) != -1 && keep != 0)
		{
			if (frontType == slope)
			{
				// 再前進一步
				if (getTileAt(col - 1, row + 1) == 5
						|| getTileAt(col + 1, row + 1) == 5)
				{

					// 左, 或右
					if (getTileAt(col, row + 2) == slope)
						return 1;
				}
				else
					return 0;
				return 2;
			}
			else if (frontType == allow)
				return 2;
			keep--;
			row++;
		} // while
		return 0;
	}

	// 向上方向邊緣
	// return: 0無, 1 edge, 2斜坽
	private byte scanUpEdge(int col, int row, int keep)
	{
		int frontType;

		// Walks up to the border. Codes 1, 2 or 3 return 2 if attribute 5 lies one or two cells
		// left of the hit, else 0, and code 6 returns 1. After keep+1 other cells it returns 1, so
		// keep 1 tests two cells; reaching the border first gives 0.
		while ((frontType = getTileAt(col, row - 1)) != -1)
		{
			if (frontType == 1 || frontType == 2 || frontType == 3)
			{
				// 再前進一步，左或右
				if (getTileAt(col - 1, row - 1) == 5
						|| getTileAt(col - 2, row - 1) == 5)
					return 2;
				else
					return 0;
			}
			else if (frontType == 6)
			{
				// 向上方向
				return 1;
			}
			if (keep <= 0)
				return 1;
			else
				keep--;
			row--;
		} // while

		return 0;
	}

	// 向下方向邊緣
	// return: 0無, 1 edge, 2斜坽
	private byte scanDownEdge(int col, int row, int keep)
	{
		int frontType;

		// Downward version: stops on 7, 8 or 9, looks one or two cells right of the hit for
		// attribute 5, and has no single-code early return.
		while ((frontType = getTileAt(col, row + 1)) != -1)
		{
			if (frontType == 7 || frontType == 8 || frontType == 9)
			{
				// 再前進一步，左或右
				if (getTileAt(col + 1, row + 1) == 5
						|| getTileAt(col + 2, row + 1) == 5)
					return 2;
				else
					return 0;
			}
			if (keep <= 0)
				return 1;
			else
				keep--;
			row++;
		} // while

		return 0;
	}

	// 向左方向邊緣
	// return: 0無, 1 edge, 2斜坽
	private byte scanLeftEdge(int col, int row, int keep)
	{
		int frontType;

		// Leftward version: stops on 1, 4 or 7 and looks one or two cells below the hit.
		while ((frontType = getTileAt(col - 1, row)) != -1)
		{
			if (frontType == 1 || frontType == 4 || frontType == 7)
			{
				// 再前進一步，左或右
				if (getTileAt(col - 1, row + 1) == 5
						|| getTileAt(col - 1, row + 2) == 5)
					return 2;
				else
					return 0;
			}
			if (keep <= 0)
				return 1;
			else
				keep--;
			col--;
		} // while

		return 0;
	}

	// 向右方向邊緣
	// return: 0無, 1 edge, 2斜坽
	private byte scanRightEdge(int col, int row, int keep)
	{
		int frontType;

		// Rightward version: stops on 3, 6 or 9 and looks one or two cells above the hit.
		while ((frontType = getTileAt(col + 1, row)) != -1)
		{
			if (frontType == 3 || frontType == 6 || frontType == 9)
			{
				// 再前進一步，左或右
				if (getTileAt(col + 1, row - 1) == 5
						|| getTileAt(col + 1, row - 2) == 5)
					return 2;
				else
					return 0;
			}
			if (keep <= 0)
				return 1;
			else
				keep--;
			col++;
		} // while

		return 0;
	}

	/** 取瓦片屬性，超出地圖範圍時返回 -1 */
	public final int getTileAt(int col, int row)
	{
		// Every out-of-range cell returns -1, which the scans use as their stop signal; an empty
		// cell returns 0.
		if (col < 0 || col >= map.getColumns() || row < 0
				|| row >= map.getRows())
			return -1;
		else
			return map.getCell(col, row) > 0 ? tileSet.cellMask[map.getCell(col, row) - 1] : 0;
	}
}
