/*
 * Turns a drag gesture into parameters for motion effects on a masked object: linear blur, radial
 * blur, ghost trails and speed lines. The effects themselves are rendered by native routines from
 * a JNI library. Each effect's init method records the object's boundary rectangle and its centre,
 * and setStartPoint fixes the drag origin. During the drag, each show method recomputes that
 * effect's parameters from the current point and calls the padded native preview only when they
 * differ from the last call. The apply methods reinitialise with the full-size boundary and run
 * the unpadded native routine with the stored parameters; clear resets the state.
 */
package com.sec.android.mimage.photoeditor.jni;

import android.graphics.Rect;

import java.util.Random;

public class Motion 
{
	/**
	 * The native library must be loaded before any native method below is called; this block does
	 * it when the class initialises.
	 */
	static 
	{
		System.loadLibrary("MI_Motion_JNI");
	}
	
	/**
	 * The pre_ fields hold the parameters last rendered and start at -1, a value the linear step
	 * count and ghost count never reach, so the first show call of those effects after an init
	 * renders.
	 */
	private float pre_lp_trans_x;
	private float pre_lp_trans_y;
	private int pre_rp_radial_num;
	
	private float lp_trans_x;
	private float lp_trans_y;
	private int lp_step_num;
	private int pre_lp_step_num;
	
	private int rp_radial_num;
	/**
	 * Fixed-point reciprocal, scaled by 2^20, of one fifth of the image's shorter side; SetParamRP
	 * multiplies by it and shifts right 20 to divide without floats.
	 */
	private int rp_interval;
	
	private float gh_trans_x;
	private float gh_trans_y;
	private int gh_ghost_num;
	private int pre_gh_ghost_num;
	
	private float sl_trans_x;
	private float sl_trans_y;
	private float sl_mdegree;
		
	private int center_x;
	private int center_y;
	
	private float start_x;
	private float start_y;	

	/**
	 * Becomes true once SetParamSLine has run since clear; applyMotionSpeedLine uses it to choose
	 * where its offset comes from.
	 */
	private boolean flag_cal_sl;
	
	private Random mRandom;
	private Rect mBdry;
	/**
	 * Per-pixel edge strengths, width*height bytes, rebuilt by init_speedline and passed to the
	 * speed-line natives.
	 */
	private byte[] side_mask;
	
	public Motion()
	{
		clear();
	}	
	
	public void initLinearBlur(Rect bdry)
	{
		pre_lp_trans_x = -1.0f;
		pre_lp_trans_y = -1.0f;
		pre_lp_step_num = -1;	
		lp_step_num = 0;
		init(bdry);
	}
	
	public void initRadialBlur(int width, int height, Rect bdry)
	{
		pre_rp_radial_num = -1;
		rp_radial_num = -1;	
		rp_interval = 0;
		init_radialblur(width, height, bdry);
	}
	
	public void initMotionGhost(Rect bdry)
	{
		pre_gh_ghost_num = -1;
		gh_ghost_num = 0;
		init(bdry);
	}
	
	public void initMotionSpeedLine(byte[] mask, int width, int height, Rect bdry)
	{
		sl_mdegree = 0.0f;
		init_speedline(mask, width, height, bdry);
	}
	
	public void setStartPoint(float x, float y)
	{
		start_x = x;
		start_y = y;
	}
	
	public boolean showLinearBlur(float cur_x, float cur_y, int[] in, byte[] mask,
			int[] out, int width, int height, Rect padBdry)
	{
		// SetParamLP also stores the new values as the previous ones, so a repeated point returns
		// false and out is left untouched; the result tells the caller whether out was rewritten.
		boolean updated  = SetParamLP(cur_x, cur_y);
		if(updated)
			LinearPanningWithPad(in, mask, out, width, height, lp_trans_x, lp_trans_y, lp_step_num, padBdry);	
		return updated;
	}
	
	public boolean showRadialBlur(float cur_x, float cur_y, int[] in, byte[] mask,
			int[] out, int width, int height, Rect padBdry)
	{
		boolean updated  = SetParamRP(cur_x, cur_y);
		if(updated)
			pre_rp_radial_num = RadialPanningWithPad(in, mask, out, width, height, pre_rp_radial_num, rp_radial_num, center_x, center_y, padBdry);
		return updated;
	}
	
	public boolean showMotionGhost(float cur_x, float cur_y, int[] in, byte[] mask,
			int[] out, int width, int height, Rect curBdry)
	{
		// Offsets are recomputed on every call, but a redraw happens only when the ghost count
		// changes, so the rendered offsets are those from the point where the count last changed.
		boolean updated = SetParamGhost(cur_x, cur_y);
		if(updated)
			MakeGhostTransWithPad(in, mask, out, width, height, gh_ghost_num, (int)gh_trans_x, (int)gh_trans_y, mBdry, curBdry);	
		
		return updated;
	}	
	
