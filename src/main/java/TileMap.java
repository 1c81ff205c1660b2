import java.io.DataInputStream;
import java.io.IOException;

/**
 * Tile grid storing the layers of each cell next to each other in one byte array.
 */
public final class TileMap {
	
	/** Width in pixels of each tile. */
	public int cellWidth;
	/** Height in pixels of each tile. */
	public int cellHeight;
	
	/** The number of tiles wide that the map is. */
	public int columns;
	/** The number of tiles high that the map is. */
	public int rows;
	
	/** Width in game pixels of the extent of the entire map. Should == (Cell Width * tilesX). */
	public int pixelWidth;
	/** Height in game pixels of the extent of the entire map. Should == (Cell Height * tilesY). */
	public int pixelHeight;
	
	/** The four layers of Byte information for each tile. */
	public byte[] data = null;

	
	/** Reads map property/tile data from the specified encoding on the input stream. */
	public final void load( DataInputStream dataIn, int cellW, int cellH, int layers) throws IOException {
		
		// An IOException, such as a stream that ends early, is passed on to the level loader.
		cellWidth = cellW;
		cellHeight = cellH;
		
		columns = dataIn.readInt();
		rows = dataIn.readInt();
		
		pixelWidth = cellWidth * columns;
		pixelHeight = cellHeight * rows;
		
		// Laid out cell by cell. getValue indexes with << 2, so layers must be 4.
		data = new byte[columns * rows * layers];
		dataIn.readFully(data);
	}
	

	/**
	 * Gets the property/tile data of the tile containing the specified pixel coordinate.
	 * 
	 * @param x X pixel coordinate.
	 * 
	 * @param y Y pixel coordinate.
	 * 
	 * @param offset Property Index (which of the 4 layers).
	 * 
	 * @return -1 if out of map bounds; otherwise, the property/tile data.
	 */
	public final byte getValue(int x, int y, int offset)
	{
		// Division truncates toward zero, so x from -(cellWidth-1) to -1 lands in column 0 and is
		// not reported out of bounds.
		x /= cellWidth; y /= cellHeight;
		if (x < 0 || x >= columns) return -1;
		if (y < 0 || y >= rows) return -1;
		
		// Here + binds before <<. With columns 10, x 3 and y 2, the index is 23*4 + offset = 92 +
		// offset.
		return data[(y * columns + x << 2) + offset];
	}
	
	
	/**
	 * Adjusts the given pixel coordinate to line up with a tile according
	 * to the provided alignment: 2 and 8 snap X to the left or right tile edge,
	 * 4 snaps Y to the bottom tile edge, any other value snaps Y to the top tile edge.
	 * 128 and 129 give the Y of a diagonal line rising or falling across the tile at X.
	 * 
	 * @param referenceX The X or horizontal reference to snap.
	 * 
	 * @param referenceY The Y or vertical reference (NOT WIDTH) to snap.
	 * 
	 * @param alignment The alignment (position) to adjust to.
	 * 
	 * @return The snapped coordinate.
	 */
	public final int snapToGrid(int referenceX, int referenceY, int alignment)
	{
		switch( alignment )
		{
			case 2: return ( (referenceX/cellWidth) * cellWidth ); // left edge
			case 4: return ( ((referenceY/cellHeight) + 1) * cellHeight ); // bottom edge
			case 8: return ( ((referenceX/cellWidth) + 1) * cellWidth ); // right edge
			// For 16x16 cells, x 20 and y 5: 16 - 4*16/16 = 12 rising; 129 gives 0 + 4 = 4
			// falling.
			case 128: return ( cellHeight*(1 + (referenceY) / (cellHeight)) - ((referenceX) - (referenceX) / (cellWidth) * (cellWidth)) * (cellHeight) / (cellWidth) ); // rising diagonal
			case 129: return ( (referenceY/cellHeight) * cellHeight + ((referenceX) - (referenceX) / (cellWidth) * (cellWidth)) * (cellHeight) / (cellWidth) ); // falling diagonal
			default: return ( (referenceY/cellHeight) * cellHeight ); // top edge
		}
	}
}
