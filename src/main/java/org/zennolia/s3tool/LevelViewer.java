/*
 * Loads one level's graphics, collision and layout data from files named in an INI file, then
 * shows it in a scrollable window with two export buttons. The constructor parses the INI into the
 * key/value lists, and get reads them to find each data file under the root folder. The bytes are
 * stored in public arrays, and the constructor then passes itself to LevelView, so every array
 * must be loaded before that view is built. drawTile renders one 8x8 tile from bTiles, swapping in
 * animated tile data for the "HCZ" and "ICZ" cases.
 */
package org.zennolia.s3tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class LevelViewer extends JFrame {

    /**
     * Parallel lists: entry i of key is the section name joined directly to the key name, and
     * entry i of value is its text. get relies on both lists staying the same length and in the
     * same order.
     */
    ArrayList<String> key = new ArrayList<String>();
    ArrayList<String> value = new ArrayList<String>();
    /**
     * Holds the section read most recently while parsing. It stays "" for lines that come before
     * the first header, so get("", name) finds those top-level keys.
     */
    String currentSection = "";

    LevelView levelView;
    JScrollPane scrollPane;

    /**
     * Raw file contents filled in by the constructor, many of them built by joining several files.
     * Until the constructor runs they are null, so drawTile must not be called before then.
     */
    public byte[] bCollision;
    public byte[] bCollision2;
    public byte[] bCollisionRot;
    public byte[] bAngle;
    public byte[] bTiles;
    public byte[] bBlocks;
    public byte[] bChunks;
    public byte[] bLevelLayout;
    public byte[] bCollisionIndex;
    public byte[] bPalette;
    public byte[] bPalette2;
    public byte[] bObjects;

    /**
     * Animated tile sets that drawTile indexes by frame, 32 bytes per tile. Which ones get loaded
     * depends on lvl and on whether level contains "Act 1".
     */
    public byte[] bAnimatedTiles1;
    public byte[] bAnimatedTiles2;
    public byte[] bAnimatedTiles3;
    public byte[] bAnimatedTiles4;
    public byte[] bAnimatedTiles5;
    public byte[] bAnimatedTiles6;
    public byte[] bAnimatedTiles7;
    public byte[] bAnimatedTiles8;
    /**
     * Read from the first eight bytes of bLevelLayout. The width and height are multiplied by 128
     * to get the view size in pixels.
     */
    public int levelWidth = 0;
    public int levelHeight = 0;
    public int levelSubWidth = 0;
    public int levelSubHeight = 0;
    /**
     * level is the section name used for per-level keys, and its "Act 1" substring picks the act
     * branch. lvl only has special handling for "HCZ" and "ICZ".
     */
    public String level = "Sonic 3\\\\Angel Island Zone Act 1";
    public String lvl = "AIZ";

    /**
     * Does a linear search on the joined name and returns the first match, or "" if none. Callers
     * that then call substring(3) on the result expect the key to exist.
     */
    public String get(String section, String key){
        String value = "";
        for (int i = 0; i < this.key.size(); i++){
            if (this.key.get(i).equals(section + key)){
                value = this.value.get(i);
                break;
            }
        }
        return value;
    }

    public byte[] readBytes(String file){
        try{
            InputStream is = new FileInputStream(file);
            // available() is taken as the file length. An empty array is returned when opening or
            // reading fails.
            int count = is.available();
            DataInputStream dis = new DataInputStream(is);
            byte[] buffer = new byte[count];
            dis.read(buffer);
            dis.close();
            return buffer;
        } catch (IOException e){
            e.printStackTrace();
        }
        return new byte[0];
    }

    /**
     * Convenience overload that draws animation frame 0 with o set to false.
     */
    public int[] drawTile(Graphics gg, int xx, int yy, int i, boolean flipx, boolean flipy, int pal){
        return drawTile(gg, xx, yy, i, flipx, flipy, pal, 0);
    }

    public int[] drawTile(Graphics gg, int xx, int yy, int i, boolean flipx, boolean flipy, int pal, int frame){
        return drawTile(gg, xx, yy, i, flipx, flipy, pal, frame, false);
    }

    /**
     * Draws tile i with its top-left corner at (xx, yy), one fillRect per pixel, and returns {add,
     * overrider}. add is 0 unless an animated range matched. overrider is 1 only for HCZ non-Act-1
     * tiles in ranges after the first. The o flag splits drawing into two passes: with o false,
     * overrider tiles come out fully transparent, and with o true, all other tiles do.
     */
    public int[] drawTile(Graphics gg, int xx, int yy, int i, boolean flipx, boolean flipy, int pal, int frame, boolean o){
        if (gg == null){
            return new int[]{0, 0};
        }
        int add = 0;
        int overrider = 0;
        int pxl = 0;
        int y = -1;
        // A tile is 32 bytes, and each byte holds two 4-bit pixels, high nibble first. That gives
        // 4 bytes per 8-pixel row.
        for (int j = 0; j < 32; j++){
            // Bytes past the end of bTiles are skipped, so a tile index beyond the data draws
            // nothing for those pixels.
            if (i * 32 + j <= bTiles.length - 1){
                int pxlz = bTiles[i * 32 + j] & 255;
                if (lvl.equals("HCZ")){
                    if (!level.contains("Act 1")){
                        // Tiles 277 to 282 are replaced by six tiles from bAnimatedTiles1, offset
                        // by 6 per frame. For example, frame 2 and tile 279 read animated tile 2 +
                        // 12 = 14.
                        if (i >= 277 && i <= 282){
                            int len = 6 * frame;
                            pxlz = bAnimatedTiles1[(i - 277 + len) * 32 + j] & 255;
                            add = 9;
                        }
                        // Each range h reads from bAnimatedTiles2 starting at tile off, which is
                        // the sum of the earlier ranges' sizes times their lena. For example, off
                        // is 0 for h=0, (627-606)*4 = 84 for h=1, and 84 + 4*8 = 116 for h=2.
                        int[] start = new int[]{606, 722, 726, 734, 750};
                        int[] end = new int[]{626, 725, 733, 749, 797};
                        int[] lena = new int[]{4, 8, 8, 8, 8};
                        for (int h = 0; h < start.length; h++){
                            int off = 0;
                            for (int hh = 0; hh < h; hh++){
                                off += ((end[hh] + 1) - start[hh]) * lena[hh];
                            }
                            if (i >= start[h] && i <= end[h]){
                                // With L tiles in the range, past works out to (frame/8)*-6 for
                                // non-negative frames, and len is L*frame. The mod below wraps the
                                // result into L*8 tiles. Example for h=0 (L=21) at frame 2 and
                                // i=610: past=0, len=42, and mod(4+42, 168) = 46, so the tile read
                                // is 46 + off = 46.
                                int past = ((((end[h] + 1) - start[h]) * frame) / (((end[h] + 1) - start[h]) * 8)) * -6;
                                int len = ((end[h] + 1) - start[h]) * frame;
                                pxlz = bAnimatedTiles2[((mod((i - start[h] + len + past), (((end[h] + 1) - start[h]) * 8))) + off) * 32 + j] & 255;
                                if (h > 0){
                                    overrider = 1;
                                }
                                add = lena[h];
                                break;
                            }
                        }
                    } else {
                        if (i >= 277 && i <= 282){
                            int len = 6 * frame;
                            pxlz = bAnimatedTiles1[(i - 277 + len) * 32 + j] & 255;
                            add = 9;
                        }
                        if (i >= 780 && i <= 815){
                            int len = 36 * frame;
                            pxlz = bAnimatedTiles2[(i - 780 + len) * 32 + j] & 255;
                            add = 3;
                        }
                        if (i >= 732 && i <= 755){
                            int len = 24 * frame;
                            pxlz = bAnimatedTiles3[(i - 732 + len) * 32 + j] & 255;
                        }
                        if (i >= 756 && i <= 779){
                            int len = 24 * frame;
                            pxlz = bAnimatedTiles4[(i - 756 + len) * 32 + j] & 255;
                        }
                    }
                }
                if (lvl.equals("ICZ")){
                    if (level.contains("Act 1")){
                        // Pairs of first/last tile index for each animated tile range
                        int[] bounds = new int[]{286, 289, 270, 285, 290, 304};
                        // For a matched pair, g skips len tiles per frame. add is set to the
                        // number of whole frames in the chosen set, which is the set's tile count
                        // divided by len. For example, a 512-byte set with len 4 gives 16 tiles
                        // and 4 frames.
                        for (int n = 0; n < bounds.length; n += 2){
                            if (i >= bounds[n] && i <= bounds[n + 1]){
                                int len = (bounds[n + 1] + 1) - bounds[n];
                                int g = ((i - bounds[n] + (len * frame)) * 32) + j;
                                byte[] animatedTiles = null;
                                if ((n / 2) == 0){
                                    animatedTiles = bAnimatedTiles1;
                                    add = animatedTiles.length / 32 / len;
                                    System.out.println("len: " + len + " bAnimatedTiles1.length: " + (animatedTiles.length / 32) + " frames: " + (animatedTiles.length / 32 / len));
                                } else if ((n / 2) == 1){
                                    animatedTiles = bAnimatedTiles2;
                                    add = animatedTiles.length / 32 / len;
                                    System.out.println("len: " + len + " bAnimatedTiles2.length: " + (animatedTiles.length / 32) + " frames: " + (animatedTiles.length / 32 / len));
                                } else if ((n / 2) == 2){
                                    animatedTiles = bAnimatedTiles3;
                                    add = animatedTiles.length / 32 / len;
                                    System.out.println("len: " + len + " bAnimatedTiles3.length: " + (animatedTiles.length / 32) + " frames: " + (animatedTiles.length / 32 / len));
                                }
                                pxlz = animatedTiles[g] & 255;
                                break;
                            }
                        }
                    }
                }
                // Pixel value 0 is drawn as fully transparent further down, so zeroing the byte
                // here hides both pixels.
                if (!o && overrider == 1){
                    pxlz = 0;
                }
                if (o && overrider != 1){
                    pxlz = 0;
                }
                // pxl counts the pixels drawn so far (0 to 63). y advances once every 8 pixels, so
                // it starts at -1 and becomes 0 on the first pixel.
                int pxl0 = pxlz >> 4;
                int pxl1 = pxlz & 0xf;
                if (pxl % 8 == 0){
                    y++;	
                }
                int pixelX = pxl % 8;
                // Flipping mirrors the pixel inside the 8x8 cell only, so the tile stays at (xx,
                // yy).
                if (flipx) pixelX = 7 - pixelX;
                int pixelY = y;
                if (flipy) pixelY = 7 - pixelY;
                // The colour comes from pal and the pixel value alone. Palettes 0, 1 and 2 put
                // value*16 into red, green or blue. Palette 3 is black with alpha value*16+15.
                // Because value*2 is below 32, color%32 is 0 only when the value is 0, and that
                // makes the pixel's alpha 0.
                int color = pal * 32 + pxl0 * 2;
                gg.setColor(new Color(pal == 0 ? pxl0 * 16 : 0, pal == 1 ? pxl0 * 16 : 0, pal == 2 ? pxl0 * 16 : 0, (pal == 3 ? pxl0 * 16 + 15 : 255) * ((color % 32 == 0) ? 0 : 1)));
                gg.fillRect(pixelX + xx, pixelY + yy, 1, 1);
                pxl++;
                pixelX = pxl % 8;
                if (flipx) pixelX = 7 - pixelX;
                color = pal * 32 + pxl1 * 2;
                gg.setColor(new Color(pal == 0 ? pxl1 * 16 : 0, pal == 1 ? pxl1 * 16 : 0, pal == 2 ? pxl1 * 16 : 0, (pal == 3 ? pxl1 * 16 + 15 : 255) * ((color % 32 == 0) ? 0 : 1)));
                gg.fillRect(pixelX + xx, pixelY + yy, 1, 1);
                pxl++;
            }
        }
        // The caller gets add and overrider from whichever range matched the last byte read.
        return new int[]{add, overrider};
    }

    /**
     * Returns a new array holding a followed by b. Neither input is changed, and either may be
     * empty.
     */
    public byte[] concat(byte[] a, byte[] b){
        int aLen = a.length;
        int bLen = b.length;
        byte[] c= new byte[aLen+bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    /**
     * Wraps a into [0, n) when a is at least -n. For example, mod(-3, 8) = 5 and mod(10, 8) = 2.
     */
    public int mod(int a, int n){
        return (a + n) % n;
    }

    public LevelViewer(DataImporter parent){

        // The root folder can be overridden with the s3tool.root system property. Every path read
        // from the INI is resolved against it after its first three characters are dropped.
        String root = System.getProperty("s3tool.root", "C:/Users/alex/Downloads/skdisasm-master/");
        String iniFile = root + "SonLVL INI Files/SonLVL.ini";

        try (Scanner in = new Scanner(new File(iniFile))){
            while (in.hasNextLine()){
                String line = in.nextLine();
                // A header line keeps the text between its first and last characters as the
                // section name.
                if (line.startsWith("[")){
                    currentSection = line.substring(1, line.length() - 1);
                } else if (line.contains("=")){
                    // Lines without "=", such as blank lines, are skipped. An empty value is kept
                    // as "".
                    String[] data = line.split("=", -1);
                    // Only the text between the first and second "=" is kept as the value, so
                    // "a=b=c" stores "b".
                    key.add(currentSection + data[0]);
                    value.add(data[1]);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        bCollision = readBytes(root + get("", "colarr1").substring(3));
        // bCollision2 is the second 0x600-byte half of bCollision. The collision file must
        // therefore be at least 0xC00 bytes long, or arraycopy throws and the constructor fails.
        bCollision2 = new byte[0x600];
        System.arraycopy(bCollision, 0x600, bCollision2, 0x0000, 0x600);
        bCollisionRot = readBytes(root + get("", "colarr2").substring(3));
        bAngle = readBytes(root + get("", "angles").substring(3));

        bTiles = new byte[0];
        // The tiles key can list several files separated by "|", and they are joined in order.
        String[] file = get(level, "tiles").split("\\|");
        for (String f : file){
            String fileName = root + f.substring(3);
            // A file ending in "unbin" is read as is. Otherwise an "unbin" copy is preferred if
            // one exists, and if not, the file is passed to parent.decodeKosinskiM. replace
            // changes every "bin" in the whole path, not just the extension.
            if (fileName.endsWith("unbin")){
                bTiles = concat(bTiles, readBytes(fileName));
            } else {
                if (new File(fileName.replace("bin", "unbin")).exists()){
                    bTiles = concat(bTiles, readBytes(fileName.replace("bin", "unbin")));
                } else {
                    bTiles = concat(bTiles, parent.decodeKosinskiM(readBytes(fileName)));
                }
            }
        }

        bBlocks = new byte[0];
        file = get(level, "blocks").split("\\|");
        for (String f : file){
            System.out.println(f);
            // Each block file, and each chunk file below, is passed to parent.decodeKosinski and
            // appended in the order listed.
            bBlocks = concat(bBlocks, parent.decodeKosinski(readBytes(root + f.substring(3))));
            System.out.println(bBlocks.length);
        }

        bChunks = new byte[0];
        file = get(level, "chunks").split("\\|");
        for (String f : file){
            bChunks = concat(bChunks, parent.decodeKosinski(readBytes(root + f.substring(3))));
            System.out.println(bChunks.length);
        }

        // Prints the low 10 bits of the first 128 chunk words, which is the first two 128-byte
        // chunks. bChunks must be at least 256 bytes long.
        for (int i = 0; i < 256; i+=2){
            int blockIndex = (bChunks[i] & 255) * 256 + (bChunks[i + 1] & 255);
            blockIndex &= 0x3ff;
            System.out.println(Integer.toHexString(blockIndex).toUpperCase());
        }

        bObjects = readBytes(root + get(level, "objects").substring(3));

        if (lvl.equals("HCZ")){
            bAnimatedTiles1 = readBytes(root + "Levels/HCZ/Animated Tiles/0.bin");
            if (level.contains("Act 1")){
                bAnimatedTiles2 = readBytes(root + "Levels/HCZ/Animated Tiles/Act1 0.bin");
                bAnimatedTiles3 = readBytes(root + "Levels/HCZ/Animated Tiles/Act1 Upper BG 1.bin");
                bAnimatedTiles3 = concat(bAnimatedTiles3, readBytes(root + "Levels/HCZ/Animated Tiles/Act1 Upper BG 2.bin"));
                bAnimatedTiles4 = readBytes(root + "Levels/HCZ/Animated Tiles/Act1 Lower BG 1.bin");
                bAnimatedTiles4 = concat(bAnimatedTiles4, readBytes(root + "Levels/HCZ/Animated Tiles/Act1 Lower BG 2.bin"));
            } else {
                bAnimatedTiles2 = readBytes(root + "Levels/HCZ/Animated Tiles/Act2 0.bin");
                bAnimatedTiles2 = concat(bAnimatedTiles2, readBytes(root + "Levels/HCZ/Animated Tiles/Act2 1.bin"));
                bAnimatedTiles2 = concat(bAnimatedTiles2, readBytes(root + "Levels/HCZ/Animated Tiles/Act2 2.bin"));
                bAnimatedTiles2 = concat(bAnimatedTiles2, readBytes(root + "Levels/HCZ/Animated Tiles/Act2 3.bin"));
                bAnimatedTiles2 = concat(bAnimatedTiles2, readBytes(root + "Levels/HCZ/Animated Tiles/Act2 4.bin"));
            }
        } else if (lvl.equals("ICZ")){
            // ICZ sets 0 to 5 fill bAnimatedTiles1 to bAnimatedTiles6, but drawTile only indexes
            // the first three.
            bAnimatedTiles1 = readBytes(root + "Levels/" + lvl + "/Animated Tiles/0.bin");
            bAnimatedTiles2 = readBytes(root + "Levels/" + lvl + "/Animated Tiles/1.bin");
            bAnimatedTiles3 = readBytes(root + "Levels/" + lvl + "/Animated Tiles/2.bin");
            bAnimatedTiles4 = readBytes(root + "Levels/" + lvl + "/Animated Tiles/3.bin");
            bAnimatedTiles5 = readBytes(root + "Levels/" + lvl + "/Animated Tiles/4.bin");
            bAnimatedTiles6 = readBytes(root + "Levels/" + lvl + "/Animated Tiles/5.bin");
        }

        bPalette = new byte[0];
        file = get(level, "palette").split("\\|");
        for (String f : file){
            // Each palette entry carries a ":" suffix that is cut off before the path is read.
            bPalette = concat(bPalette, readBytes(root + f.substring(3, f.indexOf(":"))));
            // After an entry containing "SonicAndTails", the palette built so far is cut to its
            // first 32 bytes. The bytes read up to that point must total at least 32.
            if (f.contains("SonicAndTails")){
                byte[] buffer = new byte[32];
                System.arraycopy(bPalette, 0, buffer, 0, 32);
                bPalette = buffer;
            }
        }

        bPalette2 = new byte[0];
        if (!get(level, "palette2").equals("")){
            file = get(level, "palette2").split("\\|");
            for (String f : file){
                // Entries equal to "Water" have no file and are skipped.
                if (!f.equals("Water")){
                    bPalette2 = concat(bPalette2, readBytes(root + f.substring(3, f.indexOf(":"))));
                }
            }
        }

        bLevelLayout = readBytes(root + get(level, "layout").substring(3));
        bCollisionIndex = readBytes(root + get(level, "colind").substring(3));

        // The layout header holds four big-endian 16-bit values in order: width, sub-width, height
        // and sub-height.
        levelWidth = (bLevelLayout[0] & 255) * 256 + (bLevelLayout[1] & 255);
        levelSubWidth = (bLevelLayout[2] & 255) * 256 + (bLevelLayout[3] & 255);
        levelHeight = (bLevelLayout[4] & 255) * 256 + (bLevelLayout[5] & 255);
        levelSubHeight = (bLevelLayout[6] & 255) * 256 + (bLevelLayout[7] & 255);
        System.out.println(levelHeight);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // The two rulers and the level view all take their size from the same levelWidth*128 by
        // levelHeight*128 pixel extent, so the scroll headers line up with the view.
        Rule columnView = new Rule(0, true);
        Rule rowView = new Rule(1, true);
        columnView.setPreferredWidth(levelWidth * 128);
        rowView.setPreferredHeight(levelHeight * 128);

        // The view receives this frame and is built only after all the arrays above are loaded.
        levelView = new LevelView(this);
        levelView.setPreferredSize(new Dimension(levelWidth * 128, levelHeight * 128));

        scrollPane = new JScrollPane(levelView);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.setColumnHeaderView(columnView);
        scrollPane.setRowHeaderView(rowView);


        JButton exportChunks = new JButton("Export Chunks...");
        JButton exportLevelCollision = new JButton("Export Collisions...");
        
        JPanel row1 = new JPanel();
        row1.setLayout(new BoxLayout(row1, BoxLayout.X_AXIS));
        JPanel row2 = new JPanel();
        row2.setLayout(new BoxLayout(row2, BoxLayout.X_AXIS));
        JPanel row3 = new JPanel();
        row3.setLayout(new BoxLayout(row3, BoxLayout.X_AXIS));
        row1.add(exportChunks);
        row2.add(exportLevelCollision);
        panel.add(scrollPane);
        panel.add(row1);
        panel.add(row2);
        panel.add(row3);

        add(panel);

        setSize(800, 480);
        setLocationRelativeTo(null);

        // Writes the image held in levelView.chunks2 as a PNG. A failed write is printed and
        // otherwise ignored.
        exportChunks.addActionListener(e -> {
            try {
                exportChunks.setFocusPainted(false);
                JFileChooser fileChooser = new JFileChooser("C:/Users/alex/Documents/Sonic 3/Files/");
                fileChooser.setDialogTitle("Save Data");
                fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("PNG", "png"));
                fileChooser.setFileFilter(new FileNameExtensionFilter("PNG", "png"));
                if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION){
                    String filename = fileChooser.getSelectedFile().getPath();
                    // Appends ".png" when the chosen name lacks it, so "chunks" is saved as
                    // "chunks.png".
                    if (!filename.endsWith(".png")) filename = filename + ".png";
                    ImageIO.write(levelView.chunks2, "png", new File(filename));
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        });

        exportLevelCollision.addActionListener(e -> {
            // For each 8x8 cell of each chunk, writes the high byte of the block word
            // followed by its two collision index entries
            try{
                JFileChooser fileChooser = new JFileChooser("C:/Users/alex/dropbox/sonictresremaster/source/res");
                fileChooser.setDialogTitle("Save Data");
                FileFilter filter = new FileNameExtensionFilter("Collisions", "bin");
                fileChooser.setFileFilter(filter);
                if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION){
                    // The path is built from the chooser's current folder and the selected file's
                    // name.
                    String fileData = fileChooser.getCurrentDirectory().toString() + "/" + fileChooser.getSelectedFile().getName();
                    try (DataOutputStream os = new DataOutputStream(new FileOutputStream(fileData))){
                        // Each chunk is 128 bytes: 8 rows of 8 big-endian words, 16 bytes per row.
                        // The outer loop runs over columns, so cells are written column by column.
                        // 254 chunks x 64 cells x 3 bytes gives 48768 bytes, and bChunks must hold
                        // at least 254*128 bytes.
                        for (int i = 0; i < 254; i++){ // Amount of chunks
                            for (int x = 0; x < 8; x++){
                                for (int y = 0; y < 8; y++){
                                    int word = (bChunks[i * 128 + x * 2 + y * 16] & 255) * 256 + (bChunks[i * 128 + x * 2 + y * 16 + 1] & 255);
                                    String bitmask = Integer.toBinaryString(word);
                                    bitmask = ("0000000000000000" + bitmask).substring(bitmask.length());
                                    // Padding to 16 binary digits and dropping the first 6 leaves
                                    // the low 10 bits of the word. For example, 0x1A05 gives
                                    // "1000000101", which is 0x205 = 517.
                                    int til = Integer.parseInt(bitmask.substring(6), 2);
                                    // The entry at offset 0x600 is written before the base entry.
                                    // For til 517 both reads use index 517*2+1 = 1035 within their
                                    // half.
                                    int heightInd = bCollisionIndex[til * 2 + 1 + 0x600] & 255;
                                    os.writeByte(bChunks[i * 128 + x * 2 + y * 16] & 255);
                                    os.writeByte(heightInd);
                                    heightInd = bCollisionIndex[til * 2 + 1] & 255;
                                    os.writeByte(heightInd);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ee){
                ee.printStackTrace();
            }
        });

    }

}
