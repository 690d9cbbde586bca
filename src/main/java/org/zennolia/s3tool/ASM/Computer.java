package org.zennolia.s3tool.ASM;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs parsed routines on eight data registers, eight address registers and a sparse RAM map, in
 * which unwritten addresses read as 0.
 */
public class Computer {

    /**
     * Each key is a label, val is what the label points to
     */
    public LinkedHashMap<String,String> context = new LinkedHashMap<String,String>();

    /**
     * The RAM in the computer; key is RAM address, value is val
     */
    public LinkedHashMap<Integer,Integer> RAM = new LinkedHashMap<Integer,Integer>();

    /**
     * Data registers
     */
    public int register_d[] = new int[8];

    /**
     * Address registers
     */
    public int register_a[] = new int[8];

    /**
     * Memory result from cmps/cmpi
     */
    public int compareStore = 0;

    /**
     * Only the registers are cleared here. RAM and context carry over from any earlier run.
     */
    public void execute(ArrayList<Routine> routines){
        for(int i=0;i<8;i++){
            register_d[i] = 0;
            register_a[i] = 0;
        }
        System.out.println("");
	System.out.println("");
	System.out.println("");
        System.out.println("Beginning execution...");

        // Returning here keeps doRoutine from calling get(0) on an empty list.
        if(routines.size()==0){
            System.out.println("No main routine found.");
            return;
        }

        doRoutine(routines, 0, 0);

        System.out.println("Finished execution.");
        System.out.println("");
        System.out.println("Results: ");
        for(int i=0;i<8;i++){
            System.out.println("d"+i+" = 0x"+Integer.toHexString(this.register_d[i]).toUpperCase());
        }
        System.out.println("");
        for(int i=0;i<8;i++){
            System.out.println("a"+i+" = 0x"+Integer.toHexString(this.register_a[i]).toUpperCase());
        }
        System.out.println("");
        ArrayList<Integer> RAMlistKeys = new ArrayList<Integer>(RAM.keySet());
        ArrayList<Integer> RAMlistVals = new ArrayList<Integer>(RAM.values());
        for(int i=0;i<RAMlistKeys.size();i++){
            System.out.println("0x"+Integer.toHexString(RAMlistKeys.get(i)).toUpperCase()+" = "+Integer.toString(RAMlistVals.get(i)).toUpperCase());
        }
    }

    /**
     * Execute the routine at the given index, then fall through to the following ones
     */

    public void doRoutine(ArrayList<Routine> routines, int r, int data) {
        Routine routine = routines.get(r);
        for(int i=0;i<routine.instructions.size();i++){
            // A true result from rts, or from a dbf inside a loop body, ends this routine and also
            // skips the fall-through below.
            if(doInstruction(routines, routine.instructions.get(i), data)==true){
                return;
            }
        }
        // With no rts, execution continues into the next routine in list order, one more stack
        // frame each time.
        r++;
        if(r<routines.size())
            doRoutine(routines, r, data);
    }



