/*
 * Declares the class SelectActivity, with no fields or methods.
 */
package com.obtatra.spdkeyb;

public class SelectActivity {


}
