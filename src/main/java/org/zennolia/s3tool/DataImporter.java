/*
 * Decompresses Kosinski data, either a single stream or the moduled form with a size header, into
 * a trimmed byte array. Both public methods reset the shared cursor and output fields and then run
 * decode. decode draws control bits through bit, which refills the 16-bit description field
 * through readField, and appends every output byte through put. All state lives in fields, so an
 * instance handles one stream at a time and each public call starts over.
 */
package org.zennolia.s3tool;

import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class DataImporter {

    byte[] in;
    int pos;
    int field;
    int bitsLeft;
    byte[] out;
    int outLen;

    /**
     * Opens the level viewer on the Swing event thread with a fresh decoder; closing its window
     * ends the program.
     */
    public static void main(String[] args){
        SwingUtilities.invokeLater(() -> {
            LevelViewer levelViewer = new LevelViewer(new DataImporter());
            levelViewer.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            levelViewer.setVisible(true);
        });
    }

    public byte[] decodeKosinski(byte[] data){
        in = data;
        pos = 0;
        out = new byte[0x1000];
        outLen = 0;
        decode();
        return Arrays.copyOf(out, outLen);
    }

    /**
     * A 2-byte big-endian size (0xA000 stands for 0x8000), then Kosinski modules of 0x1000 bytes
     * each but the last, every module after the first starting at a multiple of 16 past the size.
     */
    public byte[] decodeKosinskiM(byte[] data){
        int size = (data[0] & 255) * 256 + (data[1] & 255);
        if (size == 0xA000){
            size = 0x8000;
        }
        in = data;
        pos = 2;
        out = new byte[size];
        outLen = 0;
        // One module per started 0x1000 bytes: a size of 0x1001 gives modules 0 and 1, and a size
        // of 0 decodes nothing.
        for (int module = 0; module * 0x1000 < size; module++){
            if (module > 0){
                // Rounds the distance past the size header up to a multiple of 16: 58 becomes 64,
                // while 64 stays, since the outer modulo turns 16 into 0.
                pos += (16 - (pos - 2) % 16) % 16;
            }
            decode();
        }
        return Arrays.copyOf(out, outLen);
    }

    void decode(){
        readField();
        while (true){
            // A set bit is a literal; a clear one starts a copy whose next bit picks the separate
            // form (1) or the inline form (0).
            if (bit() == 1){
                put(in[pos++]);
                continue;
            }
            int offset;
            int count;
            if (bit() == 1){
                int lo = in[pos++] & 255;
                int hi = in[pos++] & 255;
                // The top five bits of hi sit above lo as a 13-bit value, so offsets run from
                // -0x2000 to -1; lo FA, hi FA gives 0x1FFA - 0x2000 = -6.
                offset = (((hi & 0xF8) << 5) | lo) - 0x2000;
                count = hi & 7;
                if (count != 0){
                    count += 2;
                } else {
                    // A zero count in hi defers to a count byte: 0 ends the stream, 1 copies
                    // nothing, and any n above 1 copies n + 1, so 3 to 256 bytes.
                    count = in[pos++] & 255;
                    if (count == 0){
                        return;
                    }
                    if (count == 1){
                        continue;
                    }
                    count++;
                }
            } else {
                // Java evaluates the left bit() first, so the first bit taken is the high one;
                // counts run from 2 to 5 and offsets from -256 to -1.
                count = bit() * 2 + bit() + 2;
                offset = (in[pos++] & 255) - 0x100;
            }
            // Byte by byte, so a copy may repeat what it has just written.
            for (int i = 0; i < count; i++){
                // The offset is negative and counted back from the current end, which moves
                // forward with every byte written.
                put(out[outLen + offset]);
            }
        }
    }

    // The description field is little-endian and its bits are taken from the lowest up.
    void readField(){
        field = (in[pos] & 255) | (in[pos + 1] & 255) << 8;
        pos += 2;
        bitsLeft = 16;
    }

    int bit(){
        int b = field & 1;
        field >>= 1;
        // The next field is read as soon as the 16th bit is taken, so its two bytes come before
        // any data byte that belongs to that bit.
        if (--bitsLeft == 0){
            readField();
        }
        return b;
    }

    void put(byte b){
        if (outLen == out.length){
            // Doubling plus one also grows a zero-length buffer.
            out = Arrays.copyOf(out, out.length * 2 + 1);
        }
        out[outLen++] = b;
    }

}
