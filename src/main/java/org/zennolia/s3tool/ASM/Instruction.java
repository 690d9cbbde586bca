/*
 * Holds one instruction: type picks Computer's operation, subtype the access size, and arguments
 * the operand strings.
 */
package org.zennolia.s3tool.ASM;

import java.util.ArrayList;

public class Instruction {

    public String type = "";
    public String subtype = "";
    public ArrayList<String> arguments = new ArrayList<String>();

    public static enum Type {

        FUNCTION,ARRAY

    }

}