	public boolean showMotionSpeedLine(float cur_x, float cur_y, int[] in, byte[] mask,
			int[] out, int width, int height, Rect curBdry)
	{
		boolean updated = SetParamSLine(cur_x, cur_y);
		if(updated)
			MakeSLineTransWithPad(in, mask, out, width, height, side_mask, (int)sl_trans_x, (int)sl_trans_y, mBdry, curBdry);
		return updated;
	}
	
	public void applyLinearBlur(int[] in, byte[] mask, int[] out, int width, int height, Rect org_bdry)
	{
		init(org_bdry);
		// Uses one step more than the preview's lp_step_num, with the direction left by the last
		// SetParamLP; after clear both are zero, which gives one step.
		LinearPanning(in, mask, out, width, height, lp_trans_x, lp_trans_y, lp_step_num + 1);
	}
	
	public void applyRadialBlur(int[] in, byte[] mask, int[] out, int width, int height, Rect org_bdry)
	{
		init_radialblur(width, height, org_bdry);
		// A negative count means SetParamRP has not run since clear or initRadialBlur, so a fixed
		// 10 is used for both counts, above the interactive cap of 8.
		if(rp_radial_num < 0)
		{
			rp_radial_num = 10;
			pre_rp_radial_num = 10;
		}
		RadialPanning(in, mask, out, width, height, pre_rp_radial_num, rp_radial_num, center_x, center_y);
	}
	
	public void applyMotionGhost(int[] in, byte[] mask, int[] out, int width, int height, float scale, Rect org_bdry, int left, int top)
	{
		init(org_bdry);
		// Scale converts preview-space offsets to the output image, and the int cast truncates
		// toward zero; for example 12.7 * 2 = 25.4 becomes 25.
		MakeGhostTrans(in, mask, out, width, height, gh_ghost_num, (int)(gh_trans_x * scale), (int)(gh_trans_y * scale), mBdry);
	}
		
	public void applyMotionSpeedLine(int[] in, byte[] mask, int[] out, int width, int height, float scale, Rect org_bdry, int left, int top)
	{
		init_speedline(mask, width, height, org_bdry);
		// With no speed-line drag since clear, the offset comes from the linear-blur direction
		// times -100 and is not multiplied by scale; for example lp_trans (0.5, -0.5) gives (-50,
		// 50).
		if(!flag_cal_sl)
		{
			sl_trans_x = lp_trans_x * -100;
			sl_trans_y = lp_trans_y * -100;
			MakeSLineTrans(in, mask, out, width, height, side_mask, (int)sl_trans_x, (int)sl_trans_y, mBdry, scale);
		}
		else
		{
			MakeSLineTrans(in, mask, out, width, height, side_mask, (int)(sl_trans_x * scale), (int)(sl_trans_y * scale), mBdry, scale);
		}
	}
	
	private void init(Rect bdry)
	{
    	mBdry = bdry;
    	// Midpoint by shift: left 10 and right 31 give 41 >> 1 = 20.
    	center_x = (mBdry.left + mBdry.right) >> 1;
    	center_y = (mBdry.top + mBdry.bottom) >> 1;
    }
      
    private void init_radialblur(int width, int height, Rect bdry)
    {
    	mBdry = bdry;
    	center_x = (mBdry.left + mBdry.right) >> 1;
    	center_y = (mBdry.top + mBdry.bottom) >> 1;
    	float interval = Math.min(width, height) / 5.0f;	
    	// Example: a 1000x500 image gives an interval of 100 and rp_interval 1048576 / 100 =
    	// 10485.
    	rp_interval = (int)(1048576.0f / interval);
    }
    
