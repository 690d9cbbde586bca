/*
 * Drives LevelViewer against the sample level under stubs/level/, named through the s3tool.root
 * property before the viewer is built on the event thread. One viewer is shared by all tests, so
 * several tests undo the layer, mode and chunk changes they make. Key and mouse events go straight
 * to the view's listeners, so focus plays no part. Modal dialogs are answered by a polling timer
 * that is set up before the action that opens them.
 */
package org.zennolia.s3tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelViewerTest {

    static LevelViewer viewer;

    @BeforeClass
    public static void openSampleLevel() throws Exception {
        // Set before the viewer is built, since the tests read the loaded level straight after
        // construction.
        System.setProperty("s3tool.root", "stubs/level/");
        SwingUtilities.invokeAndWait(() -> {
            viewer = new LevelViewer(new DataImporter());
            viewer.pack();
        });
    }

    static void press(int keyCode){
        // Delivered to every key listener directly, so keyboard focus does not matter.
        KeyEvent e = new KeyEvent(viewer.levelView, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED);
        for (KeyListener listener : viewer.levelView.getKeyListeners()){
            listener.keyPressed(e);
        }
    }

    static MouseEvent mouse(int id, int x, int y, int modifiers){
        // Always button 1 with one click; the modifiers carry the shift or button masks that a
        // test needs.
        return new MouseEvent(viewer.levelView, id, 0, modifiers, x, y, 1, false, MouseEvent.BUTTON1);
    }

    static int chunkWord(int i){
        // Chunk data are big-endian 16-bit words, so the word at byte i is made of bytes i and i +
        // 1.
        return (viewer.bChunks[i] & 255) * 256 + (viewer.bChunks[i + 1] & 255);
    }

    // Once a dialog holding a T shows, answers it on the event thread.
    static <T> void answer(Class<T> type, Consumer<T> action){
        // A Swing timer fires on the event thread, which keeps pumping events while a modal dialog
        // blocks the caller that opened it; the timer stops itself at the first match.
        Timer timer = new Timer(50, null);
        timer.addActionListener(e -> {
            for (Window window : Window.getWindows()){
                if (window instanceof JDialog && window.isShowing() && type.isInstance(((JDialog) window).getContentPane().getComponent(0))){
                    timer.stop();
                    action.accept(type.cast(((JDialog) window).getContentPane().getComponent(0)));
                    return;
                }
            }
        });
        timer.start();
    }

    // Shift+clicks at x, y and enters the value in the dialog, or cancels it when value is null.
    static void shiftClick(int x, int y, String value){
        answer(JOptionPane.class, pane -> {
            pane.setInputValue(value);
            // Setting the value closes the option pane's dialog, either with the entered text or
            // as a cancel.
            pane.setValue(value == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
        });
        viewer.levelView.getMouseListeners()[0].mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, x, y, InputEvent.SHIFT_MASK | InputEvent.BUTTON1_MASK));
    }

    static void export(int row, File file){
        answer(JFileChooser.class, chooser -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        // The buttons sit in rows of the content pane's first panel: row 1 exports the chunk sheet
        // and row 2 the collision table.
        Container panel = (Container) viewer.getContentPane().getComponent(0);
        ((JButton) ((Container) panel.getComponent(row)).getComponent(0)).doClick();
    }

    @Test
    public void loadsAndDrawsTheSampleLevel(){
        // The layout is 6 by 4 chunks of 128 px, which matches the 768 by 512 image drawn below.
        assertEquals(6, viewer.levelWidth);
        assertEquals(3, viewer.levelSubWidth);
        assertEquals(4, viewer.levelHeight);
        assertEquals(2, viewer.levelSubHeight);
        assertEquals(0x1400, viewer.bTiles.length);
        assertEquals(9 * 8, viewer.bBlocks.length);
        // 254 chunks of 128 bytes each, the same stride chunkWord relies on.
        assertEquals(254 * 128, viewer.bChunks.length);
        assertEquals(3 * 6, viewer.bObjects.length);
        assertEquals(0x26, viewer.bObjects[10]);
        // Byte 16 of the second collision table equals byte 0x600 + 16 of the first.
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
        // Q steps drawCollision through 0, 1 and 2 and wraps, so three presses return it to the
        // start.
        assertEquals((mode + 1) % 3, viewer.levelView.drawCollision);
        press(KeyEvent.VK_Q);
        press(KeyEvent.VK_Q);
        assertEquals(mode, viewer.levelView.drawCollision);
    }

    @Test
    public void clickSelectsABlock(){
        viewer.levelView.getMouseListeners()[0].mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 40, 70, MouseEvent.BUTTON1_MASK));
        // Clicks map to 16 px blocks: 40 / 16 = 2 and 70 / 16 = 4.
        assertEquals(2, viewer.levelView.colX);
        assertEquals(4, viewer.levelView.colY);
        assertTrue(viewer.levelView.ScolX != -1);
    }

    @Test
    public void keysFlipTheHoveredBlock(){
        // Block 2 of row 5 in the layout's column 1, row 3: chunk 1, word 128 + 2 * 2 + 5 * 16.
        viewer.levelView.getMouseMotionListeners()[0].mouseMoved(mouse(MouseEvent.MOUSE_MOVED, 128 + 2 * 16 + 5, 384 + 5 * 16 + 5, 0));
        // 128 bytes for chunk 1, 2 bytes per block across and 16 per block row: 128 + 4 + 80.
        int i = 128 + 4 + 80;
        int word = chunkWord(i);
        assertEquals(0xF001, word);
        press(KeyEvent.VK_S);
        // S toggles 0x0800 and A toggles 0x0400, so after both the word differs by 0x0C00 and a
        // second round restores it.
        assertEquals(word ^ 0x0800, chunkWord(i));
        press(KeyEvent.VK_A);
        assertEquals(word ^ 0x0C00, chunkWord(i));
        press(KeyEvent.VK_S);
        press(KeyEvent.VK_A);
        assertEquals(word, chunkWord(i));
    }

    @Test
    public void shiftClickSetsANewHeightIndex(){
        // Chunk 6 at the layout's column 3, row 2 holds block 4 (layer A index 5) with solidity 2, 2.
        int x = 3 * 128 + 5;
        int y = 2 * 128 + 5;
        int i = 6 * 128;
        assertEquals(0xA004, chunkWord(i));
        viewer.levelView.getMouseMotionListeners()[0].mouseMoved(mouse(MouseEvent.MOUSE_MOVED, x, y, 0));
        viewer.levelView.drawCollision = 1;
        shiftClick(x, y, "4");
        // Block 3 is the first whose layer A index is 4; layer A becomes solid.
        assertEquals(0xE003, chunkWord(i));
        shiftClick(x, y, null);
        // Cancelling the dialog leaves the word as it was.
        assertEquals(0xE003, chunkWord(i));
        // Outside the collision views the layer B table is searched: block 1 is the first whose
        // index is 1, and layer B becomes solid.
        viewer.levelView.drawCollision = 0;
        shiftClick(x, y, "1");
        // The block number becomes 1 and the word gains 0x1000, going from E003 to F001.
        assertEquals(0xF001, chunkWord(i));
    }

    @Test
    public void layerBViewTakesItsColoursFromLayerB(){
        // Chunk 3 at the layout's column 0, row 2: block column 2 is block 5, solid in layer B
        // (solidity 2, height 8) and not in layer A. Its odd columns are drawn darker.
        viewer.levelView.drawCollision = 2;
        viewer.levelView.colX = 0;
        viewer.levelView.colY = 0;
        BufferedImage image = new BufferedImage(768, 512, BufferedImage.TYPE_INT_ARGB);
        viewer.levelView.paintComponent(image.getGraphics());
        // The mode is reset before the assert, so a failure does not leave the shared viewer in
        // the layer B view.
        viewer.levelView.drawCollision = 0;
        // x 32 starts block column 2 and x 33 is its next, odd column; y is 15 px into chunk row
        // 2.
        assertNotEquals(image.getRGB(32, 256 + 15), image.getRGB(33, 256 + 15));
    }

    @Test
    public void exportChunksSavesTheSheetAsPng() throws Exception {
        File sheet = new File(Files.createTempDirectory("export").toFile(), "sheet");
        export(1, sheet);
        // The export appends .png to the chosen name.
        BufferedImage png = ImageIO.read(new File(sheet + ".png"));
        // 2048 px holds 16 by 16 chunks of 128 px, room for all 254.
        assertEquals(2048, png.getWidth());
        assertEquals(2048, png.getHeight());
        // Chunk 4 is block 7 throughout: tiles of palette line 2 whose first pixel has value 12.
        assertEquals(0xFF0000C0, png.getRGB(4 * 128, 0));
        // The file matches the sheet the view keeps in chunks2.
        assertEquals(viewer.levelView.chunks2.getRGB(4 * 128, 0), png.getRGB(4 * 128, 0));
    }

    @Test
    public void exportCollisionsWritesEachCellWithItsIndexEntries() throws Exception {
        File file = new File(Files.createTempDirectory("export").toFile(), "collisions.bin");
        export(2, file);
        byte[] out = Files.readAllBytes(file.toPath());
        // 64 cells per chunk and 3 bytes per cell.
        assertEquals(254 * 64 * 3, out.length);
        // Chunk 6, cell x 3, y 0: word A404 (block 4, flipped in x), layer A index 5, layer B index 1.
        int at = (6 * 64 + 3 * 8 + 0) * 3;
        // Cells are numbered x times 8 plus y, so x 3, y 0 is cell 24; its first byte is the
        // word's high byte A4.
        assertArrayEquals(new byte[]{(byte) 0xA4, 5, 1}, Arrays.copyOfRange(out, at, at + 3));

        // With fewer than 254 chunks the export stops, and says why.
        byte[] chunks = viewer.bChunks;
        PrintStream stderr = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Keeps only 7 chunks, so reading any chunk beyond them fails.
        viewer.bChunks = Arrays.copyOf(chunks, 7 * 128);
        System.setErr(new PrintStream(printed));
        try {
            export(2, file);
        } finally {
            System.setErr(stderr);
            viewer.bChunks = chunks;
        }
        // The failure shows up on standard error instead of being thrown to the test.
        assertTrue(printed.toString().contains("ArrayIndexOutOfBoundsException"));
    }

}
