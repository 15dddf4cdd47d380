/*
 * Changes the inherited model's field of view by a multiplier, capped at 90, and applies the
 * change only while the controller is enabled; start and stop do nothing.
 */
package com.belbera.astroguru.control;

import android.util.Log;

import com.belbera.astroguru.base.VisibleForTesting;
import com.belbera.astroguru.util.MiscUtil;

/**
 * 负责控制天文相机的张角。
 *
 */

public class ZoomController extends AbstractController {


  private static final String tag = MiscUtil.getTag(ZoomController.class);

  @VisibleForTesting
  public static final float MAX_ZOOM_OUT = 90;

  @Override
  public void start() {
    // Do nothing
  }

  /**
   * 放大一个倍数
   *  望远镜缩放功能
   *
   * @param zoomFactor 对当前场视角的乘数.
   */
  public void zoomBy(float zoomFactor) {
    // Only the upper bound is enforced: a field of view of 60 with factor 2 gives 120, which is
    // clamped to 90, while factor 0.5 gives 30.
    applyFieldOfView(Math.min(model.getFieldOfView() * zoomFactor, MAX_ZOOM_OUT));
  }

  /**
   * 更改相机的视场。
   * 这里是视场的缩放功能
   * @param fieldOfView 新视场
   */
  private void applyFieldOfView(float fieldOfView) {
    if (!enabled) {
      return;
    }

    Log.d(tag, "Setting field of view to " + fieldOfView);
    model.setFieldOfView(fieldOfView);
  }

  @Override
  public void stop() {
    // Do nothing
  }
}
