/*
 * Holds one shared static array of start arguments, which stays null until something assigns it.
 */
package com.talbeza.android.sh_jumpstore.game;

public class GameStarter {

    public static String[] startArgs;
}
