/*
 * Renders and edits a tiled level on a Swing component. The constructor decodes the chunk and
 * block tables held by a LevelViewer into 2048-pixel square sheets of 128-pixel chunks, split by
 * tile priority, and caches them as PNG files. It also builds a separate multi-frame sheet for
 * each chunk where drawTile reports animation. paintComponent draws background and foreground
 * chunks from those sheets, then overlays collision heights and angles read from the chunk words,
 * then marks objects. Listeners registered by create() toggle layers, flip block bits or rewrite a
 * block's collision index directly in levelViewer.bChunks, while a daemon timer advances the
 * shared frame counter and repaints.
 */
package org.zennolia.s3tool;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class LevelView extends JComponent {
	/**
	 * Source of every byte table read here (bChunks, bBlocks, bLevelLayout, bCollisionIndex,
	 * bCollision, bAngle, bObjects) and of drawTile; bChunks is also written in place by the key
	 * and mouse handlers.
	 */
	LevelViewer levelViewer;
	/**
	 * chunks holds tiles whose priority bit is set, chunks2 the rest, and chunks3 every tile; each
	 * sheet is 16 by 16 chunks of 128 pixels, so chunk n sits at column n%16, row n/16.
	 */
	public BufferedImage chunks;
	public BufferedImage chunks2;public BufferedImage chunks3;
	
	/**
	 * The four lists run in step: entry c of chunksToAnimate (chunk byte offset) and
	 * chunksToAnimateLen (drawTile's result) matches entry c of chunksAnimated (frame sheet) and
	 * chunksAnimatedInd (chunk index), which paintComponent relies on when it looks a chunk up by
	 * indexOf.
	 */
	public ArrayList<Integer> chunksToAnimate = new ArrayList<Integer>();
	public ArrayList<int[]> chunksToAnimateLen = new ArrayList<int[]>();
	public ArrayList<BufferedImage> chunksAnimated = new ArrayList<BufferedImage>();
	public ArrayList<Integer> chunksAnimatedInd = new ArrayList<Integer>();
	/**
	 * Tick count driven by AdvanceFrame; paintComponent reduces it modulo each animated chunk's
	 * frame count.
	 */
	public int frame = 0;
	/**
	 * Runs on the timer thread rather than the Swing event thread; repaint only queues a paint, so
	 * the drawing itself happens on the event thread.
	 */
	class AdvanceFrame extends TimerTask{
		public void run(){
			frame++;
			repaint();
		}
	}
	public Timer timer;
	/**
	 * When true, the constructor points bPalette at bPalette2 before any tile is drawn.
	 */
	boolean usePalette2 = false;
	public LevelView(LevelViewer levelViewer){
		create();
		this.levelViewer = levelViewer;
		timer = new Timer(true);
		// Daemon timer, so it does not keep the JVM alive; the first tick fires at once, then one
		// every 100 ms.
		timer.schedule(new AdvanceFrame(), 0, 100);
		// 128*16 = 2048 pixels gives room for 256 chunks, the most a masked index byte from
		// bLevelLayout can name.
		chunks = new BufferedImage(128*16, 128*16, BufferedImage.TYPE_INT_ARGB);
		chunks2 = new BufferedImage(128*16, 128*16, BufferedImage.TYPE_INT_ARGB);
		chunks3 = new BufferedImage(128*16, 128*16, BufferedImage.TYPE_INT_ARGB);
		
		Graphics2D cg = chunks.createGraphics();
		Graphics2D cg2 = chunks2.createGraphics();
		Graphics2D cg3 = chunks3.createGraphics();
		boolean clearChunk = false;
		int curChunk = 0;
		if(usePalette2){
			levelViewer.bPalette = levelViewer.bPalette2;
		}
		ArrayList<Boolean> fronts = new ArrayList<Boolean>();
		// Walks bChunks one big-endian word per block; 128 bytes make one chunk of 8 by 8 blocks,
		// each 16 pixels square.
		for(int i = 0; i < levelViewer.bChunks.length; i +=2){
			
			// Places chunk i/128 on the sheet; e.g. i = 130 is word 65 of chunk 1, so overX = 128
			// and overY = 0, and below it block 1 of row 0 lands at x = 16.
			int overX = (i/2/(8*8))%16*16*8; 
			int overY = (i/2/(8*8))/16*16*8; 
			//Reuse the cached chunk images if they were already rendered
			if(i == 0 && new File("C:/Users/Developer/Documents/Sonic 3/Files/Level/"+levelViewer.lvl+"/tempChunk1.png").exists()){
			// The check runs only on the first word, so a successful read replaces both sheets
			// before any tile is drawn.
			try{
				BufferedImage cached = ImageIO.read(new File("C:/Users/Developer/Documents/Sonic 3/Files/Level/"+levelViewer.lvl+"/tempChunk1.png"));
				BufferedImage cached2 = ImageIO.read(new File("C:/Users/Developer/Documents/Sonic 3/Files/Level/"+levelViewer.lvl+"/tempChunk2.png"));
				// Both sheets must read, or they are drawn again. With no graphics to draw on,
				// the chunks are still walked, into chunks3 alone, to find the animated ones.
				if(cached != null && cached2 != null){
					chunks = cached;
					chunks2 = cached2;
					cg = null;
					cg2 = null;
				}
			}catch(IOException e){
				e.printStackTrace();
			}
			}
			
			// At each chunk boundary the flag resets, so at most one animation entry is recorded
			// per chunk; curChunk is the chunk index.
			if(i%(16*8) == 0){
				clearChunk = false;
				curChunk = i/(16*8);
			}
			// Chunk word as parsed below, from the top bit: two 2-bit fields (read in
			// paintComponent as solid1 and solid2), vertical flip, horizontal flip, then a 10-bit
			// block index into bBlocks.
			int word = (levelViewer.bChunks[i]&0xFF)*256 + (levelViewer.bChunks[i+1]&0xFF);
			String bitmask = Integer.toBinaryString(word);
			// Left-pads the binary text to 16 characters by keeping the last 16 of prefix plus
			// digits; e.g. 0x412 becomes 0000010000010010.
			bitmask = ("0000000000000000" + bitmask).substring(bitmask.length());
			int flipTY = Integer.parseInt(bitmask.substring(4, 5), 2);
			int flipTX = Integer.parseInt(bitmask.substring(5, 6), 2);
			int til = Integer.parseInt(bitmask.substring(6), 2);
			// Each block is four tile words, 8 bytes in bBlocks, in order top-left, top-right,
			// bottom-left, bottom-right; a block index past the table end skips that tile rather
			// than throwing.
			for(int j = 0; j < 4; j++){
				if(til*8+j*2 >= levelViewer.bBlocks.length){
					
				}else{
				word = (levelViewer.bBlocks[til*8+j*2]&0xFF)*256 + (levelViewer.bBlocks[til*8+j*2+1]&0xFF);
				bitmask = Integer.toBinaryString(word);
				bitmask = ("0000000000000000" + bitmask).substring(bitmask.length());
				// Tile word, from the top bit: priority, 2-bit palette, vertical flip, horizontal
				// flip, 11-bit tile index.
				int priority = Integer.parseInt(bitmask.substring(0,1));
				int pal = Integer.parseInt(bitmask.substring(1, 3), 2);
				int flipY = Integer.parseInt(bitmask.substring(3, 4), 2);
				int flipX = Integer.parseInt(bitmask.substring(4, 5), 2);
				int ind = Integer.parseInt(bitmask.substring(5), 2);
				int x = j%2*8+((i/2)%8*16);
				int y = j/2*8+((i/2)/8%8*16);
				// A flipped block swaps the tile positions and inverts each tile's own flip; e.g.
				// with flipTX, tile j = 1 (top-right) lands at x offset 0 and is mirrored unless
				// it already was.
				if(flipTY == 1){
					flipY = 1-flipY;
					y = (1-(j/2))*8+((i/2)/8%8*16);
				}
				if(flipTX == 1){
					flipX = 1-flipX;
					x = (1-(j%2))*8+((i/2)%8*16);
				}
				// Priority tiles go to chunks and the rest to chunks2. chunks3 receives every
				// tile, and its call tells the animation, also when the cached sheets are used.
				if(priority != 0){
					levelViewer.drawTile(cg, overX + x, overY + y, ind, flipX == 1, flipY == 1, pal);
				}else{
					levelViewer.drawTile(cg2,overX + x, overY + y, ind, flipX == 1, flipY == 1, pal);
				}
				int[] theTile = levelViewer.drawTile(cg3,overX + x, overY + y, ind, flipX == 1, flipY == 1, pal);
				//If it starts with at least 1 animation
				if(theTile[0] > 0 && !clearChunk){
					// Stored as the chunk's byte offset in bChunks (index times 128), the start
					// the frame loop below walks from.
					chunksToAnimate.add(curChunk*8*16);
					chunksToAnimateLen.add(theTile);
					clearChunk = true;
				}
				}//If it would throw an index error
			}//For all 4 tiles
			//Cache the rendered chunk images after the last word
			if(i == levelViewer.bChunks.length-2){
				try{
					ImageIO.write(chunks, "png", new File("C:/Users/Developer/Documents/Sonic 3/Files/Level/"+levelViewer.lvl+"/tempChunk1.png"));
					ImageIO.write(chunks2, "png", new File("C:/Users/Developer/Documents/Sonic 3/Files/Level/"+levelViewer.lvl+"/tempChunk2.png"));
				}catch(Exception e){}
			}
			} // For all 2 byte words in chunks
			System.out.print("bool priorities[256] = { ");
			for(int n = 0; n < fronts.size(); n++){
				if(n%16 == 0)
					System.out.println();
				if(n != 0)
					System.out.print(", ");
				System.out.print((fronts));
			}
			System.out.println(" };");
			System.out.println();System.out.println();System.out.println("FINISHED MAIN TILE CREATION");System.out.println();
			// Builds one sheet per recorded chunk: len[0] frames of 128 pixels across,
			// high-priority tiles in the top 128 rows and low-priority tiles in the bottom 128.
			for(int c = 0; c < chunksToAnimate.size(); c++){
				int cuChunk = chunksToAnimate.get(c);
				int len[] = chunksToAnimateLen.get(c);
				BufferedImage chunk = new BufferedImage(128*len[0], 128*2, BufferedImage.TYPE_INT_ARGB);
				Graphics2D cgg = chunk.createGraphics();cgg.setBackground(new Color(0,0,0,0));cgg.clearRect(0, 0, 128*len[0], 128*2);
				for(int frameIdx = 0; frameIdx < len[0]; frameIdx++){
				// Re-decodes the chunk from its start offset, placing blocks relative to the chunk
				// rather than the big sheet, and passes the frame number on to drawTile.
				for(int chunkPos = cuChunk; chunkPos < cuChunk+16*8; chunkPos += 2){
					
					int overX = (frameIdx%16)*16*8; 
					int overY = (frameIdx/16)*16*8;
					
					int blockX = ((chunkPos-cuChunk)/2%8*16);
					int blockY = ((chunkPos-cuChunk)/2/8*16);
					int word = (levelViewer.bChunks[chunkPos]&0xFF)*256 + (levelViewer.bChunks[chunkPos+1]&0xFF);
					String bitmask = Integer.toBinaryString(word);
					bitmask = ("0000000000000000" + bitmask).substring(bitmask.length());
					int flipTY = Integer.parseInt(bitmask.substring(4, 5), 2);
					int flipTX = Integer.parseInt(bitmask.substring(5, 6), 2);
					int til = Integer.parseInt(bitmask.substring(6), 2);
					for(int j = 0; j < 4; j++){
						if(til*8+j*2 >= levelViewer.bBlocks.length){
							
						}else{
						word = (levelViewer.bBlocks[til*8+j*2]&0xFF)*256 + (levelViewer.bBlocks[til*8+j*2+1]&0xFF);
						bitmask = Integer.toBinaryString(word);
						bitmask = ("0000000000000000" + bitmask).substring(bitmask.length());
						int priority = Integer.parseInt(bitmask.substring(0,1));
						int pal = Integer.parseInt(bitmask.substring(1, 3), 2);
						int flipY = Integer.parseInt(bitmask.substring(3, 4), 2);
						int flipX = Integer.parseInt(bitmask.substring(4, 5), 2);
						int ind = Integer.parseInt(bitmask.substring(5), 2);
						int x = j%2*8;
						int y = j/2*8;
						if(flipTY == 1){
							flipY = 1-flipY;
							y = (1-(j/2))*8;
						}
						if(flipTX == 1){
							flipX = 1-flipX;
							x = (1-(j%2))*8;
						}
						// When drawTile's second result element is positive, the tile goes to both
						// rows, with the extra flag true for the top and false for the bottom,
						// whatever its priority bit.
						if(len[1] > 0){
							levelViewer.drawTile(cgg, overX + x + blockX , overY + y + blockY, ind, flipX == 1, flipY == 1, pal,frameIdx,true);
							levelViewer.drawTile(cgg, overX + x + blockX , overY + y + blockY +128, ind, flipX == 1, flipY == 1, pal,frameIdx,false);							
						}else if(priority != 0){
							levelViewer.drawTile(cgg, overX + x + blockX , overY + y + blockY, ind, flipX == 1, flipY == 1, pal,frameIdx);
						}else{
							levelViewer.drawTile(cgg, overX + x + blockX , overY + y + blockY +128, ind, flipX == 1, flipY == 1, pal,frameIdx);
						}
						}//If it would throw an index error
					}//For all 4 tiles
					} // For all 2 byte words in chunks
							}
				// Appended together so chunksAnimated and chunksAnimatedInd keep the same index as
				// the two lists read above.
				chunksAnimated.add(chunk);
				chunksAnimatedInd.add(cuChunk/(8*16));
				if(!(new File("C:/Users/Developer/Documents/Sonic 3/Files/Level/"+levelViewer.lvl+"/Animated Chunks/").exists()))
					new File("C:/Users/Developer/Documents/Sonic 3/Files/Level/"+levelViewer.lvl+"/Animated Chunks/").mkdirs();
				try {
					// The file name is the chunk index in upper-case hex, an x, the frame count
					// and 01; e.g. chunk 26 with 4 frames gives 1Ax401.png. Write errors are
					// ignored.
					ImageIO.write(chunk, "png", new File("C:/Users/Developer/Documents/Sonic 3/Files/Level/"+levelViewer.lvl+"/Animated Chunks/"+Integer.toHexString(cuChunk/(8*16)).toUpperCase()+"x"+chunksToAnimateLen.get(c)[0]+"01.png"));
				} catch (Exception e1) {
				}

	}
	}
	/**
	 * Collision overlay mode cycled by Q: 0 off, 1 shows solid1 fields with the index table at
	 * offset 1536 in red, 2 shows solid2 with the table at offset 0 in blue.
	 */
	int drawCollision = 0;
	/**
	 * Hovered block in 16-pixel units, -1 before any mouse event; the S, A and modified-click
	 * edits act on this block.
	 */
	int colX = -1;
	int colY = -1;
	/**
	 * Set from the first plain left click only, since ScolX stays -1 until then.
	 */
	int ScolX = -1;
	int ScolY = -1;
	int EcolX = -1;
	int EcolY = -1;
	/**
	 * Layer toggles flipped by W, E and Z.
	 */
	boolean showFront = true;
	boolean showBack = true;
	boolean showAngles = true;
	protected void create(){
		// The component must be focusable to receive key events.
		this.setFocusable(true);this.addKeyListener(new KeyAdapter(){public void keyPressed(KeyEvent e){
				if(e.getKeyCode() == KeyEvent.VK_W){
				  showFront = !showFront;
				  repaint();
				}if(e.getKeyCode() == KeyEvent.VK_E){
				  showBack = !showBack;
				  repaint();
				}if(e.getKeyCode() == KeyEvent.VK_Z){
				  showAngles = !showAngles;
				  repaint();
				}if(e.getKeyCode() == KeyEvent.VK_Q){
				  //cycle draw collision
				  drawCollision = (drawCollision+1)%3;
				  repaint();
				}if(e.getKeyCode() == KeyEvent.VK_S || e.getKeyCode() == KeyEvent.VK_A){
					//Toggle the vertical (S) or horizontal (A) flip bit of the hovered block
						int curX = colX*16/128;
						int curY = colY*16/128;
						int curChunk = levelViewer.bLevelLayout[(levelViewer.bLevelLayout[8+curY*4]&0xFF)*256 + (levelViewer.bLevelLayout[8+curY*4+1]&0xFF) - 32768+curX]&0xFF;
						curChunk *=(16*8);
						// Byte offset of the block's word: chunk*128 + 2*column + 16*row inside
						// the chunk; for the example block (2, 3) that adds 4 + 48 = 52.
						int i = curChunk + (colX-curX*8)*2+((colY-curY*8)*2*8);
						int word = (levelViewer.bChunks[i]&0xFF)*256 + (levelViewer.bChunks[i+1]&0xFF);
						String bitmask = Integer.toBinaryString(word);
						bitmask = ("0000000000000000" + bitmask).substring(bitmask.length());
						int flipTY = Integer.parseInt(bitmask.substring(4, 5), 2);
						int flipTX = Integer.parseInt(bitmask.substring(5, 6), 2);
						int til = Integer.parseInt(bitmask.substring(6), 2);
						if(e.getKeyCode() == KeyEvent.VK_S){
						// Inverts bit 0x0800 by subtracting it from itself: e.g. word 0x0C12 has
						// it set, Y becomes 0, and the word ends as 0x0412.
						int Y = (word&0x0800);
						Y = 0x0800-Y;
						word &= 0xF7FF;
						word += (Y);
						}else{
							int X = (word&0x0400);
							X = 0x0400-X;
							word &= 0xFBFF;
							word += (X);
						}
					// Stored back big-endian; the collision overlay re-reads bChunks on each
					// paint, while the chunk sheets built in the constructor are not redrawn here.
					levelViewer.bChunks[i] = (byte)((((word)&0xFF00))/256);
					levelViewer.bChunks[i+1] = (byte)((((word))&0xFF));
					repaint();
				}
			}});
			this.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent e){
				// The modifier mask must equal 17 exactly; with any other mask only the plain
				// left-click selection below can run.
				if(e.getModifiers() == 17){
				
					int curX = colX*16/128;
					int curY = colY*16/128;
					int curChunk = levelViewer.bLevelLayout[(levelViewer.bLevelLayout[8+curY*4]&0xFF)*256 + (levelViewer.bLevelLayout[8+curY*4+1]&0xFF) - 32768+curX]&0xFF;
					curChunk *=(16*8);
					int i = curChunk + (colX-curX*8)*2+((colY-curY*8)*2*8);
					int word = (levelViewer.bChunks[i]&0xFF)*256 + (levelViewer.bChunks[i+1]&0xFF);
					String bitmask = Integer.toBinaryString(word);
					bitmask = ("0000000000000000" + bitmask).substring(bitmask.length());
					int flipTY = Integer.parseInt(bitmask.substring(4, 5), 2);
					int flipTX = Integer.parseInt(bitmask.substring(5, 6), 2);
					int til = Integer.parseInt(bitmask.substring(6), 2);
					// Current collision index for the block, read from the same table half the
					// active overlay mode uses.
					int heightInd = 0;
					if(drawCollision == 1){
						heightInd = (levelViewer.bCollisionIndex[til*2+1+1536]&0xFF);
					}else{
						heightInd = (levelViewer.bCollisionIndex[til*2+1]&0xFF);
					}
						String ogStr = Integer.toHexString(heightInd&0xFF).toUpperCase();
					
						// Cancel gives null and leaves the word unchanged.
						String value = JOptionPane.showInputDialog("New Height Index", ogStr);
						if(value == null){
							return;
						}
						int ind = 0;
						// Takes the first of 768 entries whose low byte, as unpadded upper-case
						// hex, equals the typed text; when none matches, ind stays 0.
						for(int g = 0; g < 768; g++){
							// The table offset is 1536 for mode 1 and 0 otherwise, matching the
							// reads made above for each mode.
							if(Integer.toHexString((levelViewer.bCollisionIndex[g*2+1+(drawCollision == 1 ? 1536 : 0)])&0xFF).toUpperCase().equalsIgnoreCase(value.toUpperCase())){
								ind = g;
								break;
							}
						}
						// Replaces the low 10 bits, the block index, with the found entry number;
						// e.g. word 0x3C12 with ind 0x45 becomes 0x3C45.
						word &= 0xFC00;word += ind;
						//Left click only sets the solidity bits of the shown layer
						if(e.getButton() == MouseEvent.BUTTON1){
							if(drawCollision == 1){
							// Mode 1 uses the top two bits (0xC000), other modes the next two
							// (0x3000); both bits go on for a non-zero index and off for zero.
							word &= 0x3FFF; if(ind != 0) word += 0xC000;
							}else{
							word &= 0xCFFF; if(ind != 0) word += 0x3000;
							}
						}else{
							//If ind == 0
							//Add A B
							if(ind == 0){
								word &= 0x3FFF; word += 0xC000;
								word &= 0xCFFF; word += 0x3000;
							}else{//Otherwise remove A B
								word &= 0x3FFF; 
								word &= 0xCFFF; 	
							}
						}
						levelViewer.bChunks[i] = (byte)((((word)&0xFF00))/256);
						levelViewer.bChunks[i+1] = (byte)((((word))&0xFF));
						// Logs the match and the new word in hex; this path returns without
						// calling repaint.
						System.out.println("Found value (" + value + ") at index (" + ind + "). Value at index: " + Integer.toHexString((levelViewer.bCollisionIndex[ind*2+1+(drawCollision == 1 ? 1536 : 0)])&0xFF).toUpperCase() + ". New word: " + Integer.toHexString(word).toUpperCase());
					return;
				}
				if(e.getButton() == MouseEvent.BUTTON1){
					// Negative coordinates clamp to block 0.
					colX = (Math.max(e.getX(), 0)/16);
					colY = (Math.max(e.getY(), 0)/16);
					if(ScolX == -1){
						ScolX = colX;
						ScolY = colY;
					}
					
					repaint();
				}
			}});
			this.addMouseMotionListener(new MouseAdapter(){
			public void mouseMoved(MouseEvent e){
				// Tracks the hover block on every move, so the highlight and the edit target
				// follow the pointer.
				colX = (Math.max(e.getX(), 0)/16);
				colY = (Math.max(e.getY(), 0)/16);
				if(e.getButton() == MouseEvent.BUTTON1){
					ScolX = (Math.max(e.getX(), 0)/16);
					ScolY = (Math.max(e.getY(), 0)/16);
				}
				repaint();
			}});
			
	}
	
    /**
     * Paints back to front: background fill, background chunks, foreground chunks, collision
     * overlay, hover highlight, then objects on top.
     */
    protected void paintComponent(Graphics g)
    {
        g.setColor(new Color(0x333333));
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(new Color(0xFFFFFF));
        // The background pass covers the full sub-layer size, not just the visible part, using row
        // pointers at layout bytes 8+row*4+2 and +3.
        if(showBack)
        for(int x = 0; x < levelViewer.levelSubWidth; x++){
        	for(int y = 0; y < levelViewer.levelSubHeight; y++){
        		
        		int chunk = levelViewer.bLevelLayout[(levelViewer.bLevelLayout[8+y*4+2]&0xFF)*256 + (levelViewer.bLevelLayout[8+y*4+3]&0xFF) - 32768+x]&0xFF;
        		double viewB = levelViewer.levelHeight*128d - (levelViewer.levelSubHeight*128d-levelViewer.scrollPane.getViewportBorderBounds().height);
        		         viewB *= levelViewer.scrollPane.getViewport().getViewPosition().y/((levelViewer.levelHeight)*128d-levelViewer.scrollPane.getViewportBorderBounds().height);
        		         viewB = 0;
        		 // The background draws only the low-priority sheet, once in place and once
        		 // shifted right by levelSubWidth*128; e.g. with levelSubWidth 4, column 1 appears
        		 // at x = 128 and x = 640. Chunk 0x23 (35) is cut from sheet column 3, row 2, at
        		 // (384, 256).
        		 g.drawImage(chunks2, levelViewer.scrollPane.getViewport().getViewPosition().x*0+x*128, (int)viewB+y*128, levelViewer.scrollPane.getViewport().getViewPosition().x*0+(x+1)*128, (int)viewB+(y+1)*128, (chunk%16)*128, (chunk/16)*128, (chunk%16)*128+128, (chunk/16)*128+128, null);
        		 g.drawImage(chunks2, levelViewer.scrollPane.getViewport().getViewPosition().x*0+x*128+levelViewer.levelSubWidth*128, (int)viewB+y*128, levelViewer.scrollPane.getViewport().getViewPosition().x*0+(x+1)*128+levelViewer.levelSubWidth*128, (int)viewB+(y+1)*128, (chunk%16)*128, (chunk/16)*128, (chunk%16)*128+128, (chunk/16)*128+128, null);
        		
        		// indexOf finds the chunk's slot in the parallel lists; -1 means it has no frame
        		// sheet.
        		int check = chunksAnimatedInd.indexOf(chunk);
        		if(check > -1){
        			double flip = Math.floor((frame/(double)chunksToAnimateLen.get(check)[0])%2);
        			double curb = -1+2*flip;
        			curb *=((frame/(double)chunksToAnimateLen.get(check)[0])%1);
        			curb += 1-flip;
        			int cur = (int)(curb*(chunksToAnimateLen.get(check)[0]-1));
        			
        			//Animation frame cycles with the timer
        			cur = (int)Math.floor(frame)%(chunksToAnimateLen.get(check)[0]);
        			// Only the top 128 rows of the frame sheet, the high-priority layer, are
        			// drawn; e.g. with 4 frames, frame 10 gives cur 2, the source strip x = 256 to
        			// 384.
        			g.drawImage(chunksAnimated.get(check),x*128, y*128, (x+1)*128, (y+1)*128, (cur)*128, 0, (cur)*128+128, 128, null);
        		}
        		g.drawString(Integer.toHexString(chunk), x*128+60, y*128+20);
        	}
        	
        	
        }
        // The foreground covers only visible chunks: from the viewport's left chunk to that plus
        // its width in chunks plus 2, capped at levelWidth; e.g. view x 300 and width 800 give
        // columns 2 to 9.
        if(showFront)
        for(int x = Math.max(levelViewer.scrollPane.getViewport().getViewPosition().x/128,0); x < Math.min(levelViewer.scrollPane.getViewport().getViewPosition().x/128+levelViewer.scrollPane.getViewportBorderBounds().width/128+2, levelViewer.levelWidth); x++){
        	for(int y = Math.max(levelViewer.scrollPane.getViewport().getViewPosition().y/128,0); y < Math.min(levelViewer.scrollPane.getViewport().getViewPosition().y/128+levelViewer.scrollPane.getViewportBorderBounds().height/128+2, levelViewer.levelHeight); y++){
        		int chunk = levelViewer.bLevelLayout[(levelViewer.bLevelLayout[8+y*4]&0xFF)*256 + (levelViewer.bLevelLayout[8+y*4+1]&0xFF) - 32768+x]&0xFF;
        		// Low-priority sheet first, then the priority sheet over it.
        		g.drawImage(chunks2, x*128, y*128, (x+1)*128, (y+1)*128, (chunk%16)*128, (chunk/16)*128, (chunk%16)*128+128, (chunk/16)*128+128, null);
        		g.drawImage(chunks, x*128, y*128, (x+1)*128, (y+1)*128, (chunk%16)*128, (chunk/16)*128, (chunk%16)*128+128, (chunk/16)*128+128, null);
        		g.drawString(Integer.toHexString(chunk), x*128+20, y*128+20);
        		int check = chunksAnimatedInd.indexOf(chunk);
        		if(check > -1){
        			double flip = Math.floor((frame/(double)chunksToAnimateLen.get(check)[0])%2);
        			double curb = -1+2*flip;
        			curb *=((frame/(double)chunksToAnimateLen.get(check)[0])%1);
        			curb += 1-flip;
        			int cur = (int)(curb*(chunksToAnimateLen.get(check)[0]-1));
        			
        			//Animation frame cycles with the timer
        			cur = (int)Math.floor(frame)%(chunksToAnimateLen.get(check)[0]);
        			g.drawImage(chunksAnimated.get(check),x*128, y*128, (x+1)*128, (y+1)*128, (cur)*128, 0, (cur)*128+128, 128, null);
        		}
        	}
        	
        	
        }
        if(drawCollision > 0)
        for(int curX = Math.max(levelViewer.scrollPane.getViewport().getViewPosition().x/128,0); curX < Math.min(levelViewer.scrollPane.getViewport().getViewPosition().x/128+levelViewer.scrollPane.getViewportBorderBounds().width/128+2, levelViewer.levelWidth); curX++){
        	for(int curY = Math.max(levelViewer.scrollPane.getViewport().getViewPosition().y/128,0); curY < Math.min(levelViewer.scrollPane.getViewport().getViewPosition().y/128+levelViewer.scrollPane.getViewportBorderBounds().height/128+2, levelViewer.levelHeight); curY++){
        		int curChunk = levelViewer.bLevelLayout[(levelViewer.bLevelLayout[8+curY*4]&0xFF)*256 + (levelViewer.bLevelLayout[8+curY*4+1]&0xFF) - 32768+curX]&0xFF;
        		curChunk *=(16*8);
                	
        		// i is an absolute offset, but chunk starts are multiples of 128 bytes (64 words),
        		// so (i/2)%8 and (i/2)/8%8 still give the block column and row within the chunk.
        		for(int i = curChunk; i < curChunk+16*8; i += 2){
        			int word = (levelViewer.bChunks[i]&0xFF)*256 + (levelViewer.bChunks[i+1]&0xFF);
        			String bitmask = Integer.toBinaryString(word);
        			bitmask = ("0000000000000000" + bitmask).substring(bitmask.length());
        			// solid1 and solid2 are the two 2-bit fields at the top of the word; mode 1
        			// draws blocks whose solid1 is non-zero, mode 2 those whose solid2 is.
        			int solid1 = Integer.parseInt(bitmask.substring(0, 2), 2);
        			int solid2 = Integer.parseInt(bitmask.substring(2, 4), 2);
        			int flipTY = Integer.parseInt(bitmask.substring(4, 5), 2);
        			int flipTX = Integer.parseInt(bitmask.substring(5, 6), 2);
        			int til = Integer.parseInt(bitmask.substring(6), 2);
        			int heightInd = (levelViewer.bCollisionIndex[til*2+1]&0xFF);
        			int x = curX*128+(i/2)%8*16;
        			int y = curY*128+((i/2)/8)%8*16;
        			if(solid1 > 0 && drawCollision == 1){


            			heightInd = (levelViewer.bCollisionIndex[til*2+1+1536]&0xFF);
            			// Each collision entry is 16 bytes, one height per pixel column; flipTX
            			// reads them mirrored.
            			for(int j = 0; j < 16; j++){
            				int height = levelViewer.bCollision[heightInd*16+j]&0xFF;
                			if(flipTX == 1) height = levelViewer.bCollision[heightInd*16+(15-j)]&0xFF;
                			if(solid1 == 3){
                				g.setColor(new Color(0x80FF0000,true));
                				// Heights up to 16 fill from the bottom edge (from the top when
                				// flipTY is set); larger values are drawn as 255-height pixels
                				// from the top, e.g. 240 gives 15.
                				if(height <= 16){
                					if(flipTY == 0)
                						g.fillRect(x+j, (y+16)-height, 1, height);
                					else
                						g.fillRect(x+j, y, 1, height);
                				}else{
                					if(flipTY != 0)
                						g.fillRect(x+j, y+16-(255-height), 1, (255-height));
                					else
                						g.fillRect(x+j, y, 1, (255-height));
                				}
                			}else{
                				// Values 1 and 2 are striped: solid1 == 2 draws every column
                				// darker, solid1 == 1 only the even columns.
                				if((solid1 == 2 || j%2 == 0))
                					g.setColor(new Color(0xC0FF0000,true));
                				else
                					g.setColor(new Color(0x80FF8080,true));
                				if(height <= 16){
                					if(flipTY == 0)
                						g.fillRect(x+j, (y+16)-height, 1, height);
                					else
                						g.fillRect(x+j, y, 1, height);
                				}
                				else{
                					g.fillRect(x+j, y,1,(255-height));
                				}
                			}
            			}
            			// The angle byte is drawn black, then green one pixel up and left, for a
            			// shadowed label.
            			if(showAngles){
            			g.setColor(new Color(0xFF000000,true));
            			g.drawString(Integer.toHexString((levelViewer.bAngle[heightInd]&0xFF)).toUpperCase(), x+4, y+12);
            			g.setColor(new Color(0xFF00FF00,true));
            			g.drawString(Integer.toHexString((levelViewer.bAngle[heightInd]&0xFF)).toUpperCase(), x+4-1, y+12-1);
            			}
            		}
        			if(solid2 > 0 && drawCollision == 2){
        				// Mode 2 reads the table at offset 0, the same half the mouse edit uses
        				// outside mode 1.
        				heightInd = (levelViewer.bCollisionIndex[til*2+1]&0xFF);
        				for(int j = 0; j < 16; j++){
                			int height = levelViewer.bCollision[heightInd*16+j]&0xFF;
                			if(flipTX == 1) height = levelViewer.bCollision[heightInd*16+(15-j)]&0xFF;
                			if(solid2 == 3){
                				g.setColor(new Color(0x800000FF,true));
                				if(height <= 16){
                					if(flipTY == 0)
                						g.fillRect(x+j, (y+16)-height, 1, height);
                					else
                						g.fillRect(x+j, y, 1, height);
                				}
                			}else{
                				// Here solid2 == 2 darkens odd columns and solid2 == 1 draws every
                				// column in the lighter blue.
                				if((solid2 == 2 && j%2 == 1))
                					g.setColor(new Color(0xC00000FF,true));
                				else
                					g.setColor(new Color(0x808080FF,true));
                				if(height <= 16){
                					if(flipTY == 0)
                						g.fillRect(x+j, (y+16)-height, 1, height);
                					else
                						g.fillRect(x+j, y, 1, height);
                				}
                				else
                					g.fillRect(x+j, y,1,(255-height));
                			}
                			if(showAngles){
                			g.setColor(new Color(0xFF000000,true));
                			g.drawString(Integer.toHexString((levelViewer.bAngle[heightInd]&0xFF)).toUpperCase(), x+4, y+12);
                			g.setColor(new Color(0xFF00FF00,true));
                			g.drawString(Integer.toHexString((levelViewer.bAngle[heightInd]&0xFF)).toUpperCase(), x+4-1, y+12-1);
                			}
            			}
            		}
        		}
        		}
        		


		}
        // The hovered block is highlighted once, over the whole collision view.
        if(drawCollision > 0){
        	g.setColor(new Color(0x80FFFFFF,true));
        	g.fillRect(colX*16, colY*16, 16, 16);
        }
        // Objects are 6-byte records: big-endian X and Y in pixels, then a byte shown in hex; each
        // gets a 20-pixel circle centred on its position.
        for(int i = 0; i < levelViewer.bObjects.length; i+=6){
        	int X = (levelViewer.bObjects[i+0]&255)*256+(levelViewer.bObjects[i+1]&0xFF);
        	int Y = (levelViewer.bObjects[i+2]&255)*256+(levelViewer.bObjects[i+3]&0xFF);
        	g.setColor(new Color(0xC000FF00,true));
        	g.fillOval(X-10,Y-10,20,20);
        	g.setColor(new Color(0xFF000000,true));
        	g.drawString(Integer.toHexString(levelViewer.bObjects[i+4]&0xFF), X, Y);
        	g.setColor(new Color(0xFFFF0000,true));
        	g.drawString(Integer.toHexString(levelViewer.bObjects[i+4]&0xFF), X-1, Y-1);
        }
        for(int i = 0; i < levelViewer.levelHeight*128; i +=2){
        }
        
    }

}
