/*
 * Exercises the Computer interpreter by building Routine lists from Instruction objects with ins,
 * routine and program. The tests then run whole programs, single instructions or single lookups,
 * and check registers, the RAM map and printed output. capture swaps System.out for a buffer
 * before each test and release restores it after, so printed results can be searched as text.
 * JUnit builds a new instance for every test, so each test starts with a fresh Computer.
 */
package org.zennolia.s3tool.ASM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ComputerTest {

    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    Computer computer = new Computer();

    @Before
    public void capture(){
        System.setOut(new PrintStream(printed));
    }

    @After
    public void release(){
        System.setOut(stdout);
    }

    /**
     * Operands keep the order given; in the tests below the source comes before the destination.
     */
    static Instruction ins(String type, String subtype, String... arguments){
        Instruction ins = new Instruction();
        ins.type = type;
        ins.subtype = subtype;
        ins.arguments.addAll(Arrays.asList(arguments));
        return ins;
    }

    static Routine routine(String label, Instruction... instructions){
        Routine routine = new Routine();
        routine.label = label;
        routine.instructions.addAll(Arrays.asList(instructions));
        return routine;
    }

    static ArrayList<Routine> program(Routine... routines){
        return new ArrayList<Routine>(Arrays.asList(routines));
    }

    @Test
    public void executesAMainRoutineWithALoop(){
        // Labels in context stand for operands, so the move to counter later writes RAM at
        // 0xFF0000.
        computer.context.put("counter", "($00FF0000).w");
        computer.execute(program(
                routine("main",
                        ins("moveq", "long", "#5", "d0"),
                        ins("add", "long", "#3", "d0"),
                        ins("sub", "long", "#1", "d0"),
                        ins("lsl", "long", "#2", "d0"),
                        ins("move", "word", "d0", "counter"),
                        ins("dbf", "", "#3", "loop"),
                        ins("rts", "")),
                routine("loop",
                        ins("addi", "long", "#2", "d1"),
                        ins("rts", ""))));

        // 5 + 3 - 1 = 7, shifted left by 2, gives 28 = 0x1C; loop adds 2 to d1 three times for dbf
        // #3, giving 6.
        assertEquals(0x1C, computer.register_d[0]);
        assertEquals(6, computer.register_d[1]);
        assertEquals(Integer.valueOf(0x1C), computer.RAM.get(0xFF0000));
        String out = printed.toString();
        // Registers print in hex and RAM values in decimal: 0x1C and 28 are the same number.
        assertTrue(out.contains("d0 = 0x1C\n"));
        assertTrue(out.contains("d1 = 0x6\n"));
        assertTrue(out.contains("0xFF0000 = 28\n"));
    }

    @Test
    public void emptyListHasNoMainRoutine(){
        computer.execute(new ArrayList<Routine>());
        assertTrue(printed.toString().contains("No main routine found."));
        // Without a main routine nothing runs, so no results section is printed.
        assertFalse(printed.toString().contains("Results"));
    }

    @Test
    public void pointerFormsStepByTheirSize(){
        computer.register_a[1] = 0x100;
        // (a1)+ returns the address first and then steps a1 by the size: 4 for long, and 1 for a
        // size name it does not know.
        assertEquals(0x100, computer.isPointer("(a1)+", "long"));
        assertEquals(0x104, computer.register_a[1]);
        assertEquals(0x104, computer.isPointer("(a1)+", "other"));
        assertEquals(0x105, computer.register_a[1]);
        computer.register_a[2] = 0x200;
        // -(a2) steps first, 0x200 - 2 for a word, and returns that new address.
        assertEquals(0x1FE, computer.isPointer("-(a2)", "word"));
        assertEquals(0x1FE, computer.register_a[2]);
        assertEquals(0x1FE, computer.isPointer("(a2)", "byte"));
        // A displacement is added without moving a2: 0x1FE + 0x10 = 0x20E.
        assertEquals(0x20E, computer.isPointer("$10(a2)", "byte"));
        // Misplaced signs and plain registers are not pointers: they return -1 and leave a1 at
        // 0x105.
        assertEquals(-1, computer.isPointer("(a1)-", "byte"));
        assertEquals(-1, computer.isPointer("+(a1)", "byte"));
        assertEquals(-1, computer.isPointer("d1", "byte"));
        assertEquals(0x105, computer.register_a[1]);
    }

    @Test
    public void valueForms(){
        computer.register_d[3] = 42;
        assertEquals(42, computer.getValue("d3"));
        assertEquals(16, computer.getValue("#$10"));
        // Immediate digits are read as hex with or without $, so #10 is 16 as well.
        assertEquals(16, computer.getValue("#10"));
        computer.RAM.put(0xFF0010, 7);
        assertEquals(7, computer.getValue("($00FF0010).w"));
        // An address never written reads as 0.
        assertEquals(0, computer.getValue("($00FF0012).w"));
        // isVar gives the address itself as a 32-bit int, here equal to the literal 0xFFFF8000.
        assertEquals(0xFFFF8000, computer.isVar("($FFFF8000).w"));
        assertEquals(-16, computer.getValue("#-$10"));
        computer.register_a[0] = 0x100;
        computer.RAM.put(0x100, 9);
        // With no size given, (a0)+ reads RAM at 0x100 and then steps a0 by 1.
        assertEquals(9, computer.getValue("(a0)+"));
        assertEquals(0x101, computer.register_a[0]);
    }

    @Test
    public void contextReplacesWholeLabelsOnly(){
        computer.context.put("count", "#1");
        computer.context.put("counter", "($00FF0000).w");
        computer.register_d[0] = 5;
        Instruction move = ins("move", "long", "d0", "counter");
        // count is a prefix of counter; the argument must match counter whole rather than turn
        // into #1 followed by er.
        computer.doInstruction(program(), move, 0);
        // The replacement is written back into the instruction's own argument list.
        assertEquals("($00FF0000).w", move.arguments.get(1));
        assertEquals(Integer.valueOf(5), computer.RAM.get(0xFF0000));
    }

    @Test
    public void valueAndSimplePointerTests(){
        assertTrue(computer.IsValue("12"));
        // Upper-case A0 reads as a hex number, while lower-case a0 is refused.
        assertTrue(computer.IsValue("A0"));
        assertFalse(computer.IsValue("a0"));
        assertTrue(computer.IsValue("$ff"));
        assertTrue(computer.IsValue("#$10"));
        assertTrue(computer.IsValue("-5"));
        assertTrue(computer.IsValue("-$5"));
        assertTrue(computer.IsValue("-#5"));
        // A # must be followed by a number; displaced pointers, empty text and null are not values
        // either.
        assertFalse(computer.IsValue("#d0"));
        assertFalse(computer.IsValue("$10(a0)"));
        assertFalse(computer.IsValue(""));
        assertFalse(computer.IsValue(null));
        assertTrue(computer.IsSimplePointer("(a0)"));
        assertTrue(computer.IsSimplePointer("$10(a0)"));
        // Only a number may stand before the parentheses; a register displacement is refused.
        assertFalse(computer.IsSimplePointer("d1(a0)"));
        assertFalse(computer.IsSimplePointer("d0"));
    }

    @Test
    public void routinesByLabel(){
        ArrayList<Routine> routines = program(
                routine("main", ins("rts", "")),
                routine("Loop", ins("addi", "long", "#1", "d1"), ins("rts", "")),
                routine("loop", ins("addi", "long", "#10", "d1"), ins("rts", "")));
        // Labels match whatever their case; of Loop and loop only the later one runs, since d1
        // ends at 0x10 (#10 read as hex) and not 0x11.
        computer.doRoutine(routines, "LOOP", 0);
        assertEquals(0x10, computer.register_d[1]);
        computer.doRoutine(routines, "missing", 0);
        // A missing label prints a message instead of failing.
        assertTrue(printed.toString().contains("Routine `missing` could not be found."));
    }

    @Test
    public void controlFlowAndShifts(){
        computer.execute(program(
                routine("main",
                        ins("moveq", "long", "#2", "d0"),
                        ins("moveq", "long", "#$80", "d2"),
                        // 0x21 is 33: only its low five bits count, so this shifts by 1.
                        ins("lsr", "long", "#21", "d2"),
                        ins("dbf", "", "#2", "body")),
                routine("next", ins("addi", "long", "#3", "d0"), ins("rts", "")),
                // A dbf inside a loop body ends the body, so the add after it never runs.
                routine("body", ins("addi", "long", "#1", "d1"), ins("dbf", "", "#5", "body"), ins("addi", "long", "#$100", "d1"))));

        // main has no rts, so it falls through to next.
        assertEquals(5, computer.register_d[0]);
        assertEquals(0x40, computer.register_d[2]);
        // body runs twice for dbf #2, adding 1 each time.
        assertEquals(2, computer.register_d[1]);
    }

    @Test
    public void lsrFillsWithZerosAndAsrKeepsTheSign(){
        // 0xFFFFFFFE is -2 as an int.
        computer.register_d[0] = 0xFFFFFFFE;
        computer.register_d[1] = 0xFFFFFFFE;
        computer.doInstruction(program(), ins("lsr", "long", "#1", "d0"), 0);
        computer.doInstruction(program(), ins("asr", "long", "#1", "d1"), 0);
        // lsr shifts a 0 into the top bit, while asr copies the sign bit and turns -2 into -1.
        assertEquals(0x7FFFFFFF, computer.register_d[0]);
        assertEquals(0xFFFFFFFF, computer.register_d[1]);
    }

}
