/*
 * Draws a rotated hand photo as a base layer and reveals an overlay bitmap over it strip by strip
 * for several named animations. setAnimation chooses the animation and starting offset, a
 * setCurrentBitmap overload supplies the overlay, and onDraw then keeps redrawing itself through
 * invalidate, sleeping each frame and growing offset until the overlay covers the view height.
 * When a reveal ends, depending on the animation, the overlay becomes the new base hand, a looping
 * GIF loading view is added to the container, or an upload broadcast is sent. Two setCurrentBitmap
 * overloads also paint straight onto the surface holder's canvas outside onDraw.
 */
package com.belbera.astroguru;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbera.astroguru.detection.impl.Point;
import com.hipmob.gifanimationdrawable.GifAnimationDrawable;

import java.io.File;
import java.io.FileInputStream;

/**
 * Canvas to display the animated hand.
 */
public class AnimateView extends SurfaceView {
	/**
	 * Animation that is running.
	 */
	private String currentAnimation;
	/**
	 * Whether this canvas has animation running.
	 */
	private boolean animationRunning = false;
	/**
	 * Offset (used while animating)
	 */
	private int offset;
	
	

	/**
	 * The currently drawn bitmap.
	 */
	private Bitmap currentBitmap;
	/**
	 * The original hand bitmap that doesn't move with the line.
	 */
	private Bitmap handBitmap;
	/**
	 * Loading dialog.
	 */
	private ProgressDialog loadingDialog;
	
	private GifAnimationDrawable loadingDrawable;
	private ImageView loadingView;
	private RelativeLayout container;
	/**
	 * Whether this view is showing loading screen.
	 */
	private boolean loading = false;

