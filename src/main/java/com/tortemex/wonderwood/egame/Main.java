/*
 * Concrete activity class that inherits all behavior from GameActivity unchanged.
 */
package com.tortemex.wonderwood.egame;

public class Main extends GameActivity {
}
