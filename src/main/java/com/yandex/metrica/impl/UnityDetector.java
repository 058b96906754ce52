/*
 * Checks once, at class load, whether the Unity player class is loadable; StartupData reports
 * "unity" or "native" from the result.
 */
package com.yandex.metrica.impl;

class UnityDetector {
	static final boolean unityAvailable;
	
	static {
		unityAvailable = detectUnity();
	}
	
	static boolean detectUnity() {
		boolean available;
		
		try {
			available = (Class.forName("com.unity3d.player.UnityPlayer") != null);
		} catch (ClassNotFoundException e) {
			available = false;
		}
		
		return available;
	}
}
