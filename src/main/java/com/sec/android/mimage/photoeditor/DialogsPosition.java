/*
 * Holds fixed screen coordinates for each popup panel in two sets, landscape and portrait, and
 * returns the set chosen by a static orientation flag. setLandscape and setPortrait switch that
 * flag for every later getter call. Each getter returns the stored Point object itself, so a
 * caller that changes it changes the stored position too.
 */
package com.sec.android.mimage.photoeditor;

import android.graphics.Point;

public class DialogsPosition {
	/**
	 * Starts false, so portrait positions are returned until setLandscape is called.
	 */
	private static boolean mIsLandscape = false;

	/**
	 * Landscape positions. Effect motion and distort share (340, 279).
	 */
	private static Point mLColor = new Point(625, 64);
	private static Point mLEffect = new Point(625, 279);
	private static Point mLTools = new Point(625, 333);
	private static Point mLScale = new Point(653, 45);

	private static Point mLEffectBlur = new Point(340, 225);
	private static Point mLEffectMotion = new Point(340, 279);
	private static Point mLEffectFilter = new Point(121, 378);
	private static Point mLEffectFrames = new Point(225, 384);

	private static Point mLSelect = new Point(100, 55);
	private static Point mLSelectBrush = new Point(100, 340);
	private static Point mLProgress = new Point(242, 447);
	private static Point mLNotify = new Point(370, 200);
	
	private static Point mLDistort = new Point(340, 279);
	
	/**
	 * Portrait positions. Effect motion and distort share (10, 635).
	 */
	private static Point mPColor = new Point(180, 400);
	private static Point mPEffect = new Point(300, 560);
	private static Point mPTools = new Point(280, 660);
	private static Point mPScale = new Point(241, 45);

	private static Point mPEffectBlur = new Point(10, 569);
	private static Point mPEffectMotion = new Point(10, 635);
	private static Point mPEffectFilter = new Point(21, 692);
	private static Point mPEffectFrames = new Point(23, 686);

	private static Point mPSelect = new Point(0, 145);
	private static Point mPSelectBrush = new Point(225, 145);
	private static Point mPProgress = new Point(30, 759);
	private static Point mPNotify = new Point(90, 490);

	private static Point mPDistort = new Point(10, 635);
	public static void setLandscape() {
		mIsLandscape = true;
	}

	public static void setPortrait() {
		mIsLandscape = false;
	}

	/**
	 * For example, after setLandscape this returns (625, 64); after setPortrait it returns (180,
	 * 400).
	 */
	public static Point getColorPos() {
		return mIsLandscape ? mLColor : mPColor;
	}

	public static Point getEffectPos() {
		return mIsLandscape ? mLEffect : mPEffect;
	}

	public static Point getToolsPos() {
		return mIsLandscape ? mLTools : mPTools;
	}

	public static Point getScalePos() {
		return mIsLandscape ? mLScale : mPScale;
	}

	public static Point getEffectBlurPos() {
		return mIsLandscape ? mLEffectBlur : mPEffectBlur;
	}

	public static Point getEffectMotionPos() {
		return mIsLandscape ? mLEffectMotion : mPEffectMotion;
	}

	public static Point getEffectFilterPos() {
		return mIsLandscape ? mLEffectFilter : mPEffectFilter;
	}

	public static Point getEffectFramesPos() {
		return mIsLandscape ? mLEffectFrames : mPEffectFrames;
	}

	public static Point getSelectPos() {
		return mIsLandscape ? mLSelect : mPSelect;
	}

	public static Point getSelectBrushPos() {
		return mIsLandscape ? mLSelectBrush : mPSelectBrush;
	}

	public static Point getProgressPos() {
		return mIsLandscape ? mLProgress : mPProgress;
	}

	public static Point getNotifyPos() {
		return mIsLandscape ? mLNotify : mPNotify;
	}

	public static Point getEffectDistortPos() {
		return mIsLandscape ? mLDistort : mPDistort;
	}
}
