/*
 * Stand-in for the Cocos2d-x engine's JavaScript bridge, which can't be had here: it runs no
 * script, it prints it and keeps the last one for a test to read.
 */
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {
	public static volatile String lastScript;

	public static int evalString(String script) {
		System.out.println("evalString: " + script);
		lastScript = script;
		return 1;
	}
}
