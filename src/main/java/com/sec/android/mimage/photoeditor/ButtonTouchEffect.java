/*
 * Handles taps and Enter presses on the four buttons of the effect popup, each of which opens a
 * child popup for blur, motion, filter or frame. On release, the image view's preview is prepared
 * and a child PopupDialog is built with its own handler. For the filter and frame popups,
 * thumbnails are filled in as well. The child is then shown and kept in mCurrentDialog. Filter and
 * frame set mChildDialog before cancelling the effect popup, so the dismiss listener leaves the
 * child open; any other dismissal cancels the child, recycles the frame thumbnails and sets the
 * main handler's current_Dialog to -1.
 */
package com.sec.android.mimage.photoeditor;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One instance serves as both touch and key listener for every enabled button of the popup passed
 * to the constructor.
 */
class ButtonTouchEffect implements View.OnTouchListener, View.OnKeyListener {
	private PhotoEditorMainActivity mActivity;

	/**
	 * The array position is the button's identity: the switches below map 0 to blur, 1 to motion,
	 * 2 to filter and 3 to frame, and the last position gets a different focus drawable.
	 */
	private int[] mEffectBtResID = {R.id.popup_blur, R.id.popup_motion, R.id.popup_filter, R.id.popup_frame };
	/**
	 * Thumbnail j is drawn from mFilter.getFilterPopupImage(j), so this order ties each thumbnail
	 * view to its filter image.
	 */
	private int[] mFilterFilterIBtResID = {R.id.btn_lomo, R.id.btn_softglow, R.id.btn_invert, R.id.btn_graduated_filter, R.id.btn_faded_colours, R.id.btn_sepia, R.id.btn_beauty};
	private int[] mFilterFrameIBtResID = {R.id.btn_instant_film, R.id.btn_matte, R.id.btn_soild_border};
	/**
	 * Only blur and motion have labels, so mText is indexed only in cases 0 and 1.
	 */
	private int[] mEffectTextResID = {R.id.popup_effect_blur_text, R.id.popup_effect_motion_text};

	private LinearLayout[] mButton;
	private TextView[] mText;
	private ImageView[] mButtonView;
	private ImageView[] mFrameButtonView;

	private EffectFilter mFilter;
	/**
	 * Frame thumbnails cut from the current image, one per frame button; they are recycled when
	 * the effect popup is dismissed for good.
	 */
	Bitmap[] frameBitmap = new Bitmap[mFilterFrameIBtResID.length];
	/**
	 * The child popup now on screen, or null; it is cancelled on the next touch and on a final
	 * dismiss.
	 */
	PopupDialog mCurrentDialog = null;
	PopupDialog mThisDialog = null;
	
	private ButtonTouchFilter mButtonTouchFilter = null;
	private ButtonTouchBlur mButtonTouchBlur = null;
	private ButtonTouchMotion mButtonTouchMotion = null;
	private ButtonTouchFrame mButtonTouchFrame = null;
	/**
	 * True between opening the filter or frame popup and the resulting dismiss of this popup, so
	 * that this dismiss does not tear the child down.
	 */
	private boolean mChildDialog = false;

	/**
	 * A button is marked here only by ACTION_DOWN on it, so ACTION_UP opens a popup only for the
	 * button that was pressed first.
	 */
	private boolean[] mIsClicked = new boolean[mEffectBtResID.length];

