/*
 * Renders a scrolling tile map through an offscreen image that holds the visible tiles plus a
 * one-tile margin on every side and wraps around, so most scroll steps paint just one new row or
 * column. The constructor fixes the view and buffer sizes, and loadMap allocates the buffer, reads
 * the cell grid and calls resetView to paint it. scroll breaks a pixel shift into tile-sized steps
 * for updateEdges, which moves the seam offsets and paints newly exposed tiles. draw then blits
 * the buffer in up to four clipped pieces around the seams. loadMap must run before any other
 * method draws, since they use the buffer, tileset and cells it sets.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	private Image tiles = null;				// Источник тайл-сета

	private Image buffer = null;			// Offscreen-буффер
	private Graphics graphics = null;		// Графика буффера
	
	private int tileSize;					// Размер тайла
	private int tileShift;					// Нужно для расчетов - быстрее умножать на размер тайла
	
	/**
	 * Map size in tiles, set by loadMap; cells is mapRows by mapCols.
	 */
	private int mapCols,mapRows;

	private int viewWidth,viewHeight;
	/**
	 * Visible area in pixels, rounded up to whole tiles by the constructor.
	 */
	private int mapPixelWidth,mapPixelHeight;
	
	private int maxScrollX,maxScrollY;
	
	private int viewTileCols,viewTileRows;
	/**
	 * firstCol and firstRow are the map indices of the first visible tile; loadedCol and loadedRow
	 * record them at the last reset or full margin redraw.
	 */
	private int firstCol,firstRow,loadedCol,loadedRow;

	/**
	 * Set once the view touches a map edge; scroll and updateEdges then stop moving further that
	 * way.
	 */
	private boolean atLeft,atRight,atTop,atBottom;
	
	// Границы
	private int edgeColSpan,edgeColStart;
	/**
	 * edgeColSpan, edgeColStart and edgeCols split a buffer tile row into three runs: edgeColSpan
	 * columns at the left end, edgeColStart after them, and edgeCols at the right end.
	 */
	private int edgeCols,edgeRowCount;	
	/**
	 * edgeRowCount, edgeRowSpan and edgeRows split a buffer column the same way, top, middle and
	 * bottom.
	 */
	private int edgeRows,edgeRowSpan;
	/**
	 * Set when a seam passes the buffer, so updateEdges repaints the margin columns or rows in
	 * full, then clears it.
	 */
	private boolean redrawCols,redrawRows;

	/**
	 * Tile index per map cell, indexed [row][col], each 0 to 255 as read by loadMap.
	 */
	private short cells[][] = null;
	
	// Рисование
	private int bufferWidth;			
	private int bufferHeight;
	private int bufferX;				// Текущий offset для буфера
	private int bufferY;
	
	/**
	 * hOffset is the width of the screen strip draw takes from the wrapped side of the buffer;
	 * with hPhase above 0 that strip starts at screen x hPhase, with hPhase 0 at x 0. vOffset and
	 * vPhase do the same vertically.
	 */
	private int hPhase, hOffset;
	private int vPhase, vOffset;
		
	/**
	 * Pixel size of the step updateEdges is applying: a full tile or the leftover part, as set by
	 * scroll.
	 */
	private int xStep,yStep;
	/**
	 * Pixels moved since the last tile boundary; updateEdges moves firstCol or firstRow when this
	 * passes a tile.
	 */
	private int xRemainder,yRemainder;
	/**
	 * Pixels added when rounding the visible size up to whole tiles; also how far subX and subY
	 * may go past the right or bottom map edge.
	 */
	private int padX,padY;
			

	/**
	 * World pixel of the view's left and top; scroll clamps it to 0 through maxPixelX -
	 * mapPixelWidth (and likewise for y).
	 */
	public int pixelX, pixelY;

	private int scrollX, scrollY;		// Позиция буфера для основной области
	private int maxPixelX, maxPixelY;	// Максимальная координата
	
	public boolean dirty = false;

	// Дополнительное смещение при отрисовке
	public int subX, subY;

	/**
	 * TileMap
	 * 
	 * Создаем тайлмап определенного размера
	 * 
	 * @param ts - int	Размер тайла
	 * @param vw - int Ширина обрезки
	 * @param vh - int Высота обрезки
	 * @param mw - int Ширина карты
	 * @param mh - int Высота карты
	 */
	public TileMap(int ts, int vw, int vh, int mw, int mh) {
		// tileShift becomes floor(log2(ts)), so 16 gives 4; ts must be a power of two for the
		// shifts below to equal multiplying by tileSize.
		int t = tileSize = ts;
		while (t > 1) {
			t >>= 1;
			tileShift++;
		}
		viewWidth = vw;
		viewHeight = vh;
		mapPixelWidth = mw;
		mapPixelHeight = mh;
		// Rounds the view up to whole tiles: with tileSize 16 and mh 100, 6 rows fit, padY is 4 so
		// rows become 7, padY becomes 12 and mapPixelHeight 112.
		viewTileCols = mapPixelWidth >>  tileShift;
		viewTileRows = mapPixelHeight >>  tileShift;
		padY = mapPixelHeight - (viewTileRows <<  tileShift);
		if (padY > 0) {
			viewTileRows++;
			padY = (viewTileRows <<  tileShift) - mapPixelHeight;
			mapPixelHeight += padY;
		}
		padX = mapPixelWidth - (viewTileCols <<  tileShift);
		if (padX > 0) {
			viewTileCols++;
			padX = (viewTileCols <<  tileShift) - mapPixelWidth;
			mapPixelWidth += padX;
		}
		maxScrollX = viewWidth - tileSize;
		maxScrollY = viewHeight - tileSize;
		// One extra tile on every side holds the margin rows and columns just outside the view.
		int widthMargin = tileSize << 1;
		bufferWidth = mapPixelWidth + widthMargin;
		bufferHeight = mapPixelHeight + widthMargin;
	}

	/**
	* Загрузка карты
	* 
	* @param name - String Путь к файлу карты
	* @param img - Image Тайл-сет в память
	* @param cols - int Число столбцов карты
	* @param rows - int Число строк карты
	*/
	public final void loadMap(String name, Image img, int cols, int rows) {
		InputStream is = null;
		try {

			// Created on the first load only and reused after, as its size depends only on
			// constructor values.
			if (null == buffer) {
				buffer = Image.createImage(bufferWidth, bufferHeight);
				graphics = buffer.getGraphics();
				graphics.setClip(0, 0, bufferWidth, bufferHeight);
			}

			tiles = img;
			tilesetCols = tiles.getWidth() >> tileShift;

			mapRows = rows;
			mapCols = cols;
			cells = new short[mapRows][mapCols];
			
			// Starts centred: 40 map rows with 7 visible give firstRow 33 >> 1 = 16.
			firstRow = loadedRow = (mapRows - viewTileRows) >> 1;
			firstCol = loadedCol = (mapCols - viewTileCols) >> 1;
			pixelX = firstCol << tileShift;
			pixelY = firstRow << tileShift;
			maxPixelX = mapCols << tileShift;
			maxPixelY = mapRows << tileShift;
			
			is = getClass().getResourceAsStream(name);

			for(int y = 0; y < mapRows; y++) {
				for(int x = 0; x < mapCols; x++) {
					cells[y][x] = (short)(is.read() & 255);
				}
			}

			resetView();
			
		} catch (Exception e) {
			// Errors are printed and swallowed, which can leave the map partly loaded.
			System.err.println("Err loading map: ");
			e.printStackTrace();
		} finally {
			try {
				if (null != is) {
					is.close();
					System.gc();
				}
			} catch (Exception err) {}
		}
	}

	/**
	 * Repaints the whole buffer for the current firstCol and firstRow and resets the seam and edge
	 * state. Visible tiles go one tile in from the top-left; the row above the view lands on the
	 * bottom margin, the row below on the top margin, the left column on the right margin and the
	 * right column on the left margin. Row firstRow + viewTileRows and column firstCol +
	 * viewTileCols must exist in cells.
	 */
	public final void resetView() {
		redrawCols = redrawRows = false;

		yRemainder = xRemainder = 0;
		yStep = xStep = 1;
		vOffset = hOffset = vPhase = hPhase = 0;

		atLeft = atRight = atTop = atBottom = false;

		subX = subY = 0;
		loadedCol = firstCol;
		loadedRow = firstRow;
		bufferX = bufferY = 0;

		scrollX = maxScrollX;
		scrollY = maxScrollY;
		edgeColSpan = 1;
		edgeColStart = viewTileCols;
		edgeRowCount = 1;
		edgeRowSpan = viewTileRows;

		atTop = (firstRow == 0);
		edgeRows = atTop ? 0 : 1;

		atLeft = (firstCol == 0);
		edgeCols = atLeft ? 0 : 1;

	    int x,y;     
		// Fills bottom up: the last visible row lands at y mapPixelHeight and firstRow at y
		// tileSize.
		int rowIndex = firstRow + viewTileRows - 1;
		for (int bufferOffset = mapPixelHeight; bufferOffset > 0; bufferOffset -= tileSize, rowIndex--) {
			drawRowTiles(firstCol, rowIndex, tileSize, bufferOffset, viewTileCols);
		}	
		
	    short index; 

		x = bufferWidth - tileSize;
		y = bufferHeight - tileSize;

		int leftColIndex, rightColIndex, bottomRowIndex, topRowIndex;
		rightColIndex = firstCol + viewTileCols;
		leftColIndex = firstCol - 1;
		bottomRowIndex = firstRow + viewTileRows;
		topRowIndex = firstRow - 1;

		if (!atTop) {
			drawRowTiles(firstCol, topRowIndex, tileSize, y, viewTileCols);	

			// The cell above and right of the view goes in the bottom-left buffer corner.
			index = cells[topRowIndex][rightColIndex];
			graphics.setClip(0, y, tileSize, tileSize);
			graphics.clipRect(0, y, tileSize, tileSize);
			graphics.drawImage(tiles, -((index % tilesetCols) << tileShift), y - ((index / tilesetCols) << tileShift), 0);

			if (!atLeft) {
				index = cells[topRowIndex][leftColIndex];
				graphics.setClip(x, y, tileSize, tileSize);
				graphics.clipRect(x, y, tileSize, tileSize);

				graphics.drawImage(tiles, x - ((index % tilesetCols) << tileShift), y - ((index / tilesetCols) << tileShift), 0);
			}
		}

		if (!atLeft) {
			drawColumnTiles(firstRow, leftColIndex, x, tileSize, viewTileRows);	

			// The cell below and left of the view goes in the top-right corner.
			index = cells[bottomRowIndex][leftColIndex];
			graphics.setClip(x, 0, tileSize, tileSize);
			graphics.clipRect(x, 0, tileSize, tileSize);

			graphics.drawImage(tiles, x - ((index % tilesetCols) << tileShift), -((index / tilesetCols) << tileShift), 0);
		}

		drawRowTiles(firstCol, bottomRowIndex, tileSize, 0, viewTileCols);
		drawColumnTiles(firstRow, rightColIndex, 0, tileSize, viewTileRows);				

		// The cell below and right of the view goes in the top-left corner at (0, 0).
		index = cells[bottomRowIndex][rightColIndex];

		graphics.setClip(0, 0, tileSize, tileSize);
		graphics.clipRect(0, 0, tileSize, tileSize);

		graphics.drawImage(tiles, -((index % tilesetCols) << tileShift), -((index / tilesetCols) << tileShift), 0);		

		// pixelX and pixelY snap to the tile grid, then scroll replays the old sub-tile offset:
		// pixelX 37 with firstCol 2 and tileSize 16 gives a shift of 5.
		int lastX = pixelX;
		int lastY = pixelY;

		pixelX = firstCol << tileShift;
		pixelY = firstRow << tileShift;

		scroll(lastX - (firstCol << tileShift), lastY - (firstRow << tileShift));
		
		dirty = false;
	}
	
	

	/**
	 * Tiles bg across the whole buffer from the top-left, overwriting any map tiles already
	 * painted.
	 */
	public final void fillBackground(Image bg) {
		int bgw = bg.getWidth();
		int bgh = bg.getHeight();

		graphics.setClip(0, 0, bufferWidth, bufferHeight);
		for (int y = 0; y < bufferHeight; y += bgh) {
			for (int x = 0; x < bufferWidth; x += bgw) {
				graphics.drawImage(bg, x, y, 0);
			}
		}

		dirty = true;
	}

	/**
	 * Paints nTiles cells of one map row, from column col1 rightwards, starting at buffer point
	 * (bufferX, bufferY); these parameters shadow the fields. Each tile is cut by clipping to one
	 * tile and offsetting the tileset: with tilesetCols 8 and tileSize 16, index 10 is source
	 * column 2, row 1, drawn at (bufferX - 32, bufferY - 16).
	 */
	private void drawRowTiles(int col1, int row, int bufferX, int bufferY, int nTiles) {
		// Pre-decremented so the ++col1 in the loop reads col1 first.
		col1--;

		for (int n = nTiles - 1; n >= 0; n--) {

			final short index = cells[row][++col1];

			graphics.setClip(bufferX, bufferY, tileSize, tileSize);
			graphics.clipRect(bufferX, bufferY, tileSize, tileSize);
			graphics.drawImage(tiles, bufferX - ((index % tilesetCols) << tileShift), bufferY - ((index / tilesetCols) << tileShift), 0);
		
			bufferX += tileSize;
		}
	}

	/**
	 * Tiles per tileset row, set by loadMap; index % tilesetCols and index / tilesetCols give a
	 * tile's source column and row.
	 */
	private int tilesetCols;

	/**
	 * Same as drawRowTiles but down one column from row row1.
	 */
	private void drawColumnTiles(int row1, int col, int bufferX, int bufferY, int nTiles) {
		int row = row1;
		
		for (int n = nTiles - 1; n >= 0; n--) {

			final short index = cells[row++][col];

			graphics.setClip(bufferX, bufferY, tileSize, tileSize);
			graphics.clipRect(bufferX, bufferY, tileSize, tileSize);
			graphics.drawImage(tiles, bufferX - ((index % tilesetCols) << tileShift), bufferY - ((index / tilesetCols) << tileShift), 0);
			
			bufferY += tileSize;
			
		} 
	}

	/**
	* Scroll
	* Перемещение окна
	* 
	* @param xShift - int Сдвиг вправо
	* @param yShift - int Сдвиг вниз
	*/
	public final void scroll(int xShift, int yShift) {
		// Splits each axis shift into whole-tile steps plus one leftover step for updateEdges;
		// tileSize 16 and xShift 37 give two 16-pixel steps and one of 5. x is handled fully
		// before y.
		int numSteps = 0;
		int edgeDirection = 0;
		int stepSize = 0;
		if (0 != xShift) 
		{
			if (xShift > 0) 
			{
				if (atRight) 
				{
					// At the right edge, further shift only pushes subX down, never past -padX.
					if (0 < padX && -subX < padX) {
						 if (-(subX -= xShift) > padX) subX = -padX;
					}
				} 
				else 
				{
					// Bit 0x08 marks a right shift; updateEdges turns it into a negative xDelta,
					// moving buffer content left.
					edgeDirection = 0x08;
					numSteps = xShift >> tileShift;
					stepSize = xShift - (numSteps << tileShift);
					pixelX += xShift;
					if (pixelX + mapPixelWidth > maxPixelX) pixelX = maxPixelX - mapPixelWidth;
				}
			}
			else if (xShift < 0)
			{
				if (!atLeft) 
				{
					// A leftward shift first cancels any subX overshoot: subX -6 with xShift -10
					// leaves xShift -4; with xShift -3 it leaves subX -3 and nothing more to
					// scroll.
					if (0 != subX) 
					{
						if (xShift < subX) 
						{
							xShift += -subX;
							subX = 0;
						}
						else
						{
							subX += -xShift;
							xShift = 0;
						}

					}
					
					edgeDirection = 0x04;
					numSteps = -xShift >> tileShift;
					stepSize = -xShift - (numSteps << tileShift);
					pixelX += xShift;
					if (pixelX < 0) pixelX = 0;
				}
			}
			
			if (0 < numSteps) 
			{
				xStep = tileSize;
				
				// Stops early once a step reaches the map edge.
				while (0 !=(numSteps--)) 
				{
					if (!(0 < xShift && atRight) && !(0 > xShift && atLeft)) 
					{
						updateEdges(edgeDirection);
					} 
					else 
					{
						break;
					} 
				}
			}
			
			if (0 < stepSize) 
			{
				xStep = stepSize;
				updateEdges(edgeDirection);
			} 	
		}
		
		// Vertical mirror of the above: 0x20 for down, 0x10 for up, with subY and padY at the
		// bottom edge.
		if (0 != yShift) 
		{
			// Шаги по вертикали считаются заново
			numSteps = 0;
			edgeDirection = 0;
			stepSize = 0;
			if (yShift > 0) 
			{
				if (atBottom) 
				{
					if (0 < padY && -subY < padY)
					{
						 if (-(subY -= yShift) > padY) subY = -padY;
						 
					}
				} 
				else 
				{
					edgeDirection = 0x20;
					numSteps = yShift >> tileShift;
					stepSize = yShift - (numSteps << tileShift);
					pixelY += yShift;
					if (pixelY + mapPixelHeight > maxPixelY) pixelY = maxPixelY - mapPixelHeight;
				}
			}
			else if (yShift < 0)
			{
				if (!atTop) 
				{
					if (0 != subY) 
					{
						if (yShift < subY) 
						{
							yShift += -subY;
							subY = 0;
						}
						else
						{
							subY += -yShift;
							yShift = 0;
						}

					}
					
					edgeDirection = 0x10;
					numSteps = -yShift >> tileShift;
					stepSize = -yShift - (numSteps << tileShift);
					pixelY += yShift;
					if (pixelY < 0) pixelY = 0;
				}
			}
			
			if (0 < numSteps) 
			{
				yStep = tileSize;
				
				while (0 != (numSteps--)) 
				{
					if (!(0 < yShift && atBottom) && !(0 > yShift && atTop)) 
					{
						updateEdges(edgeDirection);
					} 
					else 
					{
						break;
					} 
				}
			}
			if (0 < stepSize) 
			{
				yStep = stepSize;
				updateEdges(edgeDirection);
			} 
		}
		
	}	
	
	/**
	 * Applies one step along the axes in hv, moving content opposite to the view. It shifts
	 * scrollX and scrollY and the seam offsets, and counts pixels into xRemainder and yRemainder.
	 * Each time a tile is crossed it moves firstCol or firstRow and records the exposed map column
	 * or row and its buffer position (edgeX, edgeY), which the end of the method paints.
	 */
	private void updateEdges(int hv) {
		int xDelta = 0;
		int yDelta = 0;
		// Bits 0x04 and 0x10 give a positive delta, 0x08 and 0x20 a negative one; stepping away
		// from an edge clears the opposite edge flag.
		if (0 != (hv & 0x0004) && !atLeft) 
		{
			if (atRight) atRight = false;
			xDelta = xStep;
		} 
		else if (0 != (hv & 0x0008) && !atRight) 
		{
			if (atLeft) atLeft = false;
			xDelta = -xStep;
		}
		if (0 !=(hv & 0x0010) && !atTop) 
		{
			if (atBottom) atBottom = false;
			yDelta = yStep;
		} 
		else if (0 != (hv & 0x0020) && !atBottom) 
		{
			if (atTop) atTop = false;
			yDelta = -yStep;
		}
		
		int edgeX = 0;
		int edgeColIndex = 0;
		if (0 != xDelta) 
		{
			scrollX += xDelta;
			xRemainder += xDelta;
			
			if (xDelta > 0) 
			{
				// While hPhase is 0, the strip wrapped from the other side grows by each step.
				if (0 == hOffset) hPhase = 0;
				if (0 == hPhase) 
				{
					hOffset += xStep;
					
					if (xRemainder > tileSize) 
					{
						if (0 == (--firstCol)) 
						{
							atLeft = true;
							firstCol = 1;
							hOffset = edgeCols << tileShift;
							scrollX = hOffset - tileSize;
							xRemainder = tileSize;
						} 
						else
						{
							xRemainder -= tileSize;
							// Once the wrapped strip is wider than the view plus a tile, the seam
							// restarts and both margin columns are repainted in full.
							if (hOffset > mapPixelWidth + tileSize) 
							{							
								hOffset = xRemainder;
								scrollX = maxScrollX + hOffset;
								redrawCols = true;
								loadedCol = firstCol;
								edgeCols = 1;
								edgeColStart = viewTileCols;
							} 
							else 
							{
								// Otherwise the new left column stacks leftwards from the buffer's
								// right end: edgeCols 2 with bufferWidth 160 and tileSize 16 puts
								// it at x 128.
								edgeCols++;
								edgeColStart--;
								edgeColIndex = (firstCol - 1);
								edgeX = bufferWidth - (edgeCols << tileShift);
							}
						 }
					}
					
					bufferX = scrollX - bufferWidth + tileSize;
							
				} 
				else 
				{
					// The strip is shrinking: each tile crossed takes a column off the left-end
					// run, and hOffset going below 0 switches back to a growing strip.
					if ((0 != firstCol) || (xRemainder < 0)) {
						if (xRemainder > 0) {
							if (edgeColSpan > 1) {
								edgeColSpan--;
								edgeColStart++;
								edgeX = (edgeColSpan) << tileShift;
								edgeColIndex = (--firstCol);
							}
							xRemainder -= tileSize;
						}
						hOffset -= xStep;
						if (hOffset < 0) {
							hPhase = 0;
							hOffset = -hOffset;
							xRemainder = hOffset;
							bufferX = scrollX - bufferWidth + tileSize;
						} else {
							if (hOffset < mapPixelWidth) {
								hPhase = (hPhase < 0) ? mapPixelWidth - hOffset : hPhase + xStep;
							}
							bufferX += xStep;
						}
					} else {
						atLeft = true;
						hOffset = 0;
						scrollX = -tileSize;
						xRemainder = 0;
					}
				}
			} else {
				if (0 == hOffset) 
				{
					hPhase = mapPixelWidth;
					bufferX = hPhase;
				}

				if (0 == hPhase) 
				{
					if (xRemainder < 0) 
					{
						if (edgeCols > 1) 
						{
							edgeX = bufferWidth - (edgeCols << tileShift);
							edgeCols--;
							edgeColStart++;
							edgeColIndex = (firstCol++ + viewTileCols);
						}
					   
						xRemainder += tileSize;
					}
					
					hOffset -= xStep;
					if (hOffset < 0) 
					{
						hOffset = -hOffset;
						hPhase = mapPixelWidth - hOffset;
						xRemainder = -hOffset;
						bufferX = hPhase;
					} 
					else 
					{
						bufferX -= xStep;
					}
				} 
				else 
				{
					if (hPhase > 0) {
						hPhase -= xStep;
						if (hPhase <= 0) hPhase = -1;
					}
					hOffset += xStep;
					bufferX -= xStep;
					if (xRemainder < -tileSize) 
					{
						// The step that would carry the view past the last map column is undone
						// instead, and atRight is set.
						if (++firstCol + viewTileCols < mapCols) 
						{
							xRemainder += tileSize;
							if (hOffset > mapPixelWidth + tileSize) 
							{
								hOffset = -xRemainder;
								hPhase = mapPixelWidth - hOffset;
								scrollX = maxScrollX - hOffset;
								bufferX = hPhase;
								redrawCols = true;
								loadedCol = firstCol;
								edgeColSpan = 1;
								edgeColStart = viewTileCols;
							} 
							else 
							{
								// The new right column goes at the left end after the edgeColSpan
								// columns already there, at x 16 when edgeColSpan is 1.
								edgeX = edgeColSpan << tileShift;
								edgeColIndex = (firstCol + viewTileCols);
								edgeColSpan++;
								edgeColStart--;
							}
						} 
						else 
						{
							atRight = true;
							firstCol--;
							bufferX = (edgeColStart << tileShift) - tileSize;
							hOffset = edgeColSpan << tileShift;
							hPhase = mapPixelWidth - hOffset;
							scrollX = -hOffset - tileSize;
							xRemainder = -tileSize;
						}
					}
				}
			}
		}
		int edgeY = 0;
		int edgeRowIndex = 0;
		// Vertical counterpart of the column handling, using rows, vOffset, vPhase and the
		// edgeRows, edgeRowCount and edgeRowSpan split.
		if (0 != yDelta) {
			scrollY += yDelta;
			yRemainder += yDelta;
			if (yDelta > 0) {
				if (0 == vOffset) vPhase = 0;
				if (0 == vPhase) {
					vOffset += yStep;
					if (yRemainder > tileSize) {
						if (--firstRow != 0) {
							yRemainder -= tileSize;
							if (vOffset > mapPixelHeight + tileSize) {
								vOffset = yRemainder;
								scrollY = maxScrollY + vOffset;
								redrawRows = true;
								loadedRow = firstRow;
								edgeRows = 1;
								edgeRowSpan = viewTileRows;
							} else {
								edgeRows++;
								edgeRowSpan--;
								edgeY = bufferHeight - (edgeRows << tileShift);
								edgeRowIndex = firstRow - 1;
							}
						} else {
							atTop = true;
							firstRow = 1;
							vOffset = edgeRows << tileShift;
							scrollY = vOffset - tileSize;
							yRemainder = tileSize;
						}
					}
					bufferY = scrollY - bufferHeight + tileSize;
				} else {
					if ((0 != firstRow) || (yRemainder < 0)) {
						if (yRemainder > 0) {
							if (edgeRowCount > 1) {
								edgeRowCount--;
								edgeRowSpan++;
								edgeY = edgeRowCount << tileShift;
								edgeRowIndex = (--firstRow);
							}
							yRemainder -= tileSize;
						}
						vOffset -= yStep;
						if (vOffset < 0) {
							vPhase = 0;
							vOffset = -vOffset;
							yRemainder = vOffset;
							bufferY = scrollY - bufferHeight + tileSize;
						} else {
							if (vOffset < mapPixelHeight) {
								vPhase = (vPhase < 0) ? mapPixelHeight - vOffset : vPhase + yStep;
							}
							bufferY += yStep;
						}
					} else {
						atTop = true;
						vOffset = 0;
						scrollY = -tileSize;
						yRemainder = 0;
					}
				}
			} else {
				if (0 == vOffset) {
					vPhase = mapPixelHeight;
					bufferY = vPhase;
				}
				if (0 == vPhase) {
					if (yRemainder < 0) {
						if (edgeRows > 1) {        
							edgeY = bufferHeight - (edgeRows << tileShift);
							edgeRowIndex = firstRow++ + viewTileRows;
							edgeRows--;
							edgeRowSpan++;
						}
						yRemainder += tileSize;
					}
					vOffset -= yStep;
					if (vOffset < 0) {
						vOffset = -vOffset;
						vPhase = mapPixelHeight - vOffset;
						yRemainder = -vOffset;
						bufferY = vPhase;
					} else {
						bufferY -= yStep;
					}
				} else {
					if (vPhase > 0) {
						vPhase -= yStep;
						if (vPhase <= 0) vPhase = -1;
					}
					vOffset += yStep;
					bufferY -= yStep;
					if (yRemainder < -tileSize) {
						if (++firstRow + viewTileRows < mapRows) {
							yRemainder += tileSize;
							if (vOffset > mapPixelHeight + tileSize) {
								vOffset = -yRemainder;
								vPhase = mapPixelHeight - vOffset;
								scrollY = maxScrollY - vOffset;
								bufferY = vPhase;
								redrawRows = true;
								loadedRow = firstRow;
								edgeRowCount = 1;
								edgeRowSpan = viewTileRows;
							} else {
								edgeY = edgeRowCount << tileShift;
								edgeRowIndex = firstRow + viewTileRows;
								edgeRowCount++;
								edgeRowSpan--;
							}
						} else {
							atBottom = true;
							firstRow--;
							bufferY = (edgeRowSpan << tileShift) - tileSize;
							vOffset = edgeRowCount << tileShift;          
							vPhase = mapPixelHeight - vOffset;
							scrollY = -vOffset - tileSize;
							yRemainder = -tileSize;             
						}
					}
				}
			}
		}
	   	
		int x, y;
	  
		// A new column is painted in three runs matching the buffer's row split: edgeRowCount rows
		// at the top, edgeRowSpan below them, edgeRows at the bottom.
		if ((0 != edgeX) || redrawCols) {
			int rowSpanHeight = edgeRows << tileShift;           
			int attachedRowsHeight = edgeRowCount << tileShift;  
			int longColEdgeX = bufferHeight - rowSpanHeight;    
			int longColEdgeY = attachedRowsHeight;    
			int columnEdgeY = (!atTop && (edgeRows != 0)) ? (firstRow - 1) : 0; 
			int columnEdgeYMinusOne = edgeRows > 1 ? columnEdgeY : (loadedRow - 1);
			int newZoneSpan, sharedZoneStart;
			if (edgeRowCount > 1) {
				newZoneSpan = 1;
				sharedZoneStart = (firstRow + viewTileRows) - edgeRowCount;
			} else {
				sharedZoneStart = loadedRow;
				newZoneSpan = viewTileRows;
			}
			int sharedZoneEnd = sharedZoneStart + newZoneSpan;
			int columnEdgeZoneEnd = columnEdgeY + edgeRows;
			// A full redraw repaints the margin column on each side not at a map edge: the one
			// left of the view at the buffer's right end, the one right of it at x 0.
			if (redrawCols) {
				redrawCols = false;
				if (!atLeft) {
					x = bufferWidth - tileSize;
					y = firstCol - 1;
					drawColumnTiles(columnEdgeZoneEnd, y, x, longColEdgeY, edgeRowSpan);
					drawColumnTiles(columnEdgeYMinusOne, y, x, longColEdgeX, edgeRows);
					drawColumnTiles(sharedZoneEnd, y, x, 0, edgeRowCount);
				}
				if (!atRight) {
					x = 0;
					y = firstCol + viewTileCols;
					drawColumnTiles(columnEdgeZoneEnd, y, x, longColEdgeY, edgeRowSpan);
					drawColumnTiles(columnEdgeYMinusOne, y, x, longColEdgeX, edgeRows);

					drawColumnTiles(sharedZoneEnd, y, x, 0, edgeRowCount);
				}
			} 
			else 
			{
				drawColumnTiles(columnEdgeYMinusOne, edgeColIndex, edgeX, longColEdgeX, edgeRows);
				drawColumnTiles(columnEdgeZoneEnd, edgeColIndex, edgeX, longColEdgeY, edgeRowSpan);
				drawColumnTiles(sharedZoneEnd, edgeColIndex, edgeX, 0, edgeRowCount);
			}
		}
		
		// New rows are painted likewise in three runs across the current column split.
		if ((0 != edgeY) || redrawRows) {
			int columnSpanWidth = edgeCols << tileShift;
			int attachedColsWidth = edgeColSpan << tileShift;
			int attachedColEdgeX = bufferWidth - columnSpanWidth;
			int attachedColEdgeY = 0; 
			int rowEdgeX = (!atLeft && (edgeCols != 0)) ? (firstCol - 1) : 0;
			int rowEdgeXMinusOne = edgeCols > 1 ? rowEdgeX : (loadedCol - 1);
			int newZoneStart, sharedZoneStart;			
			if (edgeColSpan > 1) {
				newZoneStart = 1;
				sharedZoneStart = (firstCol + viewTileCols) - edgeColSpan;
			} else {
				sharedZoneStart = loadedCol;
				newZoneStart = viewTileCols;
			}
			
			int rowEdgeZoneEnd = sharedZoneStart + newZoneStart;
			int sharedColEdgeX = rowEdgeX + edgeCols;
			if (redrawRows) {
				redrawRows = false;
				// Full redraw: the row above the view goes on the bottom margin, the row below it
				// on the top margin.
				if (!atTop) {
					attachedColEdgeY = firstRow - 1;
					y = bufferHeight - tileSize;
					
					drawRowTiles(sharedColEdgeX, attachedColEdgeY, attachedColsWidth, y, edgeColStart);					
					drawRowTiles(rowEdgeZoneEnd, attachedColEdgeY, 0, y, edgeColSpan);
					
					drawRowTiles(rowEdgeXMinusOne, attachedColEdgeY, attachedColEdgeX, y, edgeCols);
				}
				if (!atBottom) {
					attachedColEdgeY = firstRow + viewTileRows;
					x = 0;
					y = 0;                             
					drawRowTiles(sharedColEdgeX, attachedColEdgeY, attachedColsWidth, y, edgeColStart);
					drawRowTiles(rowEdgeXMinusOne, attachedColEdgeY, attachedColEdgeX, y, edgeCols);

					drawRowTiles(rowEdgeZoneEnd, attachedColEdgeY, x, y, edgeColSpan);
				}
			} 
			else 
			{
				drawRowTiles(rowEdgeXMinusOne, edgeRowIndex, attachedColEdgeX, edgeY, edgeCols);
				drawRowTiles(sharedColEdgeX, edgeRowIndex, attachedColsWidth, edgeY, edgeColStart);
				drawRowTiles(rowEdgeZoneEnd, edgeRowIndex, 0, edgeY, edgeColSpan);
			}
		}	
	 
	}
	
	
	
	/**
	 * getViewX
	 *
	 * Получаем текущие ХY в мире
	 *
	 * @return int X
	 */
	public final int getViewX() {
		// World x of the view including any subX overshoot: pixelX 320 with subX -6 gives 326.
		return pixelX - subX;
	}
	
	/**
	 * getViewY
	 *
	 * Получаем текущие ХY в мире
	 *
	 * @return int Y
	 */
	public final int getViewY() {
		return pixelY - subY;
	}
	
	/**
	 * Draw
	 *
	 * Отрисовка видимой области из буфера
	 *
	 * @param g Фрейм для отрисовки
	 */
	public final void draw(Graphics g) {
		// Offsets the whole draw by subX and subY; the closing translate restores the caller's
		// origin.
		g.translate(subX, subY);

		int offsetX, offsetY, viewWidth, viewHeight;
		
		// Up to four clipped blits rebuild the view from the wrapped buffer: the hOffset-wide
		// strip, the vOffset-high strip, their corner, and the main area taken at (scrollX,
		// scrollY).
		if (hOffset > 0) 
		{
			if (vPhase > 0) 
			{
				offsetY = 0;
			} 
			else 
			{
				offsetY = vOffset;
			}
			if (hPhase > 0) offsetX = hPhase;
			else offsetX = 0;
			viewWidth = hOffset < mapPixelWidth ? hOffset : mapPixelWidth;
			
			g.setClip(offsetX, offsetY, viewWidth, mapPixelHeight - vOffset);
			g.clipRect(offsetX, offsetY, viewWidth, mapPixelHeight - vOffset);	
			
			g.drawImage(buffer, bufferX, (vPhase > 0 ? -vOffset : vOffset) - (tileSize), 0);
		}
		if (vOffset > 0) 
		{
			if (hPhase > 0) 
			{
				offsetX = 0;
			} 
			else 
			{
				offsetX = hOffset;
			}
			if (vPhase > 0) offsetY = vPhase; else offsetY = 0;
			viewHeight = vOffset < mapPixelHeight ? vOffset : mapPixelHeight;
			
			g.setClip(offsetX, offsetY, mapPixelWidth - hOffset, viewHeight);
			g.clipRect(offsetX, offsetY, mapPixelWidth - hOffset, viewHeight);			

			g.drawImage(buffer, (hPhase > 0 ? -hOffset : hOffset) - tileSize, bufferY, 0);
		}
		if (hOffset > 0 && hOffset > 0) 
		{
			if (hPhase > 0) offsetX = hPhase; else offsetX = 0;
			if (vPhase > 0) offsetY = vPhase; else offsetY = 0;
			viewWidth = hOffset < mapPixelWidth ? hOffset : mapPixelWidth;
			viewHeight = vOffset < mapPixelHeight ? vOffset : mapPixelHeight;
			
			g.setClip(offsetX, offsetY, viewWidth, viewHeight);
			g.clipRect(offsetX, offsetY, viewWidth, viewHeight);

			g.drawImage(buffer, bufferX, bufferY, 0);
		}
		if (hOffset < mapPixelWidth && vOffset < mapPixelHeight) 
		{
			if (0 == hPhase) offsetX = hOffset; else offsetX = 0;
			if (0 == vPhase) offsetY = vOffset; else offsetY = 0;
			viewWidth = mapPixelWidth - hOffset;
			viewHeight = mapPixelHeight - vOffset;
			
			g.setClip(offsetX, offsetY, viewWidth, viewHeight);
			g.clipRect(offsetX, offsetY, viewWidth, viewHeight);
			
			g.drawImage(buffer, scrollX, scrollY, 0);
		}	
		
		g.translate(-subX, -subY);
	}

}