    private void init_speedline(byte[] mask, int width, int height, Rect bdry)
    {
    	// A fresh Random on each call makes the edge strengths differ from one call to the next.
    	mRandom = new Random();
    	mBdry = bdry;
    	
    	if(side_mask != null)
    		side_mask = null;
    	// Reallocated at width*height to match the given frame; border rows and columns are never
    	// visited, so they stay 0.
    	side_mask = new byte[width * height ];
    	
    	center_x = (mBdry.left + mBdry.right) >> 1;
    	center_y = (mBdry.top + mBdry.bottom) >> 1;
    	
    	// Object pixels touching the background get a random edge strength
    	for (int i = 1; i < height - 1; ++i)
    	{
    		for (int j = 1; j < width - 1; ++j)
    		{    		
    			if(mask[i * width + j] == ObjectSel.MI_OBJECT_MASK)
    			{
    				for(int k = -1; k <= 1; k++)
    				{
    	    			for(int l = -1; l <= 1; l++)
    	    			{
    	    				if(mask[(i + k) * width + (j + l)] == ObjectSel.MI_BACKGROUND_MASK)
    	    				{
    	    					int temp = mRandom.nextInt(150);
    	    					// nextInt(150) yields 0..149; draws of 0..100 are kept as the
    	    					// strength and the rest give 0.
    	    					if(temp <= 100)
    	    						side_mask[(i * width + j)] = (byte)temp;
    	    					else
    	    						side_mask[(i * width + j)] = 0;
    	    					// The break leaves only the l loop, so a pixel with background in
    	    					// several neighbour rows draws again for each such row and keeps
    	    					// the last draw.
    	    					break;
    						}
    	    			}
    				}
    			}
    		}
    	}
    }
    
	public boolean SetParamLP(float cur_x, float cur_y)
	{
		// Offset from the current point back to the start, truncated to whole pixels.
		int move_x = (int)(start_x - cur_x);
		int move_y = (int)(start_y - cur_y);

		if(move_x == 0)
		{
			lp_trans_x = 0;
			lp_trans_y = Math.signum(move_y);
			lp_step_num = (Math.abs(move_x) + Math.abs(move_y)) >> 8;
		}
		else
		{
			// The slope |dy|/|dx| picks one of five direction buckets; for example a move of (100,
			// 300) gives 3.0, hence x = ±0.34 and y = ±0.66, with (100+300) >> 8 = 1 step.
			float ratio = (float)Math.abs(move_y) / Math.abs(move_x);

			if(ratio > 5.68)
			{
				lp_trans_x = 0;
				lp_trans_y = Math.signum(move_y);	
				lp_step_num = (Math.abs(move_x) + Math.abs(move_y)) >> 8;
			}
			else if(ratio > 1.74)
			{
				lp_trans_x = Math.signum(move_x) * (float)0.34;
				lp_trans_y = Math.signum(move_y) * (float)0.66;
				lp_step_num = (Math.abs(move_x) + Math.abs(move_y)) >> 8;
			}
			else if(ratio > 0.578)
			{
				lp_trans_x = Math.signum(move_x) * (float)0.5;
				lp_trans_y = Math.signum(move_y) * (float)0.5;
				lp_step_num = (Math.abs(move_x) + Math.abs(move_y)) >> 8;
			}
			else if(ratio > 0.177)
			{
				lp_trans_x = Math.signum(move_x) * (float)0.66;
				lp_trans_y = Math.signum(move_y) * (float)0.34;
				lp_step_num = (Math.abs(move_x) + Math.abs(move_y)) >> 8;
			}
			else
			{
				lp_trans_x = Math.signum(move_x);
				lp_trans_y = 0;
				lp_step_num = (Math.abs(move_x) + Math.abs(move_y)) >> 8;
			}
		}	
		// Two base steps are added and the total is capped at 6, so the count runs from 2 to 6;
		// the example above ends with 3.
		lp_step_num += 2;
		
		if(lp_step_num > 6)
			lp_step_num = 6;
		
		if(pre_lp_trans_x == lp_trans_x && pre_lp_trans_y == lp_trans_y && pre_lp_step_num == lp_step_num)
			return false;
		else
		{
			pre_lp_trans_x = lp_trans_x;
			pre_lp_trans_y = lp_trans_y;
			pre_lp_step_num = lp_step_num;
			return true;
		}
	}

