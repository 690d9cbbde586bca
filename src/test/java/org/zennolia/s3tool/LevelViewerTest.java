package org.zennolia.s3tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelViewerTest {

    static LevelViewer viewer;

    @BeforeClass
    public static void openSampleLevel() throws Exception {
        System.setProperty("s3tool.root", "stubs/level/");
        SwingUtilities.invokeAndWait(() -> {
            viewer = new LevelViewer(new DataImporter());
            viewer.pack();
        });
    }

    static void press(int keyCode){
        KeyEvent e = new KeyEvent(viewer.levelView, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED);
        for (KeyListener listener : viewer.levelView.getKeyListeners()){
            listener.keyPressed(e);
        }
    }

    static MouseEvent mouse(int id, int x, int y, int modifiers){
        return new MouseEvent(viewer.levelView, id, 0, modifiers, x, y, 1, false, MouseEvent.BUTTON1);
    }

    static int chunkWord(int i){
        return (viewer.bChunks[i] & 255) * 256 + (viewer.bChunks[i + 1] & 255);
    }

    @Test
    public void loadsAndDrawsTheSampleLevel(){
        assertEquals(6, viewer.levelWidth);
        assertEquals(3, viewer.levelSubWidth);
        assertEquals(4, viewer.levelHeight);
        assertEquals(2, viewer.levelSubHeight);
        assertEquals(0x1400, viewer.bTiles.length);
        assertEquals(9 * 8, viewer.bBlocks.length);
        assertEquals(254 * 128, viewer.bChunks.length);
        assertEquals(3 * 6, viewer.bObjects.length);
        assertEquals(0x26, viewer.bObjects[10]);
        assertEquals(viewer.bCollision[0x600 + 16], viewer.bCollision2[16]);

        BufferedImage image = new BufferedImage(768, 512, BufferedImage.TYPE_INT_ARGB);
        viewer.levelView.paintComponent(image.getGraphics());
        // Chunk 2 at column 2, row 1 holds block 3 at block column 1, row 3: a priority tile of
        // palette line 0 whose first pixel has value 8.
        assertEquals(0xFF800000, image.getRGB(2 * 128 + 16, 128 + 3 * 16));
    }

    @Test
    public void keysToggleLayersAndCycleTheCollisionView(){
        boolean front = viewer.levelView.showFront;
        boolean back = viewer.levelView.showBack;
        boolean angles = viewer.levelView.showAngles;
        press(KeyEvent.VK_W);
        assertEquals(!front, viewer.levelView.showFront);
        press(KeyEvent.VK_E);
        assertEquals(!back, viewer.levelView.showBack);
        press(KeyEvent.VK_Z);
        assertEquals(!angles, viewer.levelView.showAngles);
        press(KeyEvent.VK_W);
        press(KeyEvent.VK_E);
        press(KeyEvent.VK_Z);
        assertEquals(front, viewer.levelView.showFront);

        int mode = viewer.levelView.drawCollision;
        press(KeyEvent.VK_Q);
        assertEquals((mode + 1) % 3, viewer.levelView.drawCollision);
        press(KeyEvent.VK_Q);
        press(KeyEvent.VK_Q);
        assertEquals(mode, viewer.levelView.drawCollision);
    }

    @Test
    public void clickSelectsABlock(){
        viewer.levelView.getMouseListeners()[0].mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 40, 70, MouseEvent.BUTTON1_MASK));
        assertEquals(2, viewer.levelView.colX);
        assertEquals(4, viewer.levelView.colY);
        assertTrue(viewer.levelView.ScolX != -1);
    }

    @Test
    public void keysFlipTheHoveredBlock(){
        // Block 2 of row 5 in the layout's column 1, row 3: chunk 1, word 128 + 2 * 2 + 5 * 16.
        viewer.levelView.getMouseMotionListeners()[0].mouseMoved(mouse(MouseEvent.MOUSE_MOVED, 128 + 2 * 16 + 5, 384 + 5 * 16 + 5, 0));
        int i = 128 + 4 + 80;
        int word = chunkWord(i);
        assertEquals(0xF001, word);
        press(KeyEvent.VK_S);
        assertEquals(word ^ 0x0800, chunkWord(i));
        press(KeyEvent.VK_A);
        assertEquals(word ^ 0x0C00, chunkWord(i));
        press(KeyEvent.VK_S);
        press(KeyEvent.VK_A);
        assertEquals(word, chunkWord(i));
    }

}
