/*
 * Holds static values shared across classes: the log tag, two file names and one float.
 */
package com.mimelor.cubiccastles;

class IDS
{
	public static String LOG = "MIMELOR";
	public static String ASSETS_FILENAME = "assets_116.mp3";
	public static String DYNA_FILENAME = "dyna_116.mp3";
	public static float	SMALL_DEVICE_SIZE = 7.9f;
}
