/*
 * Connects one popup's seek bar, plus and minus buttons, Done and Cancel controls to a color or
 * effect filter, so that moving the slider changes the filter value and renders a preview on
 * background threads. The constructor finds the views for the dialog id, converts the filter's
 * current value to a slider position using a per-id offset, and attaches the listeners. Preview
 * workers, the Cancel and Back threads, and the Done task coordinate through the shared flags
 * mPreviewIdle, mOnStop and mDoneState. The dismiss listener resets the view and then nulls the
 * shared references, which the running loops check. In the SELECT_SIZE popup the slider sets the
 * selection brush size, and lifting the finger closes the popup.
 */
package com.sec.android.mimage.photoeditor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

class ButtonTouchSeekBarCtrlDlg
{
	/**
	 * The dismiss listener sets this to null, so the Back and Cancel threads treat null as meaning
	 * the dialog has already closed.
	 */
	PopupDialog	mCurrentDialog	= null;
	
	private int					mId;
	/**
	 * Holds the value in filter units, not slider units. The slider position is this plus an
	 * offset that depends on the id, for example +10 for brightness or +180 for hue.
	 */
	private int					mProgress			= 0;
	private boolean				mPreviewIdle			= false;
	/**
	 * True while the worker started by onStopTrackingTouch is waiting or rendering, so Cancel,
	 * Back and Done keep waiting during the gap before it claims mPreviewIdle.
	 */
	private boolean				mOnStop				= false;
	/**
	 * Set on every progress change. The live preview worker loops again while it is true, so the
	 * newest slider value gets rendered.
	 */
	private boolean				mButtonTouch		= false;
	
	private SelectRegionView	mRootView;
	private PhotoEditorMainActivity					mActivity;
	private EffectFilter		mEffectFilter;
	private ColorFilter			mColorFilter;

	private Button				mDoneButton			= null;
	private doDoneAsyncTask		mTempTask			= null;
	private SeekBar				mSeekBar			= null;
	private TextView			m_textProgress		= null;
	private Button				mButtonDone			= null;
	private Button				mButtonCancel		= null;
	
	private LinearLayout 		minus = null;
	private LinearLayout 		plus = null;
	
	/**
	 * True from Done's onPreExecute until its background wait ends. A stop-tracking worker that
	 * sees it quits without rendering.
	 */
	private boolean				mDoneState			= false;
	
