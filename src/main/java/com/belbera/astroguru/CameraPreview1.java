/*
 * Shows a camera's live preview on a SurfaceView and manages the Camera it is given: the
 * constructor registers the view as its own surface callback and caches the supported preview and
 * picture sizes. surfaceCreated binds the camera to the surface. Each surfaceChanged runs
 * applyPreviewSize, which stops the preview, chooses sizes, writes parameters through
 * configureCameraParameters and determineSize, restarts the preview and fires the ready callback.
 * surfaceDestroyed releases the camera through stop, and restoring saved state releases it as
 * well. mCamera is shared by all these steps and becomes null once released, so the public
 * callback setters check it first.
 */
package com.belbera.astroguru;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Parcelable;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class CameraPreview1 extends SurfaceView implements
		SurfaceHolder.Callback
{
	/**
	 * Static switch for the verbose size logging; while it is false, none of the Log.v calls run.
	 */
	private static boolean debugEnabled = false;

	/**
	 * Incremented around each surfaceChanged call and read only by the check inside
	 * applyPreviewSize.
	 */
	private int configureDepth = 0;
	/**
	 * A negative centerX means no center was set, so adjustSurfaceLayoutSize leaves the margins
	 * alone; setCenterPosition replaces it.
	 */
	private int centerX = -1;
	private int centerY;

	private LayoutMode layoutMode;
	PreviewReadyCallback previewReadyCallback = null;

	protected Camera mCamera;
	/**
	 * Loaded once in the constructor; applyPreviewSize removes a size from it when startPreview
	 * fails with that size, so it can shrink to empty.
	 */
	protected List<Camera.Size> mPreviewSizeList;
	protected List<Camera.Size> mPictureSizeList;
	/**
	 * Written by applyPreviewSize and reset to null when starting the preview fails;
	 * getPreviewSize returns it.
	 */
	protected Camera.Size mPreviewSize;
	protected Camera.Size mPictureSize;
	protected Activity mActivity;
	protected boolean mSurfaceConfiguring = false;

	private SurfaceHolder surfaceHolder;

	public interface PreviewReadyCallback {
		public void onPreviewReady();
	}

	public enum LayoutMode {
		FitToParent, // Scale to the size that no side is larger than the parent
		NoBlank // Scale to the size that no side is smaller than the parent
	};

	public CameraPreview1(Activity activity, Camera camera, LayoutMode mode) {
		super(activity);
		try {

			mActivity = activity;
			layoutMode = mode;

			surfaceHolder = getHolder();
			surfaceHolder.addCallback(this);

			// Push-buffer surface type, needed for camera preview on older platform versions and
			// ignored on newer ones.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			mCamera = camera;

			// Reading parameters here means a failing or null camera is caught below and reported
			// with the activity, leaving the size lists null.
			Camera.Parameters parameters = camera.getParameters();
			mPreviewSizeList = parameters.getSupportedPreviewSizes();
			mPictureSizeList = parameters.getSupportedPictureSizes();
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandler exception = new ExceptionHandler();
			ExceptionHandler.handleException(e, mActivity);
		}
	}

	private void applyPreviewSize(int displayWidth, int displayHeight) {
		// The preview is stopped first because the camera's preview size cannot be changed while
		// it runs.
		mCamera.stopPreview();
		Camera.Parameters parameters = null;
		try {
			parameters = mCamera.getParameters();
		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean isPortrait = isPortrait();
		// mSurfaceConfiguring is false unless set elsewhere, so this block runs on each call and
		// replaces mPreviewSize and mPictureSize with fresh choices for the new surface size.
		if (mSurfaceConfiguring == false) {
			Camera.Size previewSize = determinePreviewSize(isPortrait, displayWidth,
					displayHeight);
			Camera.Size pictureSize = determinePictureSize(previewSize);
			if (debugEnabled) {
				Log.v("CameraPreviewSample", "Desired Preview Size - w: "
						+ displayWidth + ", h: " + displayHeight);
			}
			mPreviewSize = previewSize;
			mPictureSize = pictureSize;
			if (mSurfaceConfiguring && configureDepth <= 1) {
				return;
			}
		}

		try {
			// The size actually written to the camera comes from determineSize inside this call,
			// not from the mPreviewSize chosen above.
			configureCameraParameters(parameters);
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandler exception = new ExceptionHandler();
			ExceptionHandler.handleException(e, getContext());
		}
		mSurfaceConfiguring = false;

		try {
			mCamera.startPreview();
		} catch (Exception e) {
			Log.w("CameraPreviewSample", "Failed to start preview: "
					+ e.getMessage());
			ExceptionHandler exception = new ExceptionHandler();
			ExceptionHandler.handleException(e, mActivity);
			try {
				// The size that failed is dropped from the list and mPreviewSize is cleared, so a
				// later determinePreviewSize chooses among the rest; once the list is empty the
				// user sees the cantStartPreview toast.
				mPreviewSizeList.remove(mPreviewSize);
			} catch (Exception exce) {
				exce.printStackTrace();
				ExceptionHandler exception1 = new ExceptionHandler();
				ExceptionHandler.handleException(e, getContext());
			}
			mPreviewSize = null;
			if (mPreviewSizeList.size() <= 0) {
				// No preview size supported, give up.
				Toast.makeText(
						mActivity,
						getContext().getResources().getString(
								R.string.cantStartPreview), Toast.LENGTH_LONG)
						.show();
				Log.w("CameraPreviewSample", "Gave up starting preview");
			}
		}

		// The ready callback fires whether or not startPreview succeeded.
		if (null != this.previewReadyCallback) {
			previewReadyCallback.onPreviewReady();
		}
	}

	/**
	 * Resizes this view so the preview keeps its aspect ratio in the available area and reports
	 * whether the layout params changed. In portrait the camera's sides swap, so a 1280x720
	 * preview becomes 720 wide by 1280 high; with 1080x1800 available, factH is 1.40625 and factW
	 * is 1.5. FitToParent takes 1.40625 for a 1012x1800 layout, while NoBlank takes 1.5 for
	 * 1080x1920, which overflows the height.
	 */
	protected boolean adjustSurfaceLayoutSize(Camera.Size previewSize,
			boolean portrait, int availableWidth, int availableHeight) {
		float tmpLayoutHeight;
		float tmpLayoutWidth;
		if (portrait) {
			tmpLayoutHeight = previewSize.width;
			tmpLayoutWidth = previewSize.height;
		} else {
			tmpLayoutHeight = previewSize.height;
			tmpLayoutWidth = previewSize.width;
		}

		float factH;
		float factW;
		float fact;
		factH = availableHeight / tmpLayoutHeight;
		factW = availableWidth / tmpLayoutWidth;
		if (layoutMode == LayoutMode.FitToParent) {
			// Select smaller factor
			if (factH < factW) {
				fact = factH;
			} else {
				fact = factW;
			}
		} else {
			if (factH < factW) {
				fact = factW;
			} else {
				fact = factH;
			}
		}

		// The cast assumes the parent is a FrameLayout, whose layout params carry the margins used
		// for centering.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();

		int layoutHeight = (int) (tmpLayoutHeight * fact);
		int layoutWidth = (int) (tmpLayoutWidth * fact);
		if (debugEnabled) {
			Log.v("CameraPreviewSample", "Preview Layout Size - w: "
					+ layoutWidth + ", h: " + layoutHeight);
			Log.v("CameraPreviewSample", "Scale factor: " + fact);
		}

		boolean layoutChanged;
		if ((layoutWidth != this.getWidth())
				|| (layoutHeight != this.getHeight())) {
			layoutParams.height = layoutHeight;
			layoutParams.width = layoutWidth;
			// With a center set, the margins put the resized view's middle on that point; for
			// example, center 540,900 with a 1012x1800 layout gives a left margin of 34 and a top
			// margin of 0.
			if (centerX >= 0) {
				layoutParams.topMargin = centerY - (layoutHeight / 2);
				layoutParams.leftMargin = centerX - (layoutWidth / 2);
			}
			
			this.setLayoutParams(layoutParams);
			layoutChanged = true;
		} else {
			layoutChanged = false;
		}

		return layoutChanged;
	}

	protected void configureCameraParameters(Camera.Parameters cameraParams) {
		// Rotates the displayed preview by 90 degrees on every call, whatever the orientation.
		mCamera.setDisplayOrientation(90);
		try {

			if (mCamera == null || cameraParams == null) {
				ExceptionHandler exception = new ExceptionHandler();
				ExceptionHandler.handleException(new Exception(
						"Camera is null!!"), getContext());
				return;
			}

			Camera.Size size = determineSize(cameraParams);
			// Preview and picture get the same dimensions, both taken from determineSize.
			cameraParams.setPreviewSize(size.width, size.height);
			cameraParams.setPictureSize(size.width, size.height);
			if (debugEnabled) {
				Log.v("CameraPreviewSample", "Preview/Picture Actual Size - w: "
						+ size.width + ", h: " + size.height);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandler exception = new ExceptionHandler();
			ExceptionHandler.handleException(e, getContext());
		}

		try {
			// A rejected parameter set is reported without rethrowing, so the caller still tries
			// to start the preview.
			mCamera.setParameters(cameraParams);
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandler exception = new ExceptionHandler();
			ExceptionHandler.handleException(e, getContext(), false);
		}

	}

	/**
	 * Returns the picture size equal to the preview size if one exists. Otherwise it scans the
	 * picture list like determinePreviewSize, keeping widths up to 1600: the first size wider than
	 * 500 is taken, and afterwards only a 1280-wide size with a closer aspect ratio replaces it.
	 * The result is null when nothing qualifies.
	 */
	protected Camera.Size determinePictureSize(Camera.Size previewSize) {
		Camera.Size retSize = null;
		for (Camera.Size size : mPictureSizeList) {
			if (size.equals(previewSize)) {
				return size;
			}
		}

		if (debugEnabled) {
			Log.v("CameraPreviewSample", "Same picture size not found.");
		}

		// if the preview size is not supported as a picture size
		float reqRatio = ((float) previewSize.width) / previewSize.height;
		float curRatio, deltaRatio;
		float deltaRatioMin = Float.MAX_VALUE;

		for (Camera.Size size : mPictureSizeList) {
			try {
				if (size.width > 1600) {
					continue;
				}

				curRatio = ((float) size.width) / size.height;
				deltaRatio = Math.abs(reqRatio - curRatio);
				if (deltaRatio < deltaRatioMin && size.width == 1280) {
					deltaRatioMin = deltaRatio;
					retSize = size;
				} else if (retSize == null && size.width > 500) {
					deltaRatioMin = deltaRatio;
					retSize = size;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionHandler exception = new ExceptionHandler();
				ExceptionHandler.handleException(e, getContext());
			}
		}

		return retSize;
	}

	/**
	 * Chooses a supported preview size for a surface of reqWidth by reqHeight, with the sides
	 * swapped in portrait. Sizes wider than 1600 are skipped, the first size wider than 500 is
	 * kept, and only a 1280-wide size with a strictly closer ratio replaces it. Example: a
	 * portrait 1080x1920 surface asks for ratio 1920/1080, about 1.78; from 1920x1080, 1280x720
	 * and 640x480, the first is skipped and 1280x720 wins with difference 0.
	 */
	protected Camera.Size determinePreviewSize(boolean portrait, int reqWidth,
			int reqHeight) {
		// Meaning of width and height is switched for preview when portrait.
		int reqPreviewWidth; // requested width in terms of camera hardware
		int reqPreviewHeight; // requested height in terms of camera hardware
		if (portrait) {
			reqPreviewWidth = reqHeight;
			reqPreviewHeight = reqWidth;
		} else {
			reqPreviewWidth = reqWidth;
			reqPreviewHeight = reqHeight;
		}

		if (debugEnabled) {
			Log.v("CameraPreviewSample", "Listing all supported preview sizes");
			for (Camera.Size size : mPreviewSizeList) {
				Log.v("CameraPreviewSample", "  w: " + size.width + ", h: "
						+ size.height);
			}
			Log.v("CameraPreviewSample", "Listing all supported picture sizes");
			for (Camera.Size size : mPictureSizeList) {
				Log.v("CameraPreviewSample", "  w: " + size.width + ", h: "
						+ size.height);
			}
		}

		// Pick the preview size with the closest aspect-ratio
		float reqRatio = ((float) reqPreviewWidth) / reqPreviewHeight;
		float curRatio, deltaRatio;
		float deltaRatioMin = Float.MAX_VALUE;
		Camera.Size retSize = null;
		for (Camera.Size size : mPreviewSizeList) {
			try {
				curRatio = ((float) size.width) / size.height;
				if (size.width > 1600) {
					continue;
				}

				deltaRatio = Math.abs(reqRatio - curRatio);
				// A 1280-wide size can win even as the first candidate, since any difference beats
				// the initial maximum.
				if (deltaRatio < deltaRatioMin && size.width == 1280) {
					deltaRatioMin = deltaRatio;
					retSize = size;
				} else if (retSize == null && size.width > 500) {
					deltaRatioMin = deltaRatio;
					retSize = size;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionHandler exception = new ExceptionHandler();
				ExceptionHandler.handleException(e, getContext());
			}
		}

		// Null when no size up to 1600 wide is either 1280 wide or wider than 500.
		return retSize;
	}

	/**
	 * Picks the size written to the camera for both preview and picture, aiming for 16:9. It
	 * starts from the camera's preferred video preview size, which may be null, and that size's
	 * distance from 16:9 is the bar to beat. A supported picture size up to 1800 wide replaces it
	 * only if strictly closer and also a supported preview size; for example, a preferred 640x480
	 * is about 0.44 away, so a 1280x720 in both lists wins. The result must be a supported picture
	 * size, otherwise 640x480 is returned, and a null camera yields null.
	 */
	public Camera.Size determineSize(Camera.Parameters cameraParams) {

		if (mCamera == null) {
			ExceptionHandler exception = new ExceptionHandler();
			ExceptionHandler.handleException(new Exception("Camera not found!"),
					getContext());
			return null;
		}

		if (cameraParams == null) {
			ExceptionHandler exception = new ExceptionHandler();
			ExceptionHandler.handleException(new Exception("Params are null!!"),
					getContext());

			// With no parameters to check against, the 640x480 fallback is returned directly.
			return mCamera.new Size(640, 480);
		}

		Camera.Size retSize = null;
		try {
			retSize = cameraParams.getPreferredPreviewSizeForVideo();
			// Pick the size closest to a 16:9 aspect-ratio
			List<Camera.Size> sizeList = cameraParams.getSupportedPreviewSizes();

			float curRatio;
			// Stays at this very large value when there is no preferred size, so any qualifying
			// size beats it.
			float deltaRatioMin = Integer.MAX_VALUE;
			float deltaRatio;
			if (retSize != null) {
				float reqRatio = ((float) retSize.width) / retSize.height;
				deltaRatioMin = Math.abs(16f / 9f - reqRatio);
			}
			for (Camera.Size size : cameraParams.getSupportedPictureSizes()) {
				try {
					if (size.width > 1800) {
						continue;
					}
					curRatio = ((float) size.width) / size.height;
					deltaRatio = Math.abs(16f / 9f - curRatio);
					if (deltaRatio < deltaRatioMin) {
						if (sizeList.contains(size)) {
							deltaRatioMin = deltaRatio;
							retSize = size;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandler exception = new ExceptionHandler();
					ExceptionHandler.handleException(e, getContext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandler exception = new ExceptionHandler();
			ExceptionHandler.handleException(e, getContext());
		}

		Camera.Size defaultSize = mCamera.new Size(640, 480);
		if (retSize != null) {
			// Check if the camera supports the size.
			if (cameraParams != null
					&& !cameraParams.getSupportedPictureSizes().contains(
							retSize)) {
				retSize = defaultSize;
			}
		}

		if (retSize == null) {
			retSize = defaultSize;
		}

		return retSize;
	}

	public Camera.Size getPreviewSize() {
		return mPreviewSize;
	}

	public boolean isPortrait() {
		// Based on the activity's current configuration rather than on this view's dimensions.
		return (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Restoring saved state releases the camera and backs out of the activity, so the preview
		// never resumes from saved state.
		super.onRestoreInstanceState(state);
		try {
			if (mCamera != null) {
				mCamera.release();
			}
			stop();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			mActivity.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandler exception = new ExceptionHandler();
			ExceptionHandler.handleException(e, getContext());
		}
	}

	public void setCenterPosition(int x, int y) {
		centerX = x;
		centerY = y;
	}

	public void setOnPreviewReady(PreviewReadyCallback cb) {
		previewReadyCallback = cb;
	}

	public void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
		// Both callback setters do nothing once the camera has been released or if it was never
		// set.
		if (null == mCamera) {
			return;
		}
		mCamera.setOneShotPreviewCallback(callback);
	}

	public void setPreviewCallback(Camera.PreviewCallback callback) {
		if (null == mCamera) {
			return;
		}
		mCamera.setPreviewCallback(callback);
	}

	public void stop() {
		if (null == mCamera) {
			return;
		}

		// mCamera becomes null only after stopPreview and release both succeed; if either fails,
		// the field keeps its value and the error is reported.
		try {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		} catch (Exception e) {
			ExceptionHandler exception = new ExceptionHandler();
			ExceptionHandler.handleException(e, mActivity, false);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Wraps applyPreviewSize so any exception from it is reported and the depth count is
		// restored afterwards.
		configureDepth++;
		try {
			applyPreviewSize(width, height);
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandler exception = new ExceptionHandler();
			ExceptionHandler.handleException(e, mActivity, false);
		}
		configureDepth--;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Binds the camera output to this view's surface, and an IOException releases and
			// drops the camera. A null camera makes this call throw into the generic branch, which
			// then backs out of the activity.
			mCamera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			ExceptionHandler exception = new ExceptionHandler();
			ExceptionHandler.handleException(e, mActivity);
			mCamera.release();
			mCamera = null;
		} 
		catch(Exception e)
		{
			ExceptionHandler exception = new ExceptionHandler();
			ExceptionHandler.handleException(e, mActivity, false);
			if(mCamera == null)
			{
				try {
					mActivity.onBackPressed();
				} catch (Exception e1) {
					e1.printStackTrace();
					ExceptionHandler exception1 = new ExceptionHandler();
					ExceptionHandler.handleException(e, mActivity);
				}

			}
			e.printStackTrace();

		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing here leaves mCamera null, so a later surfaceCreated on this view backs out of
		// the activity.
		this.stop();
	}
}
