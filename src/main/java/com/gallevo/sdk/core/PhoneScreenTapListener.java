package com.gallevo.sdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.gallevo.sdk.data.PhoneScreenTap;

/**
 * Records a {@link PhoneScreenTap} with the display rotation and the current time for every touch
 * on the {@link View} this listener is attached to.
 */
public class PhoneScreenTapListener implements View.OnTouchListener {
  private Context context;
  private View view;

  public static Context getContext(PhoneScreenTapListener listener) {
    return listener.context;
  }

  /**
   * Constructor to initialize the object
   *
   * @param context Context
   */
  public PhoneScreenTapListener(Context context) {
    // Stores the application context so the listener does not keep an activity alive.
    this.context = context.getApplicationContext();
  }

  /**
   * @param v View on which the user triggered touch event.
   * @param event MotionEvent
   * @return always false, so the touch is not consumed
   */
  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouch(final View v, final MotionEvent event) {
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    // Rotation falls back to 0 when there is no window manager.
    int rotation = windowManager != null ? windowManager.getDefaultDisplay().getRotation() : 0;
    boolean success = true;
    // A touch at exactly (0, 0) is recorded as unsuccessful, not dropped.
    if (event.getX() == 0 && event.getY() == 0) {
      success = false;
    }
    long timestampLocal = Clock.now();

    final PhoneScreenTap phoneScreenTap =
        new PhoneScreenTap(timestampLocal, rotation, success);

    // Storing the point is posted to a handler so the touch callback does not wait on the data
    // collector.
    ZdHandlers.post(
        context,
        new Runnable() {
          @Override
          public void run() {
            new TouchTapTask(PhoneScreenTapListener.this, phoneScreenTap).run();
            SdkLogger.verbose("PhoneScreenTapListener", "onTouch", "Detected Tap " + phoneScreenTap.toString());
          }
        });

    // Returning false leaves the touch for the view's own handling.
    return false;
  }
}