	public ButtonTouchSeekBarCtrlDlg(final PhotoEditorMainActivity activity, final PopupDialog dg_popup, int id) 
	{
		mRootView = activity.mImageView;
		mActivity = activity;
		mEffectFilter = mActivity.mEffectFilter;
		mColorFilter = mActivity.mColorFilter;
		mCurrentDialog  = dg_popup;
		// The listener is registered first, so its cleanup runs however the dialog closes.
		mCurrentDialog.setOnDismissListener(new DissmissListener());
		
		mId = id;
		// id 4 is the object selection brush size popup
		if(id != PopupDialog.SELECT_SIZE) {
			// Recording the popup on the activity lets the dismiss listener cancel it and clear
			// the activity's field.
			activity.mCurrentPopupDialog = dg_popup;
		}
		
		switch(id)
		{
		case PopupDialog.SELECT_SIZE:
		{
			mSeekBar = (SeekBar) dg_popup.findViewById(R.id.popup_control_seekbar);
			
			// The size popup has no text, buttons or plus/minus views. Leaving them null makes the
			// null checks below skip wiring them.
			m_textProgress = null;
			mButtonDone = null;
			mButtonCancel = null;
			
			minus = null;
			plus = null;
			
			mProgress = mActivity.mObjectSelFilter.getObjectBrush();
		}
			break;
			
		case PopupDialog.BRIGHTNESS:
		{
			mSeekBar = (SeekBar) dg_popup.findViewById(R.id.popup_brightness_seekbar);
			m_textProgress = (TextView) dg_popup.findViewById(R.id.popup_brightness_textview);
			mButtonDone = (Button) dg_popup.findViewById(R.id.popup_brightness_btn_done);
			mButtonCancel = (Button) dg_popup.findViewById(R.id.popup_brightness_btn_cancel);
			minus = (LinearLayout) dg_popup.findViewById(R.id.popup_minus);
			plus = (LinearLayout) dg_popup.findViewById(R.id.popup_plus);
			mProgress = mColorFilter.getStep();
		}
			break;
			
		case PopupDialog.CONTRAST:
		{
			mSeekBar = (SeekBar) dg_popup.findViewById(R.id.popup_contrast_seekbar);
			m_textProgress = (TextView) dg_popup.findViewById(R.id.popup_contrast_textview);
			mButtonDone = (Button) dg_popup.findViewById(R.id.popup_contrast_btn_done);
			mButtonCancel = (Button) dg_popup.findViewById(R.id.popup_contrast_btn_cancel);
			minus = (LinearLayout) dg_popup.findViewById(R.id.popup_minus);
			plus = (LinearLayout) dg_popup.findViewById(R.id.popup_plus);
			mProgress = mColorFilter.getStep();
		}
			break;
			
		case PopupDialog.SATURATION:
		{
			mSeekBar = (SeekBar) dg_popup.findViewById(R.id.popup_saturation_seekbar);
			m_textProgress = (TextView) dg_popup.findViewById(R.id.popup_saturation_textview);
			mButtonDone = (Button) dg_popup.findViewById(R.id.popup_saturation_btn_done);
			mButtonCancel = (Button) dg_popup.findViewById(R.id.popup_saturation_btn_cancel);
			minus = (LinearLayout) dg_popup.findViewById(R.id.popup_minus);
			plus = (LinearLayout) dg_popup.findViewById(R.id.popup_plus);
			mProgress = mColorFilter.getStep();
		}
			break;
			
		case PopupDialog.GRAYSCALE:
		{
			mSeekBar = (SeekBar) dg_popup.findViewById(R.id.popup_grayscale_seekbar);
			m_textProgress = (TextView) dg_popup.findViewById(R.id.popup_grayscale_textview);
			mButtonDone = (Button) dg_popup.findViewById(R.id.popup_grayscale_btn_done);
			mButtonCancel = (Button) dg_popup.findViewById(R.id.popup_grayscale_btn_cancel);
			minus = (LinearLayout) dg_popup.findViewById(R.id.popup_minus);
			plus = (LinearLayout) dg_popup.findViewById(R.id.popup_plus);
			mProgress = mColorFilter.getStep();
		}
			break;
			
		case PopupDialog.EXPOSURE:
		{
			mSeekBar = (SeekBar) dg_popup.findViewById(R.id.popup_exposure_seekbar);
			m_textProgress = (TextView) dg_popup.findViewById(R.id.popup_exposure_textview);
			mButtonDone = (Button) dg_popup.findViewById(R.id.popup_exposure_btn_done);
			mButtonCancel = (Button) dg_popup.findViewById(R.id.popup_exposure_btn_cancel);
			minus = (LinearLayout) dg_popup.findViewById(R.id.popup_minus);
			plus = (LinearLayout) dg_popup.findViewById(R.id.popup_plus);
			mProgress = mColorFilter.getStep();
		}
			break;
			
		case PopupDialog.HUE:
			mSeekBar = (SeekBar) dg_popup.findViewById(R.id.popup_hue_seekbar);
			m_textProgress = (TextView) dg_popup.findViewById(R.id.popup_hue_textview);
			mButtonDone = (Button) dg_popup.findViewById(R.id.popup_hue_btn_done);
			mButtonCancel = (Button) dg_popup.findViewById(R.id.popup_hue_btn_cancel);
			minus = (LinearLayout) dg_popup.findViewById(R.id.popup_minus);
			plus = (LinearLayout) dg_popup.findViewById(R.id.popup_plus);
			// Hue reads an angle instead of a step; the slider maps it with a +180 offset.
			mProgress = mColorFilter.getAngle();
		break;
			
		case PopupDialog.TEMPERATURE:
			mSeekBar = (SeekBar) dg_popup.findViewById(R.id.popup_temperature_seekbar);
			m_textProgress = (TextView) dg_popup.findViewById(R.id.popup_temperature_textview);
			mButtonDone = (Button) dg_popup.findViewById(R.id.popup_temperature_btn_done);
			mButtonCancel = (Button) dg_popup.findViewById(R.id.popup_temperature_btn_cancel);
			minus = (LinearLayout) dg_popup.findViewById(R.id.popup_minus);
			plus = (LinearLayout) dg_popup.findViewById(R.id.popup_plus);
			mProgress = mColorFilter.getStep();
		break;
			
		case PopupDialog.GAUSSIAN_BLUR:
		{
			mSeekBar = (SeekBar) dg_popup.findViewById(R.id.popup_blur_gaussian_seekbar);
			m_textProgress = (TextView) dg_popup.findViewById(R.id.popup_blur_gaussian_textview);
			mButtonDone = (Button) dg_popup.findViewById(R.id.popup_blur_gaussian_btn_done);
			mButtonCancel = (Button) dg_popup.findViewById(R.id.popup_blur_gaussian_btn_cancel);
			minus = (LinearLayout) dg_popup.findViewById(R.id.popup_minus);
			plus = (LinearLayout) dg_popup.findViewById(R.id.popup_plus);
			mProgress = mEffectFilter.getStep();
		}
			break;
	
		case PopupDialog.LENS_BLUR:
		{
			mSeekBar = (SeekBar) dg_popup.findViewById(R.id.popup_blur_lens_seekbar);
			m_textProgress = (TextView) dg_popup.findViewById(R.id.popup_blur_lens_textview);
			mButtonDone = (Button) dg_popup.findViewById(R.id.popup_blur_lens_btn_done);
			mButtonCancel = (Button) dg_popup.findViewById(R.id.popup_blur_lens_btn_cancel);
			minus = (LinearLayout) dg_popup.findViewById(R.id.popup_minus);
			plus = (LinearLayout) dg_popup.findViewById(R.id.popup_plus);
			mProgress = mEffectFilter.getStep();
		}
			break;
		}
		
		// mDoneButton stays null for SELECT_SIZE. Every later call to setEnableDoneButton sits in
		// branches for ids that have a Done button.
		if(mButtonDone != null)
		{
			setDoneButton(mButtonDone);
		}
				
		if(mSeekBar !=null)
		{
			switch (id) {
			case PopupDialog.BRIGHTNESS:
			case PopupDialog.CONTRAST:
			case PopupDialog.SATURATION:
			case PopupDialog.GRAYSCALE:
			case PopupDialog.TEMPERATURE:
				// These filters use steps from -10 to 10, which map to slider positions 0 to 20.
				// For example, step 3 becomes position 13.
				mSeekBar.setProgress(mProgress + 10);
				break;
				
			case PopupDialog.SELECT_SIZE:
				// The brush size is stored 10 above the slider position, and onProgressChanged
				// adds the 10 back. A brush of 25 puts the slider at 15.
				mSeekBar.setProgress(mProgress - 10);
				break;
				
			case PopupDialog.EXPOSURE:
				mSeekBar.setProgress(mProgress);
				break;

			case PopupDialog.HUE:
				// Angles from -180 to 180 map to slider positions 0 to 360, so angle 0 sits at
				// position 180.
				mSeekBar.setProgress(mProgress + 180);
				break;

			case PopupDialog.LENS_BLUR:
			case PopupDialog.GAUSSIAN_BLUR:
				mSeekBar.setProgress(mProgress);
				break;
			}
		}

		if(m_textProgress != null)
		{
			// The text shows the filter value, not the slider position.
			m_textProgress.setText(""+mProgress);
		}
				
		switch (id) {
		case PopupDialog.BRIGHTNESS:
		case PopupDialog.CONTRAST:
		case PopupDialog.SATURATION:
		case PopupDialog.GRAYSCALE:
		case PopupDialog.EXPOSURE:
		case PopupDialog.HUE:
		case PopupDialog.TEMPERATURE:
			// After setting the preview target for color modes, an empty message is posted to the
			// activity's handler.
			mRootView.setFilterPreview(mColorFilter, SelectRegionView.COLOR_MODE);
			if(mActivity != null && mActivity.handler != null)
			{
				mActivity.handler.sendMessage(mActivity.handler.obtainMessage());
			}
			break;

		case PopupDialog.LENS_BLUR:
		case PopupDialog.GAUSSIAN_BLUR:
			mRootView.setFilterPreview(mEffectFilter, SelectRegionView.EFFECT_MODE);
			break;
		}
		
		if(id == PopupDialog.GRAYSCALE)
		{
			// Grayscale turns Done on at once, and its progress branch never turns it off. Every
			// other id disables Done at its neutral value.
			setEnableDoneButton(true);
		}
		
		// mPreviewIdle true means no preview worker is running. A worker clears it while it renders,
		// and Cancel, Back and Done wait for it to be true again.
		mPreviewIdle = true;
		
		if(mSeekBar != null)
		{
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) 
				{
					// Starts one worker after the finger lifts. The worker waits until no live
					// preview worker is running, then renders the final value once, so the last
					// slider position is drawn even if the live worker stopped early.
					if(mId != PopupDialog.SELECT_SIZE)
					{
						Thread t = new Thread(new Runnable() {
							public void run() {
								while(true) {
									// Dismissal nulls these references, so the worker ends without
									// rendering.
									if(mEffectFilter == null || mColorFilter == null || mActivity == null || mRootView == null)
									{
										mOnStop = false;
										break;
									}
									
									if(mActivity == null)
									{
										mOnStop = false;
										break;
									}
									
									if( mDoneState == true)
									{
										mOnStop = false;
										break;
									}
									
									// Set before waiting so closing actions do not go ahead while
									// this worker is still waiting for its turn.
									mOnStop = true;
					
									// Polls every 30 ms until the live preview worker releases
									// mPreviewIdle.
									if(mPreviewIdle == false)
									{
										try {
											Thread.sleep(30);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									else
									{
										// Claims the idle flag before rendering. Any progress
										// change in the meantime then returns early instead of
										// starting a second worker.
										mPreviewIdle = false;
										mRootView.flagOnDraw= false;									

										switch (mId) {
										case PopupDialog.GAUSSIAN_BLUR:
										case PopupDialog.LENS_BLUR:
											if(mEffectFilter == null)
											{
												mOnStop = false;
												// The breaks inside this switch leave only the
												// switch. The code after it still posts to the
												// handler, restores mPreviewIdle and ends the loop.
												break;
											}

											// A step of 0 means no blur, so the preview input is
											// copied to the output instead of being filtered.
											if(mEffectFilter.getStep() == 0)
											{
												if(mActivity != null && mActivity.mImageData != null)
												{
													mActivity.mImageData.copyPreviewInputToOutput();
												}
												break;
											}

											mEffectFilter.makeFilterEffect();
											break;
										
										default:
											if(mColorFilter == null)
											{
												mOnStop = false;
												break;
											}

											mColorFilter.doPreviewColor();

											break;
										}
										if(mActivity != null && mActivity.handler != null)
										{
											mActivity.handler.sendMessage(mActivity.handler.obtainMessage());
										}
										mPreviewIdle = true;
										mOnStop = false;
										break;
									}	
								}
							}

						});

						if(mId != PopupDialog.SELECT_SIZE)
						{
							t.start();
						}	
					}
				}
	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
	
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
				{
					// Marks that a newer value exists, which the running preview worker checks
					// before it finishes.
					mButtonTouch = true;
					
					switch (mId) {
					case PopupDialog.SELECT_SIZE:
					{
						ImageView iv = (ImageView) mActivity.findViewById(R.id.menu_slt_size);
						mActivity.mObjectSelFilter.setObjectBrush(progress+10);
						// The numerator is computed in int before the float division. Progress 0
						// gives (0+40)*5/8 = 25, so the scale is 25 divided by the slider maximum.
						float scale = (float)((progress+40) * 5 / 8) / seekBar.getMax();
						iv.setScaleX(scale);
						iv.setScaleY(scale);
					}
						break;
						
					case PopupDialog.BRIGHTNESS:
					case PopupDialog.CONTRAST:
					case PopupDialog.SATURATION:
					case PopupDialog.TEMPERATURE:
						mProgress = progress - 10;
						m_textProgress.setText(""+mProgress);
						mColorFilter.setStep(mProgress);
						
						// Done is disabled at the neutral step 0, where the filter would change
						// nothing.
						if(mProgress == 0 )
							setEnableDoneButton(false);
						else
							setEnableDoneButton(true);
						
						break;
						
					case PopupDialog.GRAYSCALE:
						mProgress = progress - 10;
						m_textProgress.setText(""+mProgress);
						mColorFilter.setStep(mProgress);
						break;
						
					case PopupDialog.EXPOSURE:
						// Exposure uses the slider position directly. Its neutral value is 100,
						// where Done is disabled, and the plus button stops at 200.
						m_textProgress.setText(""+progress);
						mProgress = progress;
						mColorFilter.setStep(mProgress);
						
						if(mProgress == 100)
							setEnableDoneButton(false);	
						else
							setEnableDoneButton(true);
						break;

					case PopupDialog.HUE:
						mProgress = progress - 180;
						m_textProgress.setText(""+mProgress);
						mColorFilter.setAngle(mProgress);				
						
						if(mProgress == 0)
							setEnableDoneButton(false);
						else
							setEnableDoneButton(true);
						
						break;

					case PopupDialog.GAUSSIAN_BLUR:	
					case PopupDialog.LENS_BLUR:
						m_textProgress.setText(""+progress);
						mProgress = progress;
						mEffectFilter.setStep(progress);

						if(mProgress == 0)
							setEnableDoneButton(false);
						else
							setEnableDoneButton(true);

						break;
					}
					
					// When a worker is already rendering, the values set above are enough. The
					// worker sees mButtonTouch and runs another pass with them.
					if(mPreviewIdle == false)
					{
						return;
					}
					
					// A worker starts only when flagOnDraw is true. The flag is cleared here, and
					// the worker later waits for something else to set it back to true.
					if(mRootView.flagOnDraw == true)
					{
						mRootView.flagOnDraw = false;
						mPreviewIdle = false;
						
						Thread t = new Thread(new Runnable() {
							public void run() {

								while(true) {
									// Cleared before rendering. A slider move during the render
									// sets it again, and the check after the wait then runs
									// another pass.
									mButtonTouch = false;		
									switch (mId) {
									case PopupDialog.GAUSSIAN_BLUR:
									case PopupDialog.LENS_BLUR:

										if(mEffectFilter == null)
										{
											break;
										}

										if(mEffectFilter.getStep() == 0)
										{
											if(mActivity != null && mActivity.mImageData != null)
											{
												mActivity.mImageData.copyPreviewInputToOutput();
											}
											break;
										}

										mEffectFilter.makeFilterEffect();
										break;
									
									case PopupDialog.BRIGHTNESS:
									case PopupDialog.CONTRAST:
									case PopupDialog.GRAYSCALE:
									case PopupDialog.SATURATION:
									case PopupDialog.EXPOSURE:
									case PopupDialog.HUE:
									case PopupDialog.TEMPERATURE:
										if(mColorFilter == null)
										{
											break;
										}

										mColorFilter.doPreviewColor();
										break;
									}
									
									if(mActivity != null && mActivity.handler != null)
									{
										// Cleared just before posting, so the wait below cannot
										// pass on a stale true value.
										mRootView.flagOnDraw = false;
										mActivity.handler.sendMessage(mActivity.handler.obtainMessage());
									}

									// Polls every 30 ms until flagOnDraw becomes true again. The
									// wait also ends if dismissal nulls mRootView.
									while (mRootView != null && mRootView.flagOnDraw == false) {
										try {
											Thread.sleep(30);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}									
									
									if(mButtonTouch == true)	//Continue
									{
										continue;
									}
									else
									{
										// The idle flag is released only after a pass finishes
										// with no new slider movement.
										mPreviewIdle = true;
										break;
									}
								}
							}
						});

						if(mId != PopupDialog.SELECT_SIZE)
						{
							t.start();
						}
					}					
				}
			});
		
			// Handles Back for the filter popups. For SELECT_SIZE this listener is replaced
			// further down.
			mSeekBar.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) 
				{
					if (event.getAction() == KeyEvent.ACTION_DOWN)
					{
						switch (keyCode) 
						{
						case KeyEvent.KEYCODE_BACK:
							Thread t = new Thread(new Runnable() 
							{
								public void run() {

									// wait until no preview filtering is running, then discard the changes
									while(true) 
									{
										// Waits, polling every 100 ms, while either the live
										// worker or the stop-tracking worker is active.
										if(mPreviewIdle == false || mOnStop == true)
										{
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
										else
										{
											// An earlier Back or Cancel has closed the dialog.
											if(mCurrentDialog == null)
												break;
											// Releases the effect filter and restores the image
											// without applying the preview (false). Cancelling the
											// dialog then runs the dismiss listener.
											mEffectFilter.destroy();
											mRootView.updateAppliedImage(false);
											mCurrentDialog.cancel();
											break;
										}
									}
								}	
							});

							t.start();
							return true;
						}
					}
					return false;
				}				
			});
		}
		
		if(mButtonDone != null)
		{
			mButtonDone.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// The task is created lazily. doInBackground sets mTempTask back to null when
					// it ends, so the next click builds a fresh task, since an AsyncTask can
					// execute only once.
					if(mTempTask == null)
					{
						mTempTask = new doDoneAsyncTask();
					}
					if(mTempTask != null && mTempTask.getStatus() != AsyncTask.Status.RUNNING)
					{
						mTempTask.execute();
					}
				}				
			});			
		}
		if(mButtonCancel != null)
		{
			mButtonCancel.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Same discard sequence as the Back key, run on a new thread so the click does
					// not block while it waits.
					Thread t = new Thread(new Runnable() 
					{	
						public void run() 
						{
							// wait until no preview filtering is running, then discard the changes
							while(true) {
								if(mPreviewIdle == false || mOnStop == true)
								{
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								else
								{
									// An earlier Cancel or Back has closed the dialog.
									if(mCurrentDialog == null)
										break;
									mEffectFilter.destroy();
									mRootView.updateAppliedImage(false);
									mCurrentDialog.cancel();
									break;
								}	
							}
						}	
					});

					t.start();
				}				
			});
		}
		
		if(minus != null)
		{
			minus.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{		
					switch(mId){
					case PopupDialog.BRIGHTNESS:
					case PopupDialog.CONTRAST:
					case PopupDialog.SATURATION:
					case PopupDialog.GRAYSCALE:
					case PopupDialog.TEMPERATURE:
						// Stops at -10. setProgress then triggers onProgressChanged, which
						// recomputes mProgress and the filter step from the slider position.
						if (mProgress > -10)
							mProgress--;
						mSeekBar.setProgress(mProgress + 10);
						break;
						
					case PopupDialog.EXPOSURE:
						if (mProgress > 0)
							mProgress--;
						mSeekBar.setProgress(mProgress);
						break;

					case PopupDialog.HUE:
						if (mProgress > -180)
							mProgress--;
						mSeekBar.setProgress(mProgress + 180);
						break;
						
					case PopupDialog.GAUSSIAN_BLUR:
					case PopupDialog.LENS_BLUR:
						// Blur moves the slider only while the value is above 0, so pressing minus
						// at 0 does nothing.
						if (mProgress > 0) {
							mProgress--;
							mSeekBar.setProgress(mProgress);
						}
						break;
					}
				}		
			});
		}
		
		if(plus != null)
		{
			plus.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					switch(mId){
					case PopupDialog.BRIGHTNESS:
					case PopupDialog.CONTRAST:
					case PopupDialog.SATURATION:
					case PopupDialog.GRAYSCALE:
					case PopupDialog.TEMPERATURE:
						// Stops at 10, which is slider position 20.
						if (mProgress < 10)
							mProgress++;
						mSeekBar.setProgress(mProgress + 10);
						break;
						
					case PopupDialog.EXPOSURE:
						if (mProgress < 200)
							mProgress++;
						mSeekBar.setProgress(mProgress);
						break;

					case PopupDialog.HUE:
						if (mProgress < 180)
							mProgress++;
						mSeekBar.setProgress(mProgress + 180);
						break;
						
					case PopupDialog.GAUSSIAN_BLUR:
					case PopupDialog.LENS_BLUR:
						// Blur stops at 9. It sets the step and mButtonTouch directly before
						// moving the slider, unlike the other ids.
						if (mProgress < 9)
						{
							mProgress++;
							mButtonTouch = true;
							mEffectFilter.setStep(mProgress);
							mSeekBar.setProgress(mProgress);
						}
						break;
					}
				}		
			});
		}
		
		if(id == PopupDialog.SELECT_SIZE)
		{
			// In the size popup, lifting the finger closes the popup and resets the main
			// controller's current_Dialog to -1.
			mSeekBar.setOnTouchListener(new View.OnTouchListener() 
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						mActivity.mButtonTouchMain.current_Dialog = -1;
						mCurrentDialog.cancel();
					}

					return false;
				}
			});
			
			// Replaces the earlier key listener for this popup. Enter closes it, and returning
			// false lets every key, Back included, continue to default handling.
			mSeekBar.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) 
				{
					if ((event.getAction() == KeyEvent.ACTION_DOWN))
					{
						switch (keyCode) 
						{
						case KeyEvent.KEYCODE_ENTER:
							mActivity.mButtonTouchMain.current_Dialog = -1;
							mCurrentDialog.cancel();
							break;
						}
					}
					return false;
				}				
			});
		}
	}
	
	/**
	 * Resets the image to its original drawing, returns the view to normal mode except for the
	 * size popup, and clears the activity's popup record. It then nulls the shared references,
	 * which the background loops check.
	 */
	class DissmissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) 
		{	
			if(mActivity != null && mActivity.mImageData != null)
			{
				mActivity.mImageData.setOriginalDraw();
			}

			if(mCurrentDialog.getType() != PopupDialog.SELECT_SIZE)
			{
				if(mRootView != null)
				{
					mRootView.setMode(SelectRegionView.NORMAL_MODE);
				}
			}
			
			mActivity.setActionBarTitle(R.string.app_name);
			
			if(mActivity.mCurrentPopupDialog != null)
			{
				// Cancels the popup recorded on the activity, clears that record, and resets
				// current_Dialog to -1.
				mActivity.mCurrentPopupDialog.cancel();
				mActivity.mCurrentPopupDialog = null;
				mActivity.mButtonTouchMain.current_Dialog = -1;
			}

			// Once these are null, pending workers stop at their null checks, and Back or Cancel
			// threads stop at the mCurrentDialog check.
			mRootView = null;
			mActivity = null;
			mEffectFilter = null;
			mColorFilter = null;
			mCurrentDialog = null;
			
		}
	}
	
	/**
	 * Applies the preview. onPreExecute copies the outer references into the t-fields because
	 * dismissal can null the originals. doInBackground waits for the preview threads to go idle
	 * and then commits the result.
	 */
	private class doDoneAsyncTask  extends AsyncTask<Void, Void, Void>
	{
		PhotoEditorMainActivity		tActivity = null;
		SelectRegionView 	tRootView  = null;
		EffectFilter 		tEffectFilter = null;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			// Set first, so a stop-tracking worker that has not yet started rendering quits.
			mDoneState = true;

			tActivity = mActivity;
			tRootView = mRootView;
			tEffectFilter = mEffectFilter;
			
			// Replaces any progress dialog the activity already shows with a new non-cancelable
			// one.
			if(tActivity.mProgressDialog != null)
			{
				tActivity.mProgressDialog.cancel();
				tActivity.mProgressDialog = null;
				System.gc();
			}
			
			tActivity.mProgressDialog = new ProgressDialog(mActivity);
			tActivity.mProgressDialog.setMessage(mActivity.getText(R.string.alert_dialog_please_wait));
			tActivity.mProgressDialog.setIndeterminate(true);
			tActivity.mProgressDialog.setCancelable(false);
			tActivity.mProgressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0)
		{
			while(true) {
				// Polls every 100 ms until neither preview worker is active.
				if(mPreviewIdle == false || mOnStop == true)
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				else
				{
					// Passing true applies the preview to the image before the effect filter is
					// released.
					tRootView.updateAppliedImage(true);
					tEffectFilter.destroy();
					
					if(tActivity != null && tActivity.mProgressDialog != null)
					{
						tActivity.mProgressDialog.dismiss();
					}
					mDoneState = false;

					tActivity = null;
					tRootView = null;
					// Clearing mTempTask lets a later Done click create a new task.
					mTempTask = null;
					tEffectFilter = null;
					
					break;
				}	
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
		}
	}
	
	/**
	 * Done starts disabled and turns on only once the value moves away from neutral, or at once
	 * for grayscale.
	 */
	public void setDoneButton(Button button)
	{
		mDoneButton = button;
		mDoneButton.setEnabled(false);
	}

	/**
	 * Needs setDoneButton to have been called first, because it uses mDoneButton directly.
	 */
	public void setEnableDoneButton(boolean flag)
	{
		mDoneButton.setEnabled(flag);
	}
}