    /**
     * Process an instruction
     * @param ins
     */
    public boolean doInstruction(ArrayList<Routine> routines, Instruction ins, int data){

        // Labels are replaced where they stand as whole names, not inside longer ones, in context
        // insertion order. The arguments list is changed in place, so the substituted text stays
        // for later runs of this instruction.
        for(int n=0;n<ins.arguments.size();n++){
            ArrayList<String> labels = new ArrayList<String>(context.keySet());
            ArrayList<String> labelValues = new ArrayList<String>(context.values());
            for(int i=0;i<labels.size();i++){
                ins.arguments.set(n,ins.arguments.get(n).replaceAll("(?<!\\w)"+Pattern.quote(labels.get(i))+"(?!\\w)", Matcher.quoteReplacement(labelValues.get(i))));
            }
        }

        // The String switch is case-sensitive. lea and any unmatched type do nothing and return
        // false.
        switch (ins.type) {
            case "lea" :
            break;
            case "move" :
            case "moveq" :
                // evaluated once, since isPointer may adjust an address register
                int pointer = isPointer(ins.arguments.get(1), ins.subtype);
                // The destination is tried as a pointer, then a data register, then an absolute
                // variable. Anything else, such as aN, leaves all state unchanged.
                if(pointer!=-1) {
                    RAM.put(pointer, getValue(ins.arguments.get(0)));
                } else if(isData(ins.arguments.get(1))!=-1){
                    register_d[isData(ins.arguments.get(1))] = getValue(ins.arguments.get(0));
                } else if(isVar(ins.arguments.get(1))!=-1) {
                    RAM.put(isVar(ins.arguments.get(1)), getValue(ins.arguments.get(0)));
                }
            break;
            // lsr fills with zeros (>>>) and asr keeps the sign (>>). Only the low five bits of the
            // count apply, so a count of 33 shifts by 1.
            case "lsr" :
                if(isData(ins.arguments.get(1))!=-1){
                    register_d[isData(ins.arguments.get(1))] = register_d[isData(ins.arguments.get(1))] >>> getValue(ins.arguments.get(0));
                }
            break;
            case "asr" :
                if(isData(ins.arguments.get(1))!=-1){
                    register_d[isData(ins.arguments.get(1))] = register_d[isData(ins.arguments.get(1))] >> getValue(ins.arguments.get(0));
                }
            break;
            case "lsl" :
            case "asl" :
                if(isData(ins.arguments.get(1))!=-1){
                    register_d[isData(ins.arguments.get(1))] = register_d[isData(ins.arguments.get(1))] << getValue(ins.arguments.get(0));
                }
            break;
            case "sub" :
            case "subi" :
                if(isData(ins.arguments.get(1))!=-1){
                    register_d[isData(ins.arguments.get(1))] = register_d[isData(ins.arguments.get(1))] - getValue(ins.arguments.get(0));
                }
            break;
            case "add" :
            case "addi" :
                if(isData(ins.arguments.get(1))!=-1){
                    register_d[isData(ins.arguments.get(1))] = register_d[isData(ins.arguments.get(1))] + getValue(ins.arguments.get(0));
                }
            break;
            case "dbf" :
                // data is nonzero only inside a dbf loop body, because dbf passes 10. A dbf met
                // there ends the body instead of nesting.
                if(data>0){
                    //break out of the loop; return for safety
                    return true;
                }
                // The body runs n times, so a zero or negative count skips it. The called routine
                // also falls through to the routines after it.
                int n = getValue(ins.arguments.get(0));
                for(int in=0;in<n;in++){
                    doRoutine(routines, ins.arguments.get(1), 10);
                }
            break;
            case "rts" :
                return true;
        }
        return false;

    }

    /**
     * Execute the routine with the matching label
     * @param routine
     */
    public void doRoutine(ArrayList<Routine> routines, String routine, int data){
        int found = -1;
        // There is no break, so the last label match wins. Matching ignores case.
        for(int i=0;i<routines.size();i++){
            if(routines.get(i).label.equalsIgnoreCase(routine)){
                found = i;
            }
        }
        if(found == -1){
            System.out.println("Routine `"+routine+"` could not be found.");
            return;
        }
        doRoutine(routines,found,data);
    }

    /**
     * Lookup order is data register, pointer, variable, then hex literal. A pointer gives the RAM
     * contents at its address, and an unwritten address reads as 0.
     */
    public int getValue(String str){
        if(isData(str)!=-1){
            return register_d[isData(str)];
        }
        // evaluated once, since isPointer may adjust an address register
        int pointer = isPointer(str,"byte");
        if(pointer!=-1){
            return RAM.getOrDefault(pointer, 0);
        }
        if(isVar(str)!=-1){
            if(RAM.get(isVar(str))!=null) {
                return RAM.get(isVar(str));
            }else{
                return 0;
            }

        }
        // Literals are always hexadecimal, so "#10" and "#$10" both give 16. Text that is not hex
        // throws NumberFormatException.
        return Integer.parseInt(GetNum(str),16);
    }

    /**
     * Is the string of the format `d<x>`, where x is 0-7
     * @param str
     * @return -1 for false; int for true
     */
    public int isData(String str){
        if(str.length()==2&&str.charAt(0)=='d'&&str.charAt(1)>='0'&&str.charAt(1)<='7'){
            // The character code minus 48 gives the digit, for example '3' gives 3.
            return str.charAt(1)-48;
        }
        return -1;
    }

    /**
     * Is the string of the format `a<x>`, where x is 0-7
     * @param str
     * @return -1 for false; int for true
     */
    public int isAddr(String str){
        if(str.length()==2&&str.charAt(0)=='a'&&str.charAt(1)>='0'&&str.charAt(1)<='7'){
            return str.charAt(1)-48;
        }
        return -1;
    }

