/*
 * Pairs a label with an instruction list; Computer runs routines in list order and finds one by
 * case-insensitive label match.
 */
package org.zennolia.s3tool.ASM;

import java.util.ArrayList;

public class Routine {

    public Routine() {

    }

    public Routine.Type type=Routine.Type.FUNCTION;

    public String label="";
    public ArrayList<Instruction> instructions = new ArrayList<Instruction>();

    public static enum Type {

        FUNCTION,
        ARRAY,
        AniPLC

    }

}
