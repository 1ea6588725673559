package org.lantatro.opencv;

/**
 * Wrapper class for native OpenCV calls.
 * Contains a method to check whether an image contains circles
 */

public class OpenCV {
	public native boolean existCircles(int[] photo,int width,int height);

	static {
		// Runs once at class load; a missing library throws UnsatisfiedLinkError.
		System.loadLibrary("opencv");

	}
}
