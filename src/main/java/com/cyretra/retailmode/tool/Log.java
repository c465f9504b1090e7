package com.cyretra.retailmode.tool;

/**
 * Console output of the retail-mode tool.
 */
public class Log {

    public static void println() {
        System.out.println();
    }

    public static void println(String msg) {
        System.out.println(msg);
    }
}
