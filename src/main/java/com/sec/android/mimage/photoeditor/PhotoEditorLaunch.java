/*
 * Builds the photo editor's launch screen: eight thumbnails of the most recently modified images
 * in MediaStore, plus gallery and camera buttons, and for a tapped thumbnail passes its URI to the
 * owning PhotoEditorMainActivity. The constructor or show() sets the layout. Then getThumbnail()
 * queries the media store and posts a Runnable that walks the cursor and fills slots through
 * makeXIVThumbnail or makeSKIAThumbnail, which decode, rotate by EXIF, crop and attach a touch
 * listener. Shared touch flags let only one target react at a time, and isFirst lets a single
 * selection open the editor per rebuild.
 */
package com.sec.android.mimage.photoeditor;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obrovio.xiv.XIVCoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PhotoEditorLaunch {
	private String TAG = "MAIN ACTIVITY";
	
	/**
	 * Number of thumbnail slots. Every per-slot array below has this length and is indexed by the
	 * same slot number.
	 */
	private final static int THUMB_VIEW_NUM = 8;
	/**
	 * Number of launch buttons. Index 0 of mButtonFrameLayout is the gallery button and index 1
	 * the camera button, which KeyDown relies on.
	 */
	private final static int BTN_VIEW_NUM = 2;
	
	/**
	 * Bitmaps are owned here. They are recycled before a slot is refilled and in Destroy.
	 */
	private Bitmap [] mThumbBitmap = new Bitmap[THUMB_VIEW_NUM];	//Thumbnal View 썸네일 비트맵 배열
	/**
	 * Holds each slot's view and the media URI it opens. The URI stays null until a thumbnail for
	 * that slot has been built and shown.
	 */
	private ImageViewData [] mImageData = new ImageViewData[THUMB_VIEW_NUM];
	
	/**
	 * Cleared by the first doEditorActivity call, so a second tap or key press cannot open the
	 * editor twice. getThumbnail sets it again.
	 */
	private boolean isFirst = true;
	/**
	 * Touch flags: each is set while its target is held down, and every listener ignores events
	 * while another target's flag is set.
	 */
	private boolean mTouchImage = false;
	private boolean mTouchSel = false;
	private boolean mTouchCap = false;
	
	private ContentResolver mCr;
	/**
	 * Output file of the last camera request.
	 */
	private Uri imageUri;
	/**
	 * Shared between getThumbnail and the Runnable it posts. The Runnable closes it and sets it to
	 * null when done.
	 */
	private Cursor mCursor;
	
	/**
	 * Slot i uses entry i of this array and of the next two, so all three arrays must stay in the
	 * same order.
	 */
	private int [] mImageViewRes = new int[] {	R.id.imageview1, R.id.imageview2,
												R.id.imageview3, R.id.imageview4,
												R.id.imageview5, R.id.imageview6,
												R.id.imageview7, R.id.imageview8 };
	
	private int [] mImagebackgroundRes = new int[] {	R.id.imagebackground1, R.id.imagebackground2,
				 										R.id.imagebackground3, R.id.imagebackground4,
														R.id.imagebackground5, R.id.imagebackground6,
														R.id.imagebackground7, R.id.imagebackground8 };
	
	private int [] mThumbnailFrameLayout = new int[] {	R.id.launcher_thumbnail1, R.id.launcher_thumbnail2,
														R.id.launcher_thumbnail3, R.id.launcher_thumbnail4,
														R.id.launcher_thumbnail5, R.id.launcher_thumbnail6,
														R.id.launcher_thumbnail7, R.id.launcher_thumbnail8 };
	
	private int [] mButtonFrameLayout = new int [] { R.id.btn_sel, R.id.btn_cap };
																						
	private PhotoEditorMainActivity mActivity = null;									
	/**
	 * The layout is set before getThumbnail and registButtonTouchEvent, because both look up views
	 * by id in it.
	 */
	public PhotoEditorLaunch(PhotoEditorMainActivity activity, ContentResolver cr)
	{
		mActivity = activity;
		mCr = cr;
		
		/* Layout View 설정 */
		activity.setContentView(R.layout.main);
		
		/* Thumbnail 생성 */
		getThumbnail();
		
		/* Launch Button이 터치 리스너를 설정한다. */
		registButtonTouchEvent();
		
		System.gc();
	}

	/**
	 * Keeps only the activity and resolver and leaves the layout, thumbnails and listeners unset;
	 * show() builds them.
	 */
	public PhotoEditorLaunch(PhotoEditorMainActivity activity, ContentResolver cr, int m)
	{
		mActivity = activity;
		mCr = cr;
		
		System.gc();
	}
	
	/**
	 * Handles a key press by acting on whichever thumbnail or button has focus. A focused
	 * thumbnail consumes the key (returns true) even when its slot has no URI. A focused button
	 * starts the gallery picker or the camera, and the method still returns false, as it does when
	 * nothing is focused.
	 */
	public boolean KeyDown(int keyCode, KeyEvent event)
	{
		int i = 0;
		
		/* Thumbnail Image Touch Event */
		for(i = 0; i < THUMB_VIEW_NUM; i++)
		{
			FrameLayout fl = (FrameLayout)mActivity.findViewById(mThumbnailFrameLayout[i]);
			
			if(fl.isFocused())
			{
				if(mImageData[i] != null && mImageData[i].uri != null)
				{
					doEditorActivity(mImageData[i].uri);
				}
				return true;
			}
		}
		
		/* Button Touch Event */
		for(i = 0; i < BTN_VIEW_NUM; i++)
		{
			LinearLayout ll = (LinearLayout)mActivity.findViewById(mButtonFrameLayout[i]);
			
			if(ll != null)
			{
				// Skips a view with no id (View.NO_ID).
				if(ll.getId() == -1) continue;
				
				if(ll.isFocused())
				{
					ll.playSoundEffect(SoundEffectConstants.CLICK);
					ll.setPressed(false);
					
					/* GALLERY Button Clicked */
					if(i == 0)
					{
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_PICK);
						intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
						
						try 
	    				{
	    					mActivity.startActivityForResult(intent, mActivity.LAUNCHER_REQUEST_CODE_GALLERY);
	    				} 
	    				catch (ActivityNotFoundException e)
	    				{
	    					Log.e(TAG, "GALLERY:" + e);
	    				}
					}
	    			/* CAMERA Button Clicked */
					else if(i == 1)
	    			{
						ll.playSoundEffect(SoundEffectConstants.CLICK);
						ll.setPressed(false);
						
						// The file name is the current local time in RFC 2445 compact form, under
						// the photoeditor folder of external storage, so captures made in
						// different seconds get different names.
						Time t = new Time();
						t.setToNow();
						String s = t.format2445();
						File f = new File(Environment.getExternalStorageDirectory(),
								File.separator + "photoeditor/" + s + ".jpg");
						imageUri = Uri.fromFile(f);
						Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						// The target URI is stored on the activity before the camera starts.
						mActivity.mCurrentImageUri = imageUri;
						try 
	    				{
	    					mActivity.startActivityForResult(intent, mActivity.LAUNCHER_REQUEST_CODE_CAMERA);
	    				}
	    				catch (ActivityNotFoundException e)
	    				{
	    					Log.e(TAG, "CAMERA:" + e);
	    				}
	    			}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Rebuilds the launch screen. It drops the slot data and resets the layout, then at once shows
	 * the bitmaps still held from the last build, with the default image elsewhere. After that it
	 * calls getThumbnail to refill the slots and registers the button listeners on the new views.
	 */
	public void show()
	{
		LinearLayout ll = (LinearLayout)mActivity.findViewById(R.id.action_bar_normal_layout);
		ll.setVisibility(View.GONE);
		
		int i = 0;
			
		for(i = 0; i < THUMB_VIEW_NUM; i++)
		{
			if(mImageData[i] != null)
			{
				mImageData[i].uri = null;
				mImageData[i].imageView = null;
				mImageData[i] = null;
			}
		}
		
		/* Layout View  설정 */
		mActivity.setContentView(R.layout.main);
		
		for(i = 0; i < THUMB_VIEW_NUM; i++)
		{
			ImageView imageview = (ImageView)mActivity.findViewById(mImageViewRes[i]);
			if(mThumbBitmap[i] != null)
			{
				imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageview.setImageBitmap(mThumbBitmap[i]);
				mImageData[i] = new ImageViewData(imageview, null);
			}
			else
			{
				imageview.setImageResource(R.drawable.photoeditor_default_image);
			}
		}
		
		/* Thumbnail 생성 */
		getThumbnail();
		
		/* Launch Button이 터치 리스너를 설정한다. */
		registButtonTouchEvent();
	}

	/**
	 * Attaches press-tracking listeners to the gallery and camera buttons. Each fires its action
	 * only on ACTION_UP while the view is still pressed, so sliding off before release does
	 * nothing.
	 */
	public void registButtonTouchEvent()
	{
		LinearLayout btn_sel = (LinearLayout)mActivity.findViewById(R.id.btn_sel);
		if(btn_sel != null)
		{
			btn_sel.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Ignores multi-touch and any touch that arrives while a thumbnail or the
					// camera button is held.
					if(event.getPointerCount() > 1 || mTouchImage == true || mTouchCap == true)
						return true;
					
					switch(event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						v.setPressed(true);
						mTouchSel = true;
						break;
					case MotionEvent.ACTION_MOVE:
						int left = v.getLeft();
						int right = v.getRight();
						int top = v.getTop();
						int bottom = v.getBottom();
						int posX = (int)event.getX();
						int posY = (int)event.getY();

						// The pressed state follows whether the pointer lies inside the view's
						// left/top/right/bottom box, and ACTION_UP then reads it.
						if(posX > left && posX < right)
						{
							if(posY > top && posY < bottom)
								v.setPressed(true);
							else
								v.setPressed(false);
						}
						else
							v.setPressed(false);
						break;
					case MotionEvent.ACTION_UP:
						if(v.isPressed())
						{
							v.playSoundEffect(SoundEffectConstants.CLICK);
							v.setPressed(false);
							Intent intent = new Intent();
		    				intent.setAction(Intent.ACTION_PICK);
		    				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
		    				try 
		    				{
								mActivity.startActivityForResult(intent, mActivity.LAUNCHER_REQUEST_CODE_GALLERY);
		    				} 
		    				catch (ActivityNotFoundException e)
		    				{
		    					Log.e(TAG, "GALLERY:" + e);
		    				}
						}
						// Cleared even when no action fired, so the other targets accept touches
						// again.
						mTouchSel = false;
						break;
					}
					
					return true;
				}
			});
		}
		
		LinearLayout btn_cap = (LinearLayout)mActivity.findViewById(R.id.btn_cap);
		if(btn_cap != null)
		{
			btn_cap.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if(event.getPointerCount() > 1 || mTouchImage == true || mTouchSel == true)
						return true;
					
					switch(event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						v.setPressed(true);
						mTouchCap = true;
						break;
					case MotionEvent.ACTION_MOVE:
						int left = v.getLeft();
						int right = v.getRight();
						int top = v.getTop() - 54;	//54 dummy value
						int bottom = v.getBottom() - 54;
						int posX = (int)event.getX();
						int posY = (int)event.getY();

						if(posX > left && posX < right)
						{
							if(posY > top && posY < bottom)
								v.setPressed(true);
							else
								v.setPressed(false);
						}
						else 
							v.setPressed(false);
						break;
					case MotionEvent.ACTION_UP:
						if(v.isPressed())
						{
							v.playSoundEffect(SoundEffectConstants.CLICK);
							v.setPressed(false);
							Time t = new Time();
							t.setToNow();
							String s = t.format2445();
							File f = new File(Environment.getExternalStorageDirectory(),
									File.separator + "photoeditor/" + s + ".jpg");
							imageUri = Uri.fromFile(f);
							Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
							intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
							mActivity.mCurrentImageUri = imageUri;
							try 
		    				{
								mActivity.startActivityForResult(intent, mActivity.LAUNCHER_REQUEST_CODE_CAMERA);
		    				}
		    				catch (ActivityNotFoundException e)
		    				{
		    					Log.e(TAG, "CAMERA:" + e);
		    				}
						}
						mTouchCap = false;
						break;
					}
					
					return true;
				}
			});
		}
	}
	
	/**
	 * Opens the editor for uri once per thumbnail build: the activity gets the URI and switches to
	 * its editor view. Later calls do nothing until getThumbnail resets isFirst.
	 */
	private void doEditorActivity(Uri uri)
	{
		if(isFirst == true)
		{
			isFirst = false;	
			mActivity.mCurrentImageUri = uri;
			mActivity.setEditorView();
		}
	}
	
	
	/**
	 * Fills the eight slots with the newest images. Each slot first gets an ImageViewData with a
	 * null URI, and the media store is queried newest-modified first. The decode loop is posted to
	 * a Handler on the calling thread's looper, so it runs after this method returns. With no
	 * cursor or no rows, every slot shows the default image at once.
	 */
	public void getThumbnail()
	{
		isFirst = true;
		int i = 0;
		
		for(i = 0; i < THUMB_VIEW_NUM; i++)
		{
			ImageView imageview = (ImageView)mActivity.findViewById(mImageViewRes[i]);
			mImageData[i] = new ImageViewData(imageview, null);
			imageview.setEnabled(true);
		}	
		
		Uri uriImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Images.ImageColumns._ID,
								MediaStore.Images.ImageColumns.MIME_TYPE,
								MediaStore.Images.ImageColumns.ORIENTATION,
								MediaStore.Images.ImageColumns.DATE_MODIFIED
							  };
								
		mCursor = mCr.query(uriImages, projection, null, null, "upper(" + MediaStore.Images.Media.DATE_MODIFIED + ") DESC"); // Set Descending Order.
		
		if(mCursor != null && mCursor.moveToFirst())
		{
			/* 회전된 이미지는 ORIENTATION 대신 Exif를 참조하여 회전시킨다. */
		
			Handler handler = new Handler();
			// The loop keeps i as the next free slot. A failed decode leaves i unchanged, so the
			// next row tries the same slot; for example, if rows 1 and 3 decode and row 2 fails,
			// slots 0 and 1 hold rows 1 and 3.
			handler.post(new Runnable()
			{
				public void run()
				{
					int i = 0;
					while(mCursor != null)
					{
						// Rows with a null id are skipped without using a slot.
						if(!mCursor.isNull(0))
						{
							long id = mCursor.getLong(0);
							
							if(mCursor.isNull(1))
							{
								/* MIME_TYPE is NULL, Use Skia Decoder */
								if(makeSKIAThumbnail(i, id) == true) { i++; }
							}
							else
							{
								/* Get the supportable mime types in this code block */
								String mimeType = mCursor.getString(1);
								
								// Recycles the slot's previous bitmap before it is replaced.
								if(mThumbBitmap[i] != null && mThumbBitmap[i].isRecycled() == false)
									mThumbBitmap[i].recycle();
								
								mThumbBitmap[i] = null;
								
								// Only MIME types containing "jpeg" go to the XIV path; all others
								// use BitmapFactory.
								if(mimeType.contains("jpeg") == true)
								{
									/* JPEG Mime */
									if(makeXIVThumbnail(i, id) == true) { i++; }
								}
								else 
								{
									/* Other Mime */
									if(makeSKIAThumbnail(i, id) == true) { i++; }
								}
							}
							
							// Stops once all eight slots are filled, leaving the remaining rows
							// unread.
							if(i == THUMB_VIEW_NUM)
								break;
						}
						if(mCursor.moveToNext() == false)
							break;
					}
					
					/* 사용한 Cursor는 close() 및 null처리를 해준다 */
					if(mCursor != null)
					{
						mCursor.close();
						mCursor = null;
					}
					
					/* 유효한 이미지가 갯수가 THUMB_VIEW_NUM보다 적을경우 남은 칸을 샘플 이미지로 교체해준다. */
					if(i < THUMB_VIEW_NUM)
					{
						for(;i < THUMB_VIEW_NUM; i++)
						{
							if(mThumbBitmap[i] != null && mThumbBitmap[i].isRecycled() == false)
							{
								mThumbBitmap[i].recycle();
							}	
							mThumbBitmap[i] = null;
							mImageData[i].imageView.setImageResource(R.drawable.photoeditor_default_image);
						}
					}
				}
			});
		}
		else
		{
			for(i = 0; i < THUMB_VIEW_NUM; i++)
			{
				if(mThumbBitmap[i] != null && mThumbBitmap[i].isRecycled() == false)
				{
					mThumbBitmap[i].recycle();
				}
					
				mThumbBitmap[i] = null;
				mImageData[i].imageView.setImageResource(R.drawable.photoeditor_default_image);
			}
		}
	}
		

	/**
	 * Builds the thumbnail for slot index from media row imageDataKey. XIVCoder parses width,
	 * height and type from the file path, and a zero return is treated as failure. Type 1 is
	 * decoded by XIVCoder, other types by BitmapFactory, and the result is then rotated, cropped
	 * and scaled as in makeSKIAThumbnail. Returns true only when the slot's bitmap is set and
	 * shown.
	 */
	public boolean makeXIVThumbnail(int index, long imageDataKey)
	{
		boolean result = false , isJpeg = false;
		ImageView imageview = mImageData[index].imageView;
		int imageWidth, imageHeight;
		int imageType = 0, sampleSize = 1;
		Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageDataKey);
		
		if(uri == null) 
		{
			return result;
		}
		
		/* Xiv Real fileName 을 얻어낸다. */
		String filename = getRealPathFromURI(uri);
		
		int [] imageInfo = new int[3];
		// imageInfo receives width, height and type, in that order.
		int ret = XIVCoder.ParseImageFromFile(filename, imageInfo, 1);
		if(ret != 0)
		{
			imageWidth = imageInfo[0];
			imageHeight = imageInfo[1];
			imageType = imageInfo[2];
			if(imageType == 1) isJpeg = true;
				
			int viewWidth = imageview.getLayoutParams().width;
			int viewHeight = imageview.getLayoutParams().height;

			if(imageWidth == 0 || imageHeight == 0)
			{				
				result = false;
			}
			else
			{
				// The sample size is the square root of the pixel-count ratio between image and
				// view, i.e. the linear shrink factor. Example: a 4000x3000 image and a 200x150
				// view give sqrt(12000000/30000) = 20. A result of 0 (image smaller than the view)
				// becomes 1.
				sampleSize = (int)Math.sqrt((float)(imageWidth * imageHeight) / (viewWidth * viewHeight));
					
				if(sampleSize == 0) sampleSize = 1;
						
				if(isJpeg) {
					// The target bitmap is allocated at the sampled size before XIVCoder decodes
					// into it, e.g. 4000/20 by 3000/20 = 200x150.
					mThumbBitmap[index] = Bitmap.createBitmap(imageWidth / sampleSize, imageHeight / sampleSize, Bitmap.Config.ARGB_8888);
						
					if(XIVCoder.DecodeJPEGFromFile(filename, mThumbBitmap[index], 0, 1, sampleSize) == 0) 
					{
						return false;
					}
						
				} else {
					InputStream is = null;
						
					try 
					{
						is = mCr.openInputStream(uri);
					} 
					catch (FileNotFoundException e) 
					{
						e.printStackTrace();
						return false;
					}
						
					BitmapFactory.Options optsResolution = new BitmapFactory.Options();
					optsResolution.inJustDecodeBounds = false;
					// BitmapFactory rounds the sample size down to a power of two (20 becomes 16),
					// so this bitmap can be larger than the XIV one. The crop and scale below
					// bring both to view size.
					optsResolution.inSampleSize = sampleSize;
					optsResolution.inPreferredConfig = Bitmap.Config.ARGB_8888;
					optsResolution.inMutable = true;
					mThumbBitmap[index] = BitmapFactory.decodeStream(is, null, optsResolution);
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
						
					result = true;
				}
					
				if(mThumbBitmap[index] == null) result = false;
					
				else 
				{
					// Exif의 회전 정보를 반영한다
					{
						imageWidth = mThumbBitmap[index].getWidth();
						imageHeight = mThumbBitmap[index].getHeight();
							
						Matrix m = new Matrix();
						// getRotateDegree returns -1 when EXIF cannot be read. That value, like
						// any other besides 90, 180 or 270, falls to the last else and means no
						// rotation.
						int rotateDegree = getRotateDegree(uri);
								
						if(rotateDegree != 0)
						{
							if(rotateDegree == 90)
								m.postRotate(90);
							else if(rotateDegree == 180)
								m.postRotate(180);
							else if(rotateDegree == 270)
								m.postRotate(270);
							else
								rotateDegree = 0;
						}
								
						if(rotateDegree != 0)
						{
							// Rotating by 90 or 270 swaps width and height, which is why the sizes
							// are read again after this block.
							Bitmap bm = Bitmap.createBitmap(mThumbBitmap[index], 0, 0, imageWidth, imageHeight, m, true);
							mThumbBitmap[index].recycle();
							mThumbBitmap[index] = bm;
						}
					}
							
					// Thumbnail는 Crop해서 뿌려준다
					imageWidth = mThumbBitmap[index].getWidth();
					imageHeight = mThumbBitmap[index].getHeight();
					// 로딩된 이미지의 사이즈를 가져온다.
						
					float dstRatio = (float)viewWidth / viewHeight;
					// When the view's ratio is wider than the image's, the full width is kept and
					// a centred band of height is cut; otherwise the full height is kept and a
					// centred band of width. Example: a 200x150 view (1.33) and a 300x400 image
					// (0.75) keep 300x225 starting at y = 87, with fscale = 300/200 = 1.5.
					float srcRatio = (float)imageWidth / imageHeight;
						
					int resizeWdt, resizeHgt, STARTX = 0, STARTY = 0;
					float fscale = 0.0f;
						
					if(dstRatio > srcRatio)
					{	// 업/다운 Cut
						resizeWdt = imageWidth;
						resizeHgt = (int)(((float)(viewHeight * imageWidth) / viewWidth));
						STARTY = (imageHeight - resizeHgt) / 2;						
						fscale = (float)imageWidth/viewWidth;					}
					else 
					{	// 좌/우 Cut
						resizeWdt = (int)(imageHeight * dstRatio);
						resizeHgt = imageHeight;
						STARTX = (imageWidth - resizeWdt) / 2;
						fscale = (float)imageHeight/viewHeight;
					}
							
					// Only a crop larger than the view is cut and scaled by 1/fscale; in the
					// example, 300x225 becomes 200x150. When fscale is at most 1, the uncropped
					// bitmap is shown and CENTER_CROP trims it on screen.
					if(fscale > 1.0) 
					{
						Matrix m = new Matrix();
						m.postScale(1.0f/fscale, 1.0f/fscale);
						Bitmap bm = Bitmap.createBitmap(mThumbBitmap[index], STARTX, STARTY, resizeWdt, resizeHgt, m, false);
						mThumbBitmap[index].recycle();
						mThumbBitmap[index] = null;
						mThumbBitmap[index] = bm;
					}
						
					imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageview.setImageBitmap(mThumbBitmap[index]);
						
					// The touch listener goes on the slot's background view. The URI is stored
					// only when that view exists, so a slot without it has no URI to open.
					ImageView layout = (ImageView)mActivity.findViewById(mImagebackgroundRes[index]);
					if(layout != null)
					{
						ImageViewTouch clk = new ImageViewTouch(imageview);
						layout.setOnTouchListener(clk);
						mImageData[index].uri = uri;
					}
								
					result = true;
				}	
			}
		}
		else
		{
			result = false;
		}
		
		return result;
	}
		
		
	/**
	 * Builds the thumbnail for slot index with BitmapFactory in two passes: a bounds-only decode
	 * reads the size, then a sampled decode loads the pixels. It then applies the EXIF rotation,
	 * centre-crops to the view's aspect ratio and shrinks to view size. Returns true only when a
	 * non-empty crop was shown.
	 */
	public boolean makeSKIAThumbnail(int index, long imageDataKey)
	{
		boolean result = false;
		
		ImageView imageview = mImageData[index].imageView;
		Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageDataKey);
		if(uri == null) {
			return result;
		}
			
		int imageWidth, imageHeight;
		InputStream is = null;
		BitmapFactory.Options optsResolution = new BitmapFactory.Options();
		optsResolution.inJustDecodeBounds = true;
		try 
		{
			is = mCr.openInputStream(uri);
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			return false;
		}
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
		// returned. The stream is consumed, so it is opened again for the real decode.
		BitmapFactory.decodeStream(is, null, optsResolution);
		try {
			is.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		}
			
		imageWidth = optsResolution.outWidth;
		imageHeight = optsResolution.outHeight;
			
		int viewWidth = imageview.getLayoutParams().width;
		int viewHeight = imageview.getLayoutParams().height;

		// Uses the same square-root sample size as makeXIVThumbnail, e.g. a 1600x1200 image in a
		// 200x150 view gives sqrt(64) = 8.
		int sampleSize = (int)Math.sqrt((float)(imageWidth * imageHeight) / (viewWidth * viewHeight));
			
		if(sampleSize == 0) sampleSize = 1;
		
		optsResolution.inJustDecodeBounds = false;
		optsResolution.inSampleSize = sampleSize;
			
		try 
		{
			is = mCr.openInputStream(uri);
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			return false;
		}
			
		mThumbBitmap[index] = BitmapFactory.decodeStream(is, null, optsResolution);
		if(mThumbBitmap[index] == null) 
		{
			result = false;
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else 
		{
			try 
			{
				is.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				return false;
			}
				
			imageWidth = mThumbBitmap[index].getWidth();
			imageHeight = mThumbBitmap[index].getHeight();
			Matrix m = new Matrix();
			// Same rotation handling as makeXIVThumbnail: -1 and any unknown value leave the
			// bitmap unrotated.
			int rotateDegree = getRotateDegree(uri);
		
			if(rotateDegree != 0)
			{
				if(rotateDegree == 90)
					m.postRotate(90);
				else if(rotateDegree == 180)
					m.postRotate(180);
				else if(rotateDegree == 270)
					m.postRotate(270);
				else
					rotateDegree = 0;
			}
					
			if(rotateDegree != 0)
			{
				Bitmap bm = Bitmap.createBitmap(mThumbBitmap[index], 0, 0, imageWidth, imageHeight, m, true);
				mThumbBitmap[index].recycle();
				mThumbBitmap[index] = bm;
			}
					
			// Thumbnail는 Crop해서 뿌려준다
			imageWidth = mThumbBitmap[index].getWidth();
			imageHeight = mThumbBitmap[index].getHeight();
								
			float dstRatio = (float)viewWidth / viewHeight;
			float srcRatio = (float)imageWidth / imageHeight;
								
			int resizeWdt, resizeHgt, STARTX = 0, STARTY = 0;
			float fscale = 0.0f;
			if(dstRatio > srcRatio)
			{	// 업/다운 Cut
				resizeWdt = imageWidth;
				resizeHgt = (int)(((float)(viewHeight * imageWidth) / viewWidth));
				STARTY = (imageHeight - resizeHgt) / 2;						
				fscale = (float)imageWidth/viewWidth;		
			}
			else 
			{	// 좌/우 Cut
				// Example for this branch: a 400x200 image (2.0) in a 200x150 view keeps 266x200
				// starting at x = 67, with fscale = 200/150 = 1.33, so scaling gives about
				// 200x150.
				resizeWdt = (int)(imageHeight * dstRatio);
				resizeHgt = imageHeight;
				STARTX = (imageWidth - resizeWdt) / 2;
				fscale = (float)imageHeight/viewHeight;
			}	
					
			// A zero-size crop fails the slot and frees its bitmap. For example, a 1x10 image in a
			// 200x150 view gives resizeHgt = (int)(150*1/200) = 0.
			if(resizeWdt != 0 && resizeHgt != 0)
			{
				if(fscale > 1.0) 
				{
					Matrix mm = new Matrix();
					mm.postScale(1.0f/fscale, 1.0f/fscale);
					Bitmap bm = Bitmap.createBitmap(mThumbBitmap[index], STARTX, STARTY, resizeWdt, resizeHgt, mm, false);
					mThumbBitmap[index].recycle();
					mThumbBitmap[index] = null;
					mThumbBitmap[index] = bm;
				}
				else 
				{
					// Without scaling, the crop is still cut out, so the shown bitmap has the
					// view's aspect ratio.
					Bitmap bm = Bitmap.createBitmap(mThumbBitmap[index], STARTX, STARTY, resizeWdt, resizeHgt);
					// A crop of the whole bitmap is the bitmap itself, which stays.
					if(bm != mThumbBitmap[index])
						mThumbBitmap[index].recycle();
					mThumbBitmap[index] = null;
					mThumbBitmap[index] = bm;
				}
				
				imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageview.setImageBitmap(mThumbBitmap[index]);
				
				ImageView layout = (ImageView)mActivity.findViewById(mImagebackgroundRes[index]);
				if(layout != null)
				{
					ImageViewTouch clk = new ImageViewTouch(imageview);
					layout.setOnTouchListener(clk);
					mImageData[index].uri = uri;
				}
				
				result = true;
			}
			else
			{
				if(mThumbBitmap[index] != null)
				{
					mThumbBitmap[index].recycle();
					mThumbBitmap[index] = null;
				}
					
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Releases every slot: clears URIs and views, recycles bitmaps not yet recycled, and drops the
	 * cursor reference.
	 */
	public void Destroy() 
	{
		for(int i = 0; i < THUMB_VIEW_NUM; i++)
		{
			if(mImageData[i] != null)
			{
				mImageData[i].uri = null;
				mImageData[i].imageView = null;
				mImageData[i] = null;
			}
			if(mThumbBitmap[i] != null && mThumbBitmap[i].isRecycled() == false)
			{
				mThumbBitmap[i].recycle();
			}
			mThumbBitmap[i] = null;
		}
		mCursor = null;
	}
	
	/**
	 * Looks up the DATA column (the file path) for a media URI. Returns null when the query gives
	 * no cursor, no rows or a null value, and closes any cursor it got.
	 */
	public String getRealPathFromURI(Uri contentUri) 
	{
		String ret = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = mCr.query(contentUri, proj, null, null, null);
		if( cursor != null )
		{
			
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// moveToFirst runs before the row count is checked. On an empty cursor it just fails,
			// and the count check then yields null.
			cursor.moveToFirst();
			
			if(cursor.getCount() == 0)
			{
				if(cursor != null)
				{
					cursor.close();
				}
			}
			else if(cursor.isNull(column_index))
			{
				if(cursor != null)
				{
					cursor.close();
				}
			}
			else
			{
				ret = cursor.getString(column_index);
				if(cursor != null)
				{
					cursor.close();
				}
			}
		}
		
		return ret;	
	}
	
	/**
	 * Maps the EXIF orientation tag of the image's file to 0, 90, 180 or 270 degrees; a missing
	 * tag defaults to normal and gives 0. Returns -1 when ExifInterface throws an IOException,
	 * which callers treat as no rotation.
	 */
	protected int getRotateDegree(Uri uri) 
	{
		ExifInterface exif = null;
		int exifOrientation;
		int rotate = 0;
	
		String path = getRealPathFromURI(uri);
	
		try 
		{
			exif = new ExifInterface(path);
			if (exif != null) 
			{
				exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	
				if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) 
				{
					rotate = 90;
				} 
				else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) 
				{
					rotate = 180;
				} 
				else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) 
				{
					rotate = 270;
				} 
				else 
				{
					rotate = 0;
				}
				
				return rotate;
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return -1;
	}
	
	/**
	 * Pairs a slot's ImageView with the media URI its thumbnail opens. Listeners find their slot
	 * by comparing these views by reference.
	 */
	class ImageViewData {
		ImageView imageView;
		Uri uri;
		
		public ImageViewData (ImageView iv, Uri u)
		{
			imageView = null;
			uri = null;
			
			imageView = iv;
			uri = u;
		}
	}
	
	/**
	 * Touch listener for one thumbnail's background view. On press it disables the other slots'
	 * background views and sets mTouchImage. On a release still inside the view, it re-enables
	 * them all, finds the URI of the slot whose view matches image, and opens the editor. A
	 * release after sliding out only re-enables the views.
	 */
	class ImageViewTouch implements View.OnTouchListener
	{
		private ImageView image;
		
		public ImageViewTouch(ImageView layout)
		{
			image = null;
			
			if(layout != null)
			{
				image = layout;
			}
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if(event.getPointerCount() > 1 || mTouchSel == true || mTouchCap == true)
				return true;
			
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				for(int i = 0 ; i < THUMB_VIEW_NUM; i++)
				{
					ImageView layout = (ImageView)mActivity.findViewById(mImagebackgroundRes[i]);
					// Compares by reference, so only the touched slot stays enabled.
					if(this.image != mImageData[i].imageView)
					{
						layout.setEnabled(false);
					}
				}
				mTouchImage = true;
				v.setPressed(true);
				break;
			case MotionEvent.ACTION_MOVE:
				int left = v.getLeft();
				int right = v.getRight();
				int top = v.getTop();
				int bottom = v.getBottom();
				int posX = (int)event.getX();
				int posY = (int)event.getY();

				if(posX > left && posX < right)
				{
					if(posY > top && posY < bottom)
						v.setPressed(true);
					else
						v.setPressed(false);
				}
				else 
					v.setPressed(false);
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled touch ends as a release outside: every thumbnail is enabled again.
				v.setPressed(false);
			case MotionEvent.ACTION_UP:
				// image view touch 이벤트.
				if(v.isPressed())
				{
					v.setPressed(false);
					v.playSoundEffect(SoundEffectConstants.CLICK);
					Uri uri = null;
					for(int i = 0 ; i < THUMB_VIEW_NUM; i++)
					{
						ImageView layout = (ImageView)mActivity.findViewById(mImagebackgroundRes[i]);
						layout.setEnabled(true);
						if(this.image == mImageData[i].imageView) 
							uri = mImageData[i].uri;
					}
					doEditorActivity(uri);
				}
				else
				{
					for(int i = 0 ; i < THUMB_VIEW_NUM; i++)
					{
						ImageView layout = (ImageView)mActivity.findViewById(mImagebackgroundRes[i]);
						layout.setEnabled(true);
					}
				}
				
				// Cleared on every release or cancel, so the buttons accept touches again.
				mTouchImage = false;
				break;
			}
			
			return true;
		}
	}
}
