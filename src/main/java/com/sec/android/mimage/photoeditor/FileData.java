/*
 * Keeps an on-disk undo/redo history of edit states as raw ARGB pixel files in a hidden
 * external-storage folder. Each state goes into one of twelve numbered slot files, with its size
 * kept in memory, and slot 0 plus a separate file hold the original image. Each push advances a
 * slot index that, once the history is full, cycles through slots 1 to 11, while counters bound
 * how far undo and redo may move. Undo and redo move the index and reread a slot; undo-all and
 * redo-all reread a state and push it as a new step. New-step pushes, undo and redo ask the
 * activity to refresh its options menu.
 */
package com.sec.android.mimage.photoeditor;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FileData {
	String TAG = "FileData";
	/**
	 * Slot file prefix; getSlotPath appends the slot number and .dat, so slot 3 is
	 * tempUnRedoInfo3.dat in the hidden folder.
	 */
	String mDefaultPath = Environment.getExternalStorageDirectory() + File.separator + ".photoeditor/tempUnRedoInfo";
	/**
	 * Second copy of the original, written alongside slot 0 and read only by UndoAllFromFile.
	 */
	String mDefaultOriginalPath = Environment.getExternalStorageDirectory() + File.separator + ".photoeditor/tempOriginalInfo.dat";
	String mSaveFileName = null;
	File mSaveFile;
	/**
	 * Slot count: slot 0 holds the original, and once the history fills, new states cycle through
	 * slots 1 to 11.
	 */
	static final int MAX_UNDO_NUM = 12;

	private ImageSize[] imageSize;
	private ImageSize originalImageSize;
	private PhotoEditorMainActivity mActivity;

	/**
	 * Slot of the state currently shown; pushes, undo and redo move it, and deleteFile decrements
	 * it as a side effect.
	 */
	private int mCurrentIndex = 0;
	/**
	 * Set to one past mUnRedoCount on each push until it reaches MAX_UNDO_NUM; it then stays
	 * there, and undo and redo switch to stepping around the ring.
	 */
	public int mFileNum = 0;
	/**
	 * Position in the history with the original counted as 1; pushes stop raising it at 11 and
	 * undo never takes it below 1.
	 */
	public int mUnRedoCount = 0; // give Undo and Redo numbers
	/**
	 * Any push and redo-all set it back to 0.
	 */
	public int mPossibleRedoCount = 0; // when Undo run, it calculates
	// mPossibleRedoCount++
	private int mCurrentUnRedoSize = 0; // when Undo and Redo are clicked, it
										// stores the value of
										// mCurrentUnRedoSize
	public int mMaxFileNum = 0; // max number of created saved_file

	/**
	 * Allocates a size record for every slot before pushOriginalBitmap fills slot 0, because every
	 * read sizes its bitmap from these records.
	 */
	public FileData(PhotoEditorMainActivity activity, int[] Original, int width, int height) {
		imageSize = new ImageSize[MAX_UNDO_NUM];
		mActivity = activity;
		for (int i = 0; i < MAX_UNDO_NUM; i++) {
			imageSize[i] = new ImageSize();
		}
		originalImageSize = new ImageSize();
		pushOriginalBitmap(Original, width, height);
	}

	/**
	 * Deletes slot files up to the highest count ever created, then zeroes the counters; the index
	 * is reset after the loop because each deleteFile call decrements it.
	 */
	public void resetHistory(int[] Original, int width, int height) {
		boolean ret = true;
		for (int i = 0; i < mMaxFileNum; i++) {
			if (ret) {
				ret = deleteFile(getSlotPath(i));
			} else {
				deleteFile(getSlotPath(i));
			}
		}
		mCurrentIndex = 0;
		mFileNum = 0;
		mUnRedoCount = 0;
		mPossibleRedoCount = 0;
		mCurrentUnRedoSize = 0;
		mMaxFileNum = 0;
		pushOriginalBitmap(Original, width, height);
	}

	/**
	 * Starts a history: the original goes to slot 0 and to the separate original file, and each
	 * counter rises by one. If either file cannot be opened, no pixel data is written and the
	 * counters stay unchanged; the return is always slot 0.
	 */
	public int pushOriginalBitmap(int intArray[], int width, int height) {
		// Each ARGB int is stored as four bytes in the bitmap's own pixel order, the layout the
		// readers pass to copyPixelsFromBuffer.
		byte[] data = new byte[width * height * 4];
		Bitmap.createBitmap(intArray, width, height, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.wrap(data));
		mCurrentIndex = 0;
		imageSize[mCurrentIndex].width = width;
		imageSize[mCurrentIndex].height = height;
		originalImageSize.width = width;
		originalImageSize.height = height;
		File path = new File(Environment.getExternalStorageDirectory() + File.separator + ".photoeditor/");
		if (!path.isDirectory()) {
			path.mkdirs();
		}

		try {
			FileOutputStream fos = new FileOutputStream(getSlotPath(mCurrentIndex));
			FileOutputStream fosForOrg = new FileOutputStream(mDefaultOriginalPath);
			mFileNum += 1;
			// mMaxFileNum only grows, so later cleanup reaches every slot file created.
			mMaxFileNum = mFileNum >= mMaxFileNum ? mFileNum : mMaxFileNum;
			mUnRedoCount += 1;
			try {
				fos.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fosForOrg.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}

			close(fos);
			close(fosForOrg);
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		System.gc();
		return mCurrentIndex;
	}

	/**
	 * Records a new state in the next slot and returns that slot. A push made after undoing sets
	 * the file count to one past the current position, so the undone states beyond it can no
	 * longer be reached by redo.
	 */
	public int pushBitmapToHistory(int intArray[], int width, int height) {
		byte[] data = new byte[width * height * 4];
		Bitmap.createBitmap(intArray, width, height, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.wrap(data));
		File path = new File(Environment.getExternalStorageDirectory() + File.separator + ".photoeditor/");
		if (!path.isDirectory()) {
			path.mkdirs();
		}
		try {
			++mCurrentIndex;
			// Wraps into slots 1 to 11 so slot 0 is never overwritten: slot 11 steps to 12, and 12
			// % 11 gives 1.
			if (mCurrentIndex == MAX_UNDO_NUM) {
				mCurrentIndex = mCurrentIndex % (MAX_UNDO_NUM - 1);
			}
			imageSize[mCurrentIndex].width = width;
			imageSize[mCurrentIndex].height = height;
			FileOutputStream fos = new FileOutputStream(getSlotPath(mCurrentIndex));

			if (mFileNum < MAX_UNDO_NUM) {
				mFileNum = mUnRedoCount;
				mFileNum += 1; // file count
				mMaxFileNum = mFileNum >= mMaxFileNum ? mFileNum : mMaxFileNum;
			}
			// The count stops at 11, so once the history is full at most ten undos are possible.
			if (mUnRedoCount < MAX_UNDO_NUM - 1) {
				mUnRedoCount += 1; // real undo and redo count
				mCurrentUnRedoSize = mUnRedoCount; // when Undo and rRedo are
													// clicked, it stores
													// mUnRedoCount
			}
			try {
				fos.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
			close(fos);

			// A new step drops any pending redo.
			mPossibleRedoCount = 0;
			mActivity.invalidateOptionsMenuHandler.sendMessage(mActivity.invalidateOptionsMenuHandler.obtainMessage());
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return mCurrentIndex;
	}

	/**
	 * Removes slot files 0 to mMaxFileNum - 1 and drops the activity reference; the original copy
	 * file is left in place.
	 */
	public boolean Destroy() {
		boolean ret = true;
		// ret turns false at the first failed delete and stays false, while later files are still
		// deleted, so the result tells whether every delete succeeded.
		for (int i = 0; i < mMaxFileNum; i++) {
			if (ret) {
				ret = deleteFile(getSlotPath(i));
			} else {
				deleteFile(getSlotPath(i));
			}
		}

		mActivity = null;
		mSaveFile = null;
		return ret;
	}

	/**
	 * Writes the pixels as a quality-100 JPEG to the visible photoeditor folder, replacing any
	 * file with that name, and keeps the path in mSaveFileName. Returns the compress result, or
	 * false when the file cannot be opened.
	 */
	public boolean SaveToFile(String filename, int intArray[], int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(intArray, width, height, Bitmap.Config.ARGB_8888);
		boolean ret = false;
		File path = new File(Environment.getExternalStorageDirectory() + File.separator + "photoeditor/");
		if (!path.isDirectory()) {
			path.mkdirs();
		}
		mSaveFileName = Environment.getExternalStorageDirectory() + File.separator + "photoeditor/" + filename + ".jpg";
		mSaveFile = new File(mSaveFileName);
		try {
			FileOutputStream fos = new FileOutputStream(mSaveFile, false);
			ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			close(fos);
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		if (bitmap != null) {
			bitmap.recycle();
		}
		System.gc();
		return ret;
	}

	/**
	 * Reverts to the original by reading the saved copy and pushing it as a new step, so the
	 * revert can itself be undone; any pending redo is cleared.
	 */
	public Bitmap UndoAllFromFile() {
		Bitmap bitmap = null;
		FileInputStream fin = null;
		mPossibleRedoCount = 0;
		try {
			fin = new FileInputStream(mDefaultOriginalPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return bitmap;
		}
		// A single read into a fixed buffer; a short or failed read is only logged here, and the
		// bitmap is still built from the buffer.
		byte[] data = new byte[7680000];
		try {
			if (fin.read(data) <= 0) {
				Log.e(TAG, "read error");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(fin);
		}

		// Dimensions come from originalImageSize because the raw file has no header.
		int[] tempPixels = new int[originalImageSize.width * originalImageSize.height];
		bitmap = Bitmap.createBitmap(originalImageSize.width, originalImageSize.height, Bitmap.Config.ARGB_8888);
		ByteBuffer buf = ByteBuffer.wrap(data);
		bitmap.copyPixelsFromBuffer(buf);

		if (bitmap == null) {
			Log.e(TAG, "bitmap null");
			bitmap = null;
		} else {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			bitmap.getPixels(tempPixels, 0, w, 0, 0, w, h);

			mCurrentIndex = pushBitmapToHistory(tempPixels, w, h);

			// update icon
			mActivity.invalidateOptionsMenuHandler.sendMessage(mActivity.invalidateOptionsMenuHandler.obtainMessage());
		}

		return bitmap;
	}

	/**
	 * Jumps to the newest state redo could reach and pushes it as a new step.
	 */
	public Bitmap RedoAllFromFile() {
		Bitmap bitmap = null;
		FileInputStream fin = null;
		int tCount = mUnRedoCount;
		int tIndex = mCurrentIndex;
		mPossibleRedoCount = 0;
		// Counts forward the way repeated RedoFromFile calls would: with mUnRedoCount 3, a limit
		// of 6 and slot 2, three steps end at slot 5; when the history is full, slot 12 becomes 1.
		while (tCount < mCurrentUnRedoSize && tCount < mFileNum) {
			tCount++;
			tIndex++;
			if (mFileNum >= MAX_UNDO_NUM && tIndex == MAX_UNDO_NUM) {
				tIndex = 1;
			}
		}

		try {
			fin = new FileInputStream(getSlotPath(tIndex));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return bitmap;
		}
		byte[] data = new byte[7680000];
		try {
			if (fin.read(data) <= 0) {
				Log.e(TAG, "read error");
				return bitmap;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(fin);
		}

		bitmap = Bitmap.createBitmap(imageSize[tIndex].width, imageSize[tIndex].height, Bitmap.Config.ARGB_8888);
		ByteBuffer buf = ByteBuffer.wrap(data);
		bitmap.copyPixelsFromBuffer(buf);

		if (bitmap == null) {
			Log.e(TAG, "bitmap null");
			bitmap = null;
		} else {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int[] tempPixels = new int[w * h];
			bitmap.getPixels(tempPixels, 0, w, 0, 0, w, h);

			mCurrentIndex = pushBitmapToHistory(tempPixels, w, h);

			// update icon
			mActivity.invalidateOptionsMenuHandler.sendMessage(mActivity.invalidateOptionsMenuHandler.obtainMessage());
		}

		return bitmap;
	}

	/**
	 * Steps back one state, but only when the history holds more than the original, and reads that
	 * slot without pushing. The index and counters move before the file is opened, so a null
	 * return leaves them at the new position.
	 */
	public Bitmap UndoFromFile() {
		Bitmap bitmap = null;
		FileInputStream fin = null;
		if (mUnRedoCount > 1) {
			mUnRedoCount--;
			mPossibleRedoCount++;
			if (mFileNum < MAX_UNDO_NUM) {
				mCurrentIndex--;
			} else {
				// When the history is full, slot 0 is skipped: stepping back from slot 1 lands on
				// 11.
				mCurrentIndex--;
				if (mCurrentIndex == 0) {
					mCurrentIndex = MAX_UNDO_NUM - 1;
				}
			}

			try {
				fin = new FileInputStream(getSlotPath(mCurrentIndex));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return bitmap;
			}
			byte[] data = new byte[7680000];

			try {
				if (fin.read(data) <= 0) {
					Log.e(TAG, "read error");
					return bitmap;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				close(fin);
			}
			// Sized from this slot's own record, since states can differ in size.
			bitmap = Bitmap.createBitmap(imageSize[mCurrentIndex].width, imageSize[mCurrentIndex].height, Bitmap.Config.ARGB_8888);
			ByteBuffer buf = ByteBuffer.wrap(data);
			bitmap.copyPixelsFromBuffer(buf);

			mActivity.invalidateOptionsMenuHandler.sendMessage(mActivity.invalidateOptionsMenuHandler.obtainMessage());
		}

		return bitmap;
	}

	/**
	 * Steps forward one state while below both the redo limit set by the last push and the slot
	 * count; like undo, it reads without pushing.
	 */
	public Bitmap RedoFromFile() {
		Bitmap bitmap = null;
		FileInputStream fin = null;
		if (mUnRedoCount < mCurrentUnRedoSize && mUnRedoCount < mFileNum) {
			mUnRedoCount++;
			mPossibleRedoCount--;
			if (mFileNum < MAX_UNDO_NUM) {
				mCurrentIndex++;
			} else {
				mCurrentIndex++;
				// Same ring wrap as pushBitmapToHistory: slot 11 steps to 1.
				if (mCurrentIndex == MAX_UNDO_NUM) {
					mCurrentIndex = 1;
				}
			}

			try {
				fin = new FileInputStream(getSlotPath(mCurrentIndex));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return bitmap;
			}
			byte[] data = new byte[7680000];
			try {
				if (fin.read(data) <= 0) {
					Log.e(TAG, "read error");
					return bitmap;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				close(fin);
			}
			bitmap = Bitmap.createBitmap(imageSize[mCurrentIndex].width, imageSize[mCurrentIndex].height, Bitmap.Config.ARGB_8888);
			ByteBuffer buf = ByteBuffer.wrap(data);
			bitmap.copyPixelsFromBuffer(buf);
			// Refreshes the menu by calling the activity directly rather than posting to its
			// handler as the other paths do.
			mActivity.invalidateOptionsMenu();
		}

		return bitmap;
	}

	/**
	 * Flushes before closing; errors are printed, not thrown.
	 */
	private void close(FileOutputStream fos) {
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void close(FileInputStream fin) {
		try {
			fin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also decrements mCurrentIndex, so callers looping over slots must reset the index afterward
	 * if they keep using it.
	 */
	private boolean deleteFile(String path) {
		File file = new File(path);
		boolean ret = file.delete();
		--mCurrentIndex;
		return ret;
	}

	private String getSlotPath(int index) {
		return mDefaultPath + index + ".dat";
	}

	/**
	 * Per-slot dimensions, needed because slot files hold only raw pixels.
	 */
	class ImageSize {
		int width;
		int height;

		ImageSize() {
			width = 0;
			height = 0;
		}
	}
}