	public boolean SetParamRP(float cur_x, float cur_y)
	{
		int move_x = (int)(start_x - cur_x);
		int move_y = (int)(start_y - cur_y);
	
		// Larger axis distance, measured in units of one fifth of the shorter side through
		// rp_interval; with rp_interval 10485, a 250-pixel drag gives 2621250 >> 20 = 2, plus 3 =
		// 5, capped at 8.
		rp_radial_num = Math.max(Math.abs(move_x), Math.abs(move_y));
		rp_radial_num = rp_radial_num * rp_interval >> 20;
		rp_radial_num += 3;
		if(rp_radial_num > 8)
			rp_radial_num = 8;
		
		if(pre_rp_radial_num != rp_radial_num)
		{
			pre_rp_radial_num = rp_radial_num;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean SetParamGhost(float x, float y)
	{
		// Manhattan distance; the divisor drops from 30 to 28 to 25 as the distance grows, so 100
		// gives 3 ghosts and 300 gives 12.
		float dis = Math.abs(x - start_x) + Math.abs(y - start_y);
		if(dis < 90)
			gh_ghost_num = (int)dis / 30;
		else if(dis < 125)
			gh_ghost_num = (int)dis / 28;
		else 
			gh_ghost_num = (int)dis / 25;
		
		// Each ghost is offset by an equal share of the total drag; with no ghost yet, by none.
		gh_trans_x = gh_ghost_num == 0 ? 0 : (x - start_x) / gh_ghost_num;
		gh_trans_y = gh_ghost_num == 0 ? 0 : (y - start_y) / gh_ghost_num;
		if(pre_gh_ghost_num != gh_ghost_num)
		{
			pre_gh_ghost_num = gh_ghost_num;
			return true;
		}
		else
			return false;
	}
	
	public boolean SetParamSLine(float x, float y)
	{
		flag_cal_sl = true;
		// Signed drag from the start to the current point, opposite in sign to the linear-blur
		// offset; it returns false only when the point equals the start.
		sl_trans_x = x - start_x;
		sl_trans_y = y - start_y;
		if(sl_trans_x == 0 && sl_trans_y == 0)
			return false;
		else
			return true;
	}
	
	public void clear()
	{
		// Restores the state of a new instance and is called by the constructor; rp_interval, the
		// centre and the start point keep their values.
		pre_lp_trans_x = -1.0f;
		pre_lp_trans_y = -1.0f;
		pre_rp_radial_num = -1;
		pre_lp_step_num = -1;
		pre_gh_ghost_num = -1;
		
		lp_trans_x = 0.0f;
		lp_trans_y = 0.0f;
		lp_step_num = 0;
		
		rp_radial_num = -1;
		
		gh_trans_x = 0.0f;
		gh_trans_y = 0.0f;
		gh_ghost_num = 0;
		
		sl_trans_x = 0.0f;
		sl_trans_y = 0.0f;
		sl_mdegree = 0.0f;
		
		mRandom = null;
		side_mask = null;
		
		mBdry = null;
		
		flag_cal_sl = false;
	}
	
	public static native void LinearPanning(int[] in, byte[] mask, int[] out, int width, int height, float p_fTrans_x, float p_fTrans_y, int p_iStep_num);
	public static native int RadialPanning(int[] in, byte[] mask, int[] out, int width, int height, int pre_p_iRadial_num, int p_iRadial_num, int p_iCenter_x, int p_iCenter_y);
	public static native int MakeGhostTrans(int[] in, byte[] mask, int []out, int width, int height, int p_iSampling_num, int p_iFrom_move_x, int p_iFrom_move_y, Rect bdry);
	public static native int MakeGhostRot(int[] in, byte[] mask, int []out, int width, int height, int p_iSampling_num, int p_iCenter_x, int p_iCenter_y, Rect bdry);
	public static native void MakeSLineTrans(int[] in, byte[] mask, int []out, int width, int height, byte []p_bSide_mask, int p_iFrom_move_x, int p_iFrom_move_y, Rect bdry, float scale);
	public static native void MakeSLineRot(int[] in, byte[] mask, int []out, int width, int height, byte []p_bSide_mask, float p_cos_rot_deg, int p_iCenter_x, int p_iCenter_y, Rect bdry, float scale);
	
	public static native void LinearPanningWithPad(int[] in, byte[] mask, int[] out, int width, int height, float p_fTrans_x, float p_fTrans_y, int p_iStep_num, Rect padBdry);
	public static native int RadialPanningWithPad(int[] in, byte[] mask, int[] out, int width, int height, int pre_p_iRadial_num, int p_iRadial_num, int p_iCenter_x, int p_iCenter_y, Rect padBdry);
	public static native int MakeGhostTransWithPad(int[] in, byte[] mask, int []out, int width, int height, int p_iSampling_num, int p_iFrom_move_x, int p_iFrom_move_y, Rect bdry, Rect padBdry);
	public static native int MakeGhostRotWithPad(int[] in, byte[] mask, int []out, int width, int height, int p_iSampling_num, int p_iCenter_x, int p_iCenter_y, Rect bdry, Rect padBdry);
	public static native void MakeSLineTransWithPad(int[] in, byte[] mask, int []out, int width, int height, byte []p_bSide_mask, int p_iFrom_move_x, int p_iFrom_move_y, Rect bdry, Rect padBdry);
	public static native void MakeSLineRotWithPad(int[] in, byte[] mask, int []out, int width, int height, byte []p_bSide_mask, float p_cos_rot_deg, int p_iCenter_x, int p_iCenter_y, Rect bdry, Rect padBdry);
}