    /**
     * Is a variable (of the form `($XXXXXXXX).w`)
     * @param str
     * @return -1 for false; address for true
     */
    public int isVar(String str){
        // The form needs ')' and '.' before one size letter. The hex digits between "($" and ')'
        // form the address, and values above 7FFFFFFF wrap to negative ints.
        if(str.startsWith("("))
        if(str.charAt(str.length()-3)==')'&&str.charAt(str.length()-2)=='.'){
	    return (int)Long.parseLong(str.substring(2, str.length()-3),16);
        }
        return -1;
    }

    /**
     * Is a pointer (of the form `(a1)(d1)-a1+(a1)-(a2)-(a3)(d3)`)
     * @param str
     * @return -1 for false; int for true
     */
    public int isPointer(String str, String size){
	// byte gives 1, word 2 and long 4. Any other string steps by 1.
	int sizeR = 1;
	if(size.equals("word")) {
		sizeR = 2;
	}
	if(size.equals("long")) {
		sizeR = 4;
	}
        // The register digit is third from the end. Returns the address before the step, so
        // a1=0x100 with long sets a1 to 0x104 and returns 0x100.
        if(str.startsWith("(") && str.charAt(str.length()-2)==')'&&str.charAt(str.length()-1)=='+'){
            //(a#)+
            register_a[str.charAt(str.length()-3)-48]+=sizeR;
            return (register_a[str.charAt(str.length()-3)-48]-sizeR);
        }else{
            // These forms are recognised only so that they return -1.
            if((str.startsWith("(") && str.charAt(str.length()-2)==')'&&str.charAt(str.length()-1)=='-')||(str.startsWith("+")&& str.charAt(1)=='(' && str.charAt(str.length()-1)==')')){
                //(a#)- or +(a#)
                return -1;
            }else {
                // Returns the value after the decrement, so a2=0x200 with word sets a2 to 0x1FE
                // and returns 0x1FE.
                if (str.startsWith("-") && str.charAt(1) == '(' && str.charAt(str.length() - 1) == ')') {
                    // -(a#)
                    register_a[str.charAt(str.length()-2)-48]-=sizeR;
                    return (register_a[str.charAt(str.length()-2)-48]);
                } else if (str.charAt(0)=='(' && str.charAt(str.length()-1)==')') {
                    //(a#)
                    return(register_a[str.charAt(2)-48]);
                }else if(IsSimplePointer(str)==true){
		    //Simple pointer! Make sure to add the long/word for the numerical part
                    String[] split = str.split("\\(");
                    // The text before "(" is a hex displacement, so "$10(a0)" with a0=0x100 gives
                    // 0x110.
                    return(register_a[str.charAt(str.length()-2)-48]+Integer.parseInt(GetNum(split[0]),16));
                }
            }
        }
        return -1;
    }

    public String GetNum(String str) {
        // "#$" is checked before "#" so both characters are removed. A leading "-" is kept for
        // parseInt, and a "$" after it is removed.
        if(str.startsWith("#$"))
        {
            str=str.substring(2);
        }else if(str.startsWith("#")) {
            str=str.substring(1);
        }else if(str.startsWith("$")) {
		str=str.substring(1);
        }
        if(str.startsWith("-$")) {
            str="-"+str.substring(2);
        }
        return str;
    }

    public boolean IsValue(String str)
    {
        if(str==null) {
            return false;
        }
        if(str.isEmpty()==true) {
            return false;
        }
        if(str.contains("(")==true) {
            return false;
        }
        // Only uppercase A-F counts as a hex first character. Anything containing "(" is never a
        // value.
        if((Character.isDigit(str.charAt(0))==true)||(str.charAt(0)>='A'&&str.charAt(0)<='F')) {
            return true;
        }
        if(str.startsWith("$")) {
            return true;
        }
        if(str.startsWith("#")) {
            return IsValue(str.substring(1));
        }
        if((str.startsWith("-")&&((Character.isDigit(str.charAt(1))==true)||(str.charAt(1)>='A'&&str.charAt(1)<='F')))) {
            return true;
        }
        if(str.startsWith("-$"))
        {
            return true;
        }
        if(str.startsWith("-#"))
        {
            return IsValue(str.substring(2));
        }
        return false;
    }


    public boolean IsSimplePointer(String str) {
        String[] split = str.split("\\(");
        if(str.startsWith("(")&&str.endsWith(")")) {
            return true;
        } else if (split.length <= 1) {
            return false;
        } else if (IsValue(split[0])==true&&IsValue(split[1])==false) {
            return true;
        }
        return false;
    }

}
