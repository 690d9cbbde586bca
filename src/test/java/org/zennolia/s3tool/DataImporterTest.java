/*
 * Checks the Kosinski decoder against streams assembled by hand, each byte commented with the bits
 * or values it stands for. bytes narrows int literals, so values above 0x7F can be written without
 * casts. The cases cover literals, both copy forms, extended counts, the count byte that copies
 * nothing, the moment the next description field is read, and the padding between modules.
 */
package org.zennolia.s3tool;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class DataImporterTest {

    static byte[] bytes(int... values){
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++){
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void decodesLiteralsInlineAndSeparateCopies(){
        byte[] stream = bytes(
                0x47, 0x05,       // field, from bit 0: 1 1 1 (literals), 0 0 0 1 (inline, count 3), 0 1 (separate), 0 1 (separate)
                'A', 'B', 'C',    // the three literals
                0xFD,             // inline copy from 3 back
                0xFA, 0xFA,       // separate copy: lo FA, hi FA: offset 0x1FFA - 0x2000 = -6, count 2 + 2
                0x00, 0xF0, 0x00  // separate copy with count byte 0: end of stream
        );
        // The inline copy from 3 back repeats ABC; then 4 bytes from 6 back give ABCA, ten bytes
        // in all.
        assertArrayEquals("ABCABCABCA".getBytes(), new DataImporter().decodeKosinski(stream));
    }

    @Test
    public void extendedCountOverlapsAndNoOpGoesOn(){
        byte[] stream = bytes(
                0xB5, 0x00,       // field, from bit 0: 1 (literal), 0 1, 0 1 (separate copies), 1 (literal), 0 1 (end)
                'X',              // literal
                0xFF, 0xF8, 0x04, // offset -1, count in the next byte: 4 + 1 = 5 bytes, each the one just written
                0xFF, 0xF8, 0x01, // count byte 1: copies nothing
                'Y',              // literal
                0x00, 0xF0, 0x00  // end of stream
        );
        // One literal X plus five copies of the byte just written make six X before the Y.
        assertArrayEquals("XXXXXXY".getBytes(), new DataImporter().decodeKosinski(stream));
    }

    @Test
    public void readsTheNextFieldBeforeTheDataOfItsLastBit(){
        byte[] stream = bytes(
                0xFF, 0xFF,       // field: sixteen literals
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, // the first fifteen
                0x02, 0x00,       // next field, read as the 16th bit is taken: 0 1 (end)
                16,               // the 16th literal
                0x00, 0xF0, 0x00  // end of stream
        );
        // Sixteen literals come out in order only if the second field is read before the 16th
        // literal's byte, which sits after it.
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16),
                new DataImporter().decodeKosinski(stream));
    }

    @Test
    public void decodesModulesAfterTheirPadding(){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.writeBytes(bytes(0x10, 0x01));     // total size 0x1001: a module of 0x1000, then one of 1
        // The 16th bit, 0, begins a copy whose second bit is bit 0 of the next field.
        stream.writeBytes(bytes(0x55, 0x55));     // field: 1 (literal), then 0 1 seven times, then 0
        stream.write('a');                        // literal
        for (int i = 0; i < 7; i++){
            stream.writeBytes(bytes(0xFF, 0xF8, 0xFF)); // offset -1, 255 + 1 = 256 bytes
        }
        stream.writeBytes(bytes(0x55, 0x55));     // field: 1 ending copy 7, then 0 1 seven times, then 0
        for (int i = 0; i < 8; i++){
            stream.writeBytes(bytes(0xFF, 0xF8, 0xFF)); // 256 bytes each
        }
        stream.writeBytes(bytes(0x05, 0x00));     // field: 1 ending copy 15, then 0 1 (end)
        // 1 + 15 × 256 + 255 = 0x1000 bytes, which fills the first module exactly.
        stream.writeBytes(bytes(0xFF, 0xF8, 0xFE)); // 255 bytes: 0x1000 in all
        stream.writeBytes(bytes(0x00, 0xF0, 0x00)); // end of the first module, 58 bytes after the size
        // The skip after the first module is (16 - 58 % 16) % 16 = 6 bytes, which lands on the
        // second module's field.
        stream.writeBytes(bytes(0xEE, 0xEE, 0xEE, 0xEE, 0xEE, 0xEE)); // padding up to 64
        stream.writeBytes(bytes(0x05, 0x00));     // field: 1 (literal), 0 1 (end)
        stream.write('b');                        // literal
        stream.writeBytes(bytes(0x00, 0xF0, 0x00)); // end of the second module

        byte[] expected = new byte[0x1001];
        java.util.Arrays.fill(expected, (byte) 'a');
        expected[0x1000] = 'b';
        assertArrayEquals(expected, new DataImporter().decodeKosinskiM(stream.toByteArray()));
    }

}
