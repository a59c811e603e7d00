/*
 * Named environment constants, each added to the shared values list by its constructor; normalize
 * keeps DEMO and PROD and maps anything else, null included, to FREE.
 */
package com.connection.connect;

import java.util.ArrayList;
import java.util.List;

public class Environment2 {
    public final String name;
    
    /**
     * Must stay above the constants: static fields initialize in order, and each constructor adds
     * to this list.
     */
    public static final List values = new ArrayList();
    
    public static final Environment2 PROD = new Environment2("PROD");
    public static final Environment2 DEMO = new Environment2("DEMO");
    public static final Environment2 FREE = new Environment2("FREE");    
    public static final Environment2 PROB_LAB = new Environment2("PROB_LAB");
    
    public Environment2(String name){
        this.name = name;
        values.add(this);
    }
    
    // всё, кроме DEMO и PROD, сводится к FREE
    public static Environment2 normalize(Environment2 from){
        return from == DEMO || from == PROD ? from : FREE;
    }
    
    @Override
    public String toString(){
        return name;
    }
}