	public AnimateView(Context context, File handFile, final RelativeLayout container) {
		super(context);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inScaled false keeps the decoded pixel size free of density scaling; inMutable asks
			// for a bitmap that can be drawn on.
			options.inScaled = false;
			options.inMutable = true;
			FileInputStream in = new FileInputStream(handFile.getAbsolutePath());
			// We will draw this bitmap every time as base
			handBitmap = BitmapFactory.decodeStream(in, null, options);
			Matrix matrix = new Matrix();
			// A 90 degree rotation swaps the dimensions, so a 4000x3000 photo becomes a 3000x4000
			// bitmap.
			matrix.postRotate(90);
			handBitmap = Bitmap.createBitmap(handBitmap, 0, 0, handBitmap.getWidth(), handBitmap.getHeight(), matrix, false);
			in.close();
			
		} catch(Exception ex) {
			ex.printStackTrace();
			ExceptionHandler exhandler=new ExceptionHandler();
			exhandler.handleException(ex, context);
		}
		// SurfaceView does not run onDraw by default; clearing this flag lets each invalidate()
		// lead to another onDraw frame.
		setWillNotDraw(false);
		this.container = container;
	}
	
	public Bitmap getBitmap() {
		return currentBitmap;
	}
	
	public String getCurrentAnimation() {
		return currentAnimation;
	}
	
	public Bitmap getHandBitmap() {
		return handBitmap;
	}
	
	// Loading animation is running
	public void hideLoading() {
		try{			
			// If showLoading never created the view, this throws and goes to the handler, but
			// loading is still cleared below.
			loadingView.setVisibility(View.GONE);			
		}catch(Exception ex){
			ExceptionHandler exhandler=new ExceptionHandler();
			exhandler.handleException(ex, getContext());
		}
		 	
		loading = false;
	}
	
	public boolean isAnimationRunning() {
		return animationRunning;
	}

	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Point screenSize = getScreenSize(getContext());

		Paint paint = new Paint();
		if (handBitmap != null) {
			// The base hand is stretched to the full view on every frame before any overlay strip.
			Rect rect = new Rect(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(handBitmap, null, rect, paint);
		}
		// No animation set: only the hand is drawn
		if (currentAnimation == null) {
			setAnimationRunning(false);
			return;
		}

		// Every path through onDraw resets this to false at its end, so it reads true only between
		// setAnimation and the end of a drawn frame.
		setAnimationRunning(true);
		if (currentAnimation != null && (currentAnimation.equals("slide") || 
				currentAnimation.equals("alongY") || 
				currentAnimation.equals("alongYFateLine")) && currentBitmap != null) {
			// Top-down reveal: offset in view pixels is scaled to bitmap rows, e.g. bitmap height
			// 2000, view height 1000, offset 250 gives source rows 0 to 500 drawn into view rows 0
			// to 250.
			Rect srcrect = new Rect(0, 0, currentBitmap.getWidth(), offset * currentBitmap.getHeight() / getHeight());
				Rect dstrect = new Rect(0, 0, getWidth(), offset);
				canvas.drawBitmap(currentBitmap, srcrect, dstrect, paint);
				// The sleep runs on the thread calling onDraw and sets the frame pace, about 57 to
				// 60 ms per step.
				try {
					if (currentAnimation.equals("alongY"))
						Thread.sleep(57);
					else if (currentAnimation.equals("alongYFateLine"))
						Thread.sleep(60);
					else
						Thread.sleep(60);
				} catch (InterruptedException e) {
					ExceptionHandler exhandler=new ExceptionHandler();
					exhandler.handleException(e, getContext());
					e.printStackTrace();
				}
				// The check uses screen height / 97 while the step is /101 for slide and /82
				// otherwise; with a 1940 pixel screen that is 20, 19 and 23, so a final step can
				// pass the view height before the next frame snaps it back.
				if ((offset + (screenSize.getY() / 97)) < getHeight()) {
					if (currentAnimation.equals("slide"))
						offset += screenSize.getY() / 101;
					else
						offset += screenSize.getY() / 82;
					
					invalidate();
				} else {
					// The finish takes two frames: first offset snaps to the view height and the
					// full overlay is redrawn, then the frame with offset at the height runs the
					// end actions and stops requesting redraws.
					if (offset != getHeight()) {
						offset = getHeight();
						// Show full hand once
						invalidate();
					} else {
						// Final state
						if (currentAnimation.equals("slide"))
							showLoading();
						// Keep the full hand image
						if (currentAnimation.equals("alongY"))
							setHandBitmap(currentBitmap);
					}
				}
		} else if (currentAnimation.equals("alongX") && currentBitmap != null) {
			// A loading view left by an earlier slide reveal is hidden as soon as this animation
			// draws.
			if (loading) {
				hideLoading(); // Eventhough progress bar was shown to user, it is getting dismissed
			}
				// Reveal from the bottom upwards
				Rect srcrect = new Rect(0, currentBitmap.getHeight() - (offset * currentBitmap.getHeight() / getHeight()), currentBitmap.getWidth(), currentBitmap.getHeight());
				// Bottom-up reveal: the destination strip grows upward from the view's bottom
				// edge, matched by the bottom slice of the bitmap.
				Rect dstrect = new Rect(0, getHeight() - offset, getWidth(), getHeight());
				canvas.drawBitmap(currentBitmap, srcrect, dstrect, paint);
				try {
					Thread.sleep(52);
				} catch (InterruptedException e) {
					e.printStackTrace();
					ExceptionHandler exhandler=new ExceptionHandler();
					exhandler.handleException(e, getContext());
				}

				// Here check and step both use screen height / 82, e.g. 20 pixels on a 1640 pixel
				// screen.
				if ((offset + (screenSize.getY() / 82)) < getHeight()) {
					offset += screenSize.getY() / 82;
					invalidate();
				} else {
					// The overlay is adopted as the base hand only when the final offset is below
					// 70% of the view width, e.g. under 756 for a 1080 pixel wide view; otherwise
					// the last frame does nothing further.
					if (offset < (getWidth() * 7) / 10) {
					offset = getHeight();
					// Keep the full hand image
					setHandBitmap(currentBitmap);
					}
				}
		} else if (currentAnimation != null && currentAnimation.equals("alongXNeg") && currentBitmap != null) {
			if (loading) {
				hideLoading(); // Eventhough progress bar was shown to user, it is getting dismissed
			}
				// Same top-down strip as slide, but with a fixed step and no snap of offset to the
				// full height.
				Rect srcrect = new Rect(0, 0, currentBitmap.getWidth(), offset * currentBitmap.getHeight() / getHeight());
				Rect dstrect = new Rect(0, 0, getWidth(), offset);
				canvas.drawBitmap(currentBitmap, srcrect, dstrect, paint);
				try {
					Thread.sleep(52);
				} catch (InterruptedException e) {
					ExceptionHandler exhandler=new ExceptionHandler();
					exhandler.handleException(e, getContext());
					e.printStackTrace();
				}
				if ((offset + (screenSize.getY() / 82)) < getHeight()) {
					offset += screenSize.getY() / 82;
					invalidate();
				} else {
					if (offset < (getWidth() * 7) / 10) {
					// Keep the full hand image
					setHandBitmap(currentBitmap);
					}
				}
		}
		
		setAnimationRunning(false);
	}

	/**
	 * Sets the current animation.
	 * @param animation
	 */
	public void setAnimation(String animation) {
		// Name, running flag and offset reset change under the same lock as setAnimationRunning;
		// offset 0 starts the reveal from the view's edge.
		synchronized (this) {
		animationRunning = true;
		currentAnimation = animation;
		offset = 0;
		}
	}
	
	public void setAnimationRunning(boolean running) {
		synchronized (this) {
			animationRunning = running;
		}
	}

	/**
	 * Sets the current bitmap.
	 * @param bmp
	 * @param s
	 * @param e
	 */
	public void setCurrentBitmap(Bitmap bmp, float s, float e) { // Region of bmp from s to e
		// lockCanvas returns null while the surface is not ready; the bitmap is then only stored
		// for later onDraw frames.
		Canvas canvas = getHolder().lockCanvas();
		if (canvas != null) {
			synchronized (getHolder()) {
				// s and e are fractions of the height, e.g. 0.25 to 0.5 with a 2000 row bitmap and
				// 1000 pixel view copies rows 500 to 1000 into view rows 250 to 500.
				Rect srcrect = new Rect(0, (int)(s * bmp.getHeight()), bmp.getWidth(), (int)(e * bmp.getHeight()));
				Rect dstrect = new Rect(0, (int)(s * getHeight()), getWidth(), (int)(e * getHeight()));
				canvas.drawBitmap(bmp, srcrect, dstrect, new Paint());
			}
			getHolder().unlockCanvasAndPost(canvas);
		}
		currentBitmap = bmp;
	}
	
	public void setHandBitmap(Bitmap bitmap) {
		// Later onDraw frames draw this bitmap as the stretched base layer.
		handBitmap = bitmap;
		
		// For the "alongY" animation, ask for the image upload
		if (getCurrentAnimation() != null && getCurrentAnimation().equals("alongY") && bitmap != null) {
			
			try{
			Intent i=new Intent("android.intent.action.TRIGGER_UPLOAD");
			getContext().sendBroadcast(i);
			}catch(Exception e){
				e.printStackTrace();
				ExceptionHandler exhandler=new ExceptionHandler();
				exhandler.handleException(e, getContext());
			}
		}
	}
	
	public void showLoading() {
		try{
			loadingDrawable = new GifAnimationDrawable(getResources().openRawResource(R.drawable.loading));
			// Not one-shot, so the GIF loops until the view is hidden.
			loadingDrawable.setOneShot(false);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// -1 is the value RelativeLayout uses to switch a verb rule such as centering on.
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			loadingView = new ImageView(getContext().getApplicationContext());
			loadingView.setLayoutParams(layoutParams);
			loadingView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			loadingView.setImageDrawable(loadingDrawable);
			// Each call adds a new view to the container; hideLoading hides only the one stored
			// most recently.
			container.addView(loadingView);
			loadingDrawable.start();
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionHandler exhandler=new ExceptionHandler();
				exhandler.handleException(e, getContext());
			}	
		// Set even if the view setup above threw, so the next alongX or alongXNeg frame still
		// calls hideLoading.
		loading = true;
		
		// Thread that hides the loading after 15 seconds (created but not started)
		new Thread(new Runnable(){
		    public void run() {
		    	try {
					Thread.sleep(15000);
					if (loadingDialog != null)
						hideLoading();
				} catch (InterruptedException e) {
					ExceptionHandler exhandler=new ExceptionHandler();
					exhandler.handleException(e, getContext());
				}
		    }
		});		
	}
	
	private Point getScreenSize(Context context) {
		// Screen size in pixels sets the animation step sizes, while strip bounds use the view's
		// own width and height.
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		android.graphics.Point size = new android.graphics.Point();
		display.getSize(size);
		
		return new Point(size.x, size.y);
	}

	/**
	 * Sets the current animation.
	 * @param animation
	 * @param offset fraction of the screen height to start from
	 */
	public void setAnimation(String animation, double offset) {
		animationRunning = true;
		currentAnimation = animation;
		// The start is a fraction of screen height, e.g. 0.5 on a 1920 pixel screen starts the
		// reveal at 960.
		this.offset = (int) (offset * getScreenSize(getContext()).getY());
	}

	/**
	 * Sets the current bitmap.
	 * @param currentBitmap
	 */
	public void setCurrentBitmap(Bitmap currentBitmap) {
		this.currentBitmap = currentBitmap;
		// Redraw through onDraw, which starts or continues the current animation with this
		// overlay.
		invalidate();
	}
	
	public void setCurrentBitmap(Bitmap bmp, int alpha) {
		Canvas canvas = getHolder().lockCanvas();
		if (canvas != null) {
			synchronized (getHolder()) {
				// This whole-view rect is the destination; the bitmap is scaled to fill it, with
				// alpha from 0 (invisible) to 255 (opaque).
				Rect src = new Rect(0, 0, getWidth(), getHeight());
				Paint paint = new Paint();
				paint.setAlpha(alpha);
				canvas.drawBitmap(bmp, null, src, paint);
			} 
			getHolder().unlockCanvasAndPost(canvas);
		}
		currentBitmap = bmp;
	}
}
