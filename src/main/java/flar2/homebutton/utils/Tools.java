/*
 * Loads the native buttonmapper library when the class initializes, and declares one native String
 * method from it.
 */
package flar2.homebutton.utils;

public final class Tools {

    static {
        System.loadLibrary("buttonmapper");
    }

    public final static Token token = new Token();
    public static final class Token {
    }
    public final native String getijuillxoo(String str);

}