	public ButtonTouchEffect(PhotoEditorMainActivity activity, PopupDialog dg_popup) {
		mActivity = activity;
		mFilter = mActivity.mEffectFilter;

		mButton = new LinearLayout[mEffectBtResID.length];
		mText = new TextView[mEffectTextResID.length];

		for (int i = 0; i < mEffectTextResID.length; i++) {
			mText[i] = (TextView) dg_popup.findViewById(mEffectTextResID[i]);
		}

		for (int i = 0; i < mEffectBtResID.length; i++) {
			mButton[i] = (LinearLayout) dg_popup.findViewById(mEffectBtResID[i]);
			// A disabled button gets no listeners and is drawn at 20% alpha, so case 1 below is
			// only reachable when checkEnableSelection() is true.
			if (mActivity.checkEnableSelection() || i != 1){ // motion is disabled when selection isn't available
				mButton[i].setOnTouchListener(this);
				mButton[i].setOnKeyListener(this);
			} else {
				mButton[i].setEnabled(false);
				mButton[i].setAlpha(0.20f);
			}
		}

		mButtonView = new ImageView[mFilterFilterIBtResID.length];
		mFrameButtonView = new ImageView[mFilterFrameIBtResID.length];

		DialogInterface.OnDismissListener dismissListener = new DissmissListener();
		dg_popup.setOnDismissListener(dismissListener);

		mThisDialog = dg_popup;
		for (int i = 0; i < mIsClicked.length; i++) {
			mIsClicked[i] = false;
		}
	}

	class DissmissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			resetTextView();
			// When mChildDialog is set, the dismiss came from opening filter or frame: cleanup is
			// skipped and the flag is cleared for the next dismiss.
			if(mCurrentDialog != null && mChildDialog== false)
			{
				mCurrentDialog.cancel();
				mButtonTouchFilter = null;
				mButtonTouchBlur = null;
				// Thumbnails are released here because they are only shown inside the frame popup
				// that is being cancelled.
				for(int i = 0; i < mFilterFrameIBtResID.length ;i++)
					if(frameBitmap[i]!=null && !frameBitmap[i].isRecycled())
					{
						frameBitmap[i].recycle();
						frameBitmap[i] = null;
					}
				
				mActivity.mButtonTouchMain.current_Dialog = -1;
			}
			else
				mChildDialog= false;
				
