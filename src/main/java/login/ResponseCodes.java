/*
 * Holds boxed Integer constants whose names repeat their own values, running from 0 up to 177 with
 * some numbers skipped. The class is abstract and has only static members, so it cannot be
 * instantiated directly and is used only through its fields. Each field is a final reference to an
 * immutable Integer, so no code can change the values at run time.
 */
package login;

/**
    Integer constants used by the login module.
 */

public abstract class ResponseCodes {
    /**
     * Each constant is an Integer object, not an int. Reading it where an int is expected unboxes
     * it, while comparing two Integers with == compares references, not values.
     * responseCode5.equals(5) is true through autoboxing, and so is responseCode5.intValue() == 5.
     */
    public static final Integer responseCode0 = 0;
    public static final Integer responseCode1 = 1;
    /**
     * A static final field of type Integer is not a compile-time constant, so these fields cannot
     * serve as case labels in a switch. A switch over codes needs int literals in its cases,
     * applied to the unboxed value.
     */
    public static final Integer responseCode3 = 3;
    /**
     * The sequence has gaps: 2, 12, 13, 16 and others have no field. Code that walks a numeric
     * range cannot assume a named constant exists for each number in it.
     */
    public static final Integer responseCode4 = 4;
    public static final Integer responseCode5 = 5;
    public static final Integer responseCode6 = 6;
    public static final Integer responseCode7 = 7;
    public static final Integer responseCode8 = 8;
    public static final Integer responseCode9 = 9;
    public static final Integer responseCode10 = 10;
    public static final Integer responseCode11 = 11;
    public static final Integer responseCode14 = 14;
    public static final Integer responseCode15 = 15;
    public static final Integer responseCode17 = 17;
    public static final Integer responseCode18 = 18;
    public static final Integer responseCode19 = 19;
    public static final Integer responseCode20 = 20;
    public static final Integer responseCode21 = 21;
    public static final Integer responseCode23 = 23;
    public static final Integer responseCode24 = 24;
    public static final Integer responseCode28 = 28;
    public static final Integer responseCode29 = 29;
    public static final Integer responseCode31 = 31;
    public static final Integer responseCode32 = 32;
    public static final Integer responseCode33 = 33;
    public static final Integer responseCode34 = 34;
    public static final Integer responseCode35 = 35;
    public static final Integer responseCode36 = 36;
    public static final Integer responseCode37 = 37;
    public static final Integer responseCode38 = 38;
    public static final Integer responseCode39 = 39;
    public static final Integer responseCode41 = 41;
    public static final Integer responseCode42 = 42;
    public static final Integer responseCode43 = 43;
    public static final Integer responseCode45 = 45;
    public static final Integer responseCode46 = 46;
    public static final Integer responseCode47 = 47;
    public static final Integer responseCode48 = 48;
    public static final Integer responseCode49 = 49;
    public static final Integer responseCode50 = 50;
    public static final Integer responseCode51 = 51;
    public static final Integer responseCode52 = 52;
    public static final Integer responseCode53 = 53;
    public static final Integer responseCode54 = 54;
    public static final Integer responseCode57 = 57;
    public static final Integer responseCode58 = 58;
    public static final Integer responseCode60 = 60;
    public static final Integer responseCode61 = 61;
    public static final Integer responseCode62 = 62;
    public static final Integer responseCode63 = 63;
    public static final Integer responseCode66 = 66;
    public static final Integer responseCode68 = 68;
    public static final Integer responseCode70 = 70;
    public static final Integer responseCode71 = 71;
    public static final Integer responseCode72 = 72;
    public static final Integer responseCode73 = 73;
    public static final Integer responseCode74 = 74;
    public static final Integer responseCode75 = 75;
    public static final Integer responseCode76 = 76;
    public static final Integer responseCode78 = 78;
    public static final Integer responseCode79 = 79;
    public static final Integer responseCode81 = 81;
    /**
     * responseCode80 is declared after responseCode81. Each field is initialized on its own, so
     * the order of declaration does not change any value.
     */
    public static final Integer responseCode80 = 80;
    public static final Integer responseCode82 = 82;
    public static final Integer responseCode83 = 83;
    public static final Integer responseCode84 = 84;
    public static final Integer responseCode85 = 85;
    public static final Integer responseCode86 = 86;
    public static final Integer responseCode87 = 87;
    public static final Integer responseCode89 = 89;
    public static final Integer responseCode90 = 90;
    public static final Integer responseCode91 = 91;
    public static final Integer responseCode92 = 92;
    public static final Integer responseCode93 = 93;
    public static final Integer responseCode94 = 94;
    public static final Integer responseCode95 = 95;
    public static final Integer responseCode96 = 96;
    public static final Integer responseCode97 = 97;
    public static final Integer responseCode98 = 98;
    public static final Integer responseCode99 = 99;
    /**
     * Values from here up to 127 still lie inside the range that Integer.valueOf is required to
     * cache. A separately autoboxed 100 is therefore the same object as this field.
     */
    public static final Integer responseCode100 = 100;
    public static final Integer responseCode101 = 101;
    public static final Integer responseCode102 = 102;
    public static final Integer responseCode103 = 103;
    public static final Integer responseCode104 = 104;
    public static final Integer responseCode107 = 107;
    public static final Integer responseCode109 = 109;
    public static final Integer responseCode111 = 111;
    public static final Integer responseCode112 = 112;
    public static final Integer responseCode113 = 113;
    public static final Integer responseCode114 = 114;
    public static final Integer responseCode115 = 115;
    public static final Integer responseCode116 = 116;
    public static final Integer responseCode117 = 117;
    public static final Integer responseCode118 = 118;
    public static final Integer responseCode119 = 119;
    public static final Integer responseCode120 = 120;
    public static final Integer responseCode121 = 121;
    public static final Integer responseCode122 = 122;
    public static final Integer responseCode123 = 123;
    public static final Integer responseCode124 = 124;
    public static final Integer responseCode126 = 126;
    public static final Integer responseCode127 = 127;
    /**
     * From 128 upward the values lie outside the range -128 to 127 that Integer.valueOf is
     * required to cache. A separately boxed 128 is not guaranteed to be the same object as this
     * field, so equals or intValue is the way to compare it by value.
     */
    public static final Integer responseCode128 = 128;
    public static final Integer responseCode129 = 129;
    public static final Integer responseCode130 = 130;
    public static final Integer responseCode131 = 131;
    public static final Integer responseCode133 = 133;
    public static final Integer responseCode134 = 134;
    public static final Integer responseCode136 = 136;
    public static final Integer responseCode137 = 137;
    public static final Integer responseCode138 = 138;
    public static final Integer responseCode139 = 139;
    public static final Integer responseCode140 = 140;
    public static final Integer responseCode141 = 141;
    public static final Integer responseCode143 = 143;
    public static final Integer responseCode144 = 144;
    public static final Integer responseCode145 = 145;
    public static final Integer responseCode146 = 146;
    public static final Integer responseCode147 = 147;
    public static final Integer responseCode148 = 148;
    public static final Integer responseCode149 = 149;
    public static final Integer responseCode150 = 150;
    public static final Integer responseCode151 = 151;
    public static final Integer responseCode152 = 152;
    public static final Integer responseCode154 = 154;
    public static final Integer responseCode157 = 157;
    public static final Integer responseCode158 = 158;
    public static final Integer responseCode159 = 159;
    public static final Integer responseCode161 = 161;
    public static final Integer responseCode162 = 162;
    public static final Integer responseCode163 = 163;
    public static final Integer responseCode164 = 164;
    public static final Integer responseCode166 = 166;
    public static final Integer responseCode168 = 168;
    public static final Integer responseCode169 = 169;
    public static final Integer responseCode170 = 170;
    public static final Integer responseCode172 = 172;
    public static final Integer responseCode173 = 173;
    public static final Integer responseCode174 = 174;
    public static final Integer responseCode175 = 175;
    public static final Integer responseCode176 = 176;
    /**
     * 177 is the highest value declared; any code above it has no named constant here.
     */
    public static final Integer responseCode177 = 177;

}