			return;
		}
	}

	/**
	 * Undoes the bold accent-coloured highlight given to the chosen blur or motion label; it runs
	 * on each ACTION_DOWN and on dismiss.
	 */
	public void resetTextView() {
		if (mText != null) {
			for (int i = 0; i < mText.length; i++) {
				mText[i].setTextColor(Color.WHITE);
				mText[i].setTypeface(null, Typeface.NORMAL);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		PopupDialog dg_popup = null;
		// This runs before the action is checked, so every touch event on these buttons, including
		// MOVE and UP, first closes any child popup.
		if(mCurrentDialog!=null)
			mCurrentDialog.cancel();
		mCurrentDialog = null;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			resetTextView();
			// Only the touched button is highlighted and marked clicked; all others are cleared,
			// so at most one entry of mIsClicked is true.
			for (int i = 0; i < mButton.length; i++) {
				if (mButton[i].equals(v)) {
					if (i == mButton.length - 1) {
						mButton[i].setBackgroundResource(R.drawable.photoeditor_option_popup_focus_2);
					} else {
						mButton[i].setBackgroundResource(R.drawable.photoeditor_option_popup_focus_1);
					}
					mIsClicked[i] = true;
				} else {
					mButton[i].setBackgroundColor(0x00000000);
					mIsClicked[i] = false;
				}
			}
			v.setPressed(true);
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int left = v.getLeft();
			int right = v.getRight();
			int top = v.getTop();
			int bottom = v.getBottom();
			int posX = (int) event.getX();
			int posY = (int) event.getY();
			// Event coordinates are relative to the view, so they are compared with its width and
			// height. For a 200-pixel-wide button, x of 0 or 200 counts as outside. Sliding out
			// unpresses the view, so a later ACTION_UP does nothing.
			if (posX <= 0 || posX >= (right - left) || posY <= 0 || posY >= (bottom - top)) {
				v.setPressed(false);
				for (int i = 0; i < mButton.length; i++) {
					mButton[i].setBackgroundColor(0x00000000);
				}
			} else {
				v.setPressed(true);
				for (int i = 0; i < mButton.length; i++) {
					if (mButton[i].equals(v)) {
						if (i == mButton.length - 1) {
							mButton[i].setBackgroundResource(R.drawable.photoeditor_option_popup_focus_2);
						} else {
							mButton[i].setBackgroundResource(R.drawable.photoeditor_option_popup_focus_1);
						}
					} else {
						mButton[i].setBackgroundColor(0x00000000);
					}
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// A tap completes only if the finger is still inside (pressed) and the DOWN landed on
			// this same button.
			if (v.isPressed()) {
				v.setPressed(false);
				for (int i = 0; i < mButton.length; i++) {
					if (mButton[i].equals(v)) {
						if (mIsClicked[i] == true) {
							switch (i) {
							case 0: // Blur
								// Label highlight for the chosen option, cleared again by
								// resetTextView.
								mText[i].setTextColor(0xff3ecfff);
								mText[i].setTypeface(null, Typeface.BOLD);
								mButton[i].setBackgroundColor(0x00000000);
								mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
								dg_popup = new PopupDialog(mActivity, R.layout.popup_filter_blur, 10, 170, PopupDialog.BLUR);
								mButtonTouchBlur = new ButtonTouchBlur(mActivity, dg_popup, mThisDialog);
								break;
							case 1: // Motion
								mText[i].setTextColor(0xff3ecfff);
								mText[i].setTypeface(null, Typeface.BOLD);
								mButton[i].setBackgroundColor(0x00000000);
								mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
								dg_popup = new PopupDialog(mActivity, R.layout.popup_filter_motion, 10, 190, PopupDialog.MOTION);

								mButtonTouchMotion = new ButtonTouchMotion(mActivity, dg_popup, mThisDialog);
								break;
							case 2: // Filter

								mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
								dg_popup = new PopupDialog(mActivity, R.layout.popup_filter_filter, 0, 250, PopupDialog.FILTER);
								// Any running path thread is stopped before the view switches into
								// effect mode, with the filter type reset to its first value.
								mActivity.mImageView.killPathThread();
								mActivity.mImageView.setMode(SelectRegionView.EFFECT_MODE);
								mFilter.setType(EffectFilter.FILTER_START);

								// Each thumbnail is a 166x111 ARGB bitmap; the filter's int pixel
								// array is drawn with a stride equal to the icon width. If the
								// icon is larger, the canvas clips it, and if a view is missing,
								// its bitmap is not shown.
								for (int j = 0; j < mFilterFilterIBtResID.length; j++) {
									Bitmap bm = Bitmap.createBitmap(166, 111, Bitmap.Config.ARGB_8888);
									Canvas canvas = new Canvas(bm);
									mFilter.makeFilterPopup();
									int[] colors = mFilter.getFilterPopupImage(j);
									int width = mFilter.getFilterIconWidth();
									int height = mFilter.getFilterIconHeight();
									canvas.drawBitmap(colors, 0, width, 0, 0, width, height, true, null);
									mButtonView[j] = (ImageView) dg_popup.findViewById(mFilterFilterIBtResID[j]);
									if (mButtonView[j] != null){
										mButtonView[j].setImageBitmap(bm);
									}
								}

								mButtonTouchFilter = new ButtonTouchFilter(mActivity, dg_popup, mThisDialog);
								// The flag must be set before cancel(), because the cancel
								// triggers this popup's dismiss listener.
								mChildDialog =true;
								mThisDialog.cancel();
								mActivity.setActionBarTitle(R.string.filters);
								break;
							case 3: // Frame
							{
								mActivity.mImageView.killPathThread();
								mActivity.mImageView.setMode(SelectRegionView.SET_NO_ZOOM);
								mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
								
								mActivity.mImageView.setFilterPreview(mFilter,SelectRegionView.EFFECT_MODE);
								mFilter.setType(EffectFilter.FRAMES);
								
								dg_popup = new PopupDialog(mActivity, R.layout.popup_effect_frame, 0, 250, PopupDialog.FRAME);
								// The current edited bitmap is the source for all frame
								// thumbnails.
								Bitmap temp = mActivity.getImageData().getBitmap();
								int bmwidth = temp.getWidth();
								int bmheight = temp.getHeight();
								for (int j = 0; j < mFilterFrameIBtResID.length; j++) {
									mFrameButtonView[j] = (ImageView) dg_popup.findViewById(mFilterFrameIBtResID[j]);
									// Layout params must hold fixed positive pixel sizes;
									// MATCH_PARENT, WRAP_CONTENT or 0 would make the ratios below
									// meaningless.
									ViewGroup.LayoutParams lp = mFrameButtonView[j].getLayoutParams();
									int framewidth = lp.width;
									int frameheight = lp.height;
									
									float ratio_frame, ratio_bitmap;
									int bm_width_cropped =0;
									int bm_height_cropped = 0;
									float fac=1f;
									
									ratio_frame = (float)framewidth/(float)frameheight;
									ratio_bitmap = (float)bmwidth/(float)bmheight;
									
									// crop the image to the thumbnail's aspect ratio, centred
									if(ratio_frame > ratio_bitmap){
										bm_height_cropped = (int)((float)(frameheight * bmwidth)/(float)framewidth);
										bm_width_cropped = bmwidth;
										fac=(float)bmwidth/(float)framewidth;
									}
									else{
										bm_height_cropped = bmheight;
										bm_width_cropped = (int)(bmheight*ratio_frame);
										fac=(float)bmheight/(float)frameheight;
									}
									Matrix matrix = new Matrix();
									// Scaling by 1/fac turns the cropped region into exactly the
									// thumbnail's layout size.
									matrix.postScale(1f/fac, 1f/fac);
									frameBitmap[j] = Bitmap.createBitmap(temp,(bmwidth-bm_width_cropped)/2,(bmheight-bm_height_cropped)/2,bm_width_cropped,bm_height_cropped,matrix,false);
									
									mFrameButtonView[j].setImageBitmap(frameBitmap[j]);
								}

								mButtonTouchFrame = new ButtonTouchFrame(mActivity, dg_popup);
								mChildDialog =true;
								mThisDialog.cancel();
								mActivity.setActionBarTitle(R.string.frames);
	

								break;
							}
							}

							// The child is shown only after its handler and thumbnails are set up;
							// mCurrentDialog stays null if no case ran.
							if(dg_popup!=null) dg_popup.show();
							mCurrentDialog = dg_popup;
							
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Enter acts like a completed tap, without the press tracking or the cancelling of an open
	 * child popup. Every path returns false, so the key event is not consumed.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		PopupDialog dg_popup = null;
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
			for (int i = 0; i < mButton.length; i++) {
				if (mButton[i].equals(v)) {
					switch (i) {
					case 0: // Blur
						mText[i].setTextColor(0xff3ecfff);
						mText[i].setTypeface(null, Typeface.BOLD);
						mButton[i].setBackgroundColor(0x00000000);
						mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
						dg_popup = new PopupDialog(mActivity, R.layout.popup_filter_blur, 10, 170, PopupDialog.BLUR);
						mButtonTouchBlur = new ButtonTouchBlur(mActivity, dg_popup, mThisDialog);
						break;
					case 1: // Motion
						mText[i].setTextColor(0xff3ecfff);
						mText[i].setTypeface(null, Typeface.BOLD);
						mButton[i].setBackgroundColor(0x00000000);
						mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
						dg_popup = new PopupDialog(mActivity, R.layout.popup_filter_motion, 10, 190, PopupDialog.MOTION);

						mButtonTouchMotion = new ButtonTouchMotion(mActivity, dg_popup, mThisDialog);
						break;
					case 2: // Filter
						mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
						dg_popup = new PopupDialog(mActivity, R.layout.popup_filter_filter, 0, 250, PopupDialog.FILTER);
						mActivity.mImageView.killPathThread();
						mActivity.mImageView.setMode(SelectRegionView.EFFECT_MODE);
						mFilter.setType(EffectFilter.FILTER_START);
						
						for (int j = 0; j < mFilterFilterIBtResID.length; j++) {
							Bitmap bm = Bitmap.createBitmap(166,
									111, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(bm);
							mFilter.makeFilterPopup();
							int[] colors = mFilter.getFilterPopupImage(j);
							int width = mFilter.getFilterIconWidth();
							int height = mFilter.getFilterIconHeight();
							canvas.drawBitmap(colors, 0, width, 0, 0, width, height, true, null);
							mButtonView[j] = (ImageView) dg_popup.findViewById(mFilterFilterIBtResID[j]);
							if (mButtonView[j] != null){
								mButtonView[j].setImageBitmap(bm);
							}
						}

						mButtonTouchFilter = new ButtonTouchFilter(mActivity, dg_popup, mThisDialog);
						mChildDialog =true;
						mThisDialog.cancel();
						mActivity.setActionBarTitle(R.string.filters);
						break;
					case 3: // Frame
					{
						mActivity.mImageView.killPathThread();
						mActivity.mImageView.setMode(SelectRegionView.SET_NO_ZOOM);
						mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
						
						mActivity.mImageView.setFilterPreview(mFilter,SelectRegionView.EFFECT_MODE);	
						mFilter.setType(EffectFilter.FRAMES);
						
						dg_popup = new PopupDialog(mActivity, R.layout.popup_effect_frame, 0, 250, PopupDialog.FRAME);
						Bitmap temp = mActivity.getImageData().getBitmap();
						int bmwidth = temp.getWidth();
						int bmheight = temp.getHeight();
						for (int j = 0; j < mFilterFrameIBtResID.length; j++) {
							mFrameButtonView[j] = (ImageView) dg_popup.findViewById(mFilterFrameIBtResID[j]);
							ViewGroup.LayoutParams lp = mFrameButtonView[j].getLayoutParams();
							int framewidth = lp.width;
							int frameheight = lp.height;
							
							float ratio_frame, ratio_bitmap;
							int bm_width_cropped =0;
							int bm_height_cropped = 0;
							float fac=1f;
							
							ratio_frame = (float)framewidth/(float)frameheight;
							ratio_bitmap = (float)bmwidth/(float)bmheight;
							
							// crop the image to the thumbnail's aspect ratio, centred
							if(ratio_frame > ratio_bitmap){
								bm_height_cropped = (int)((float)(frameheight * bmwidth)/(float)framewidth);
								bm_width_cropped = bmwidth;
								fac=(float)bmwidth/(float)framewidth;
							}
							else{
								bm_height_cropped = bmheight;
								bm_width_cropped = (int)(bmheight*ratio_frame);
								fac=(float)bmheight/(float)frameheight;
							}
							Matrix matrix = new Matrix();
							matrix.postScale(1f/fac, 1f/fac);
							frameBitmap[j] = Bitmap.createBitmap(temp,(bmwidth-bm_width_cropped)/2,(bmheight-bm_height_cropped)/2,bm_width_cropped,bm_height_cropped,matrix,false);
							
							mFrameButtonView[j].setImageBitmap(frameBitmap[j]);
						}

						mButtonTouchFrame = new ButtonTouchFrame(mActivity, dg_popup);
						mChildDialog =true;
						mThisDialog.cancel();
						mActivity.setActionBarTitle(R.string.frames);

						break;
					}

					}
					if (dg_popup != null) dg_popup.show();
					mCurrentDialog = dg_popup;

				}
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Clears every button highlight and passes the idle call to the blur and motion handlers if
	 * those popups were opened.
	 */
	public void setIdle() {
		for (int i = 0; i < mButton.length; i++) {
			mButton[i].setBackgroundColor(0x00000000);
		}
		if (mButtonTouchBlur != null) {
			mButtonTouchBlur.setIdle();
		}
		if (mButtonTouchMotion != null) {
			mButtonTouchMotion.setIdle();
		}
	}
}
