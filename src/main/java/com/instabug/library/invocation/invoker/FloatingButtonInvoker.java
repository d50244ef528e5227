/*
 * Shows a draggable round button over the current activity and starts an invocation when it is
 * tapped. activate and deactivate post show and hide to the main thread, and show builds a fresh
 * container and button view and adds them to the activity's decor view. The outer fields
 * (position, screen size, button size, layout params) are shared with the inner view, which moves
 * the button by rewriting the margins of those params. A quick tap hides the button, notifies the
 * listener and records this invoker as the last one used.
 */
package com.instabug.library.invocation.invoker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import com.instabug.library.Instabug;
import com.instabug.library.InstabugState;
import com.instabug.library.R;
import com.instabug.library.invocation.InvocationListener;
import com.instabug.library.invocation.InvocationManager;
import com.instabug.library.invocation.util.InstabugFloatingButtonEdge;
import com.instabug.library.tracking.InstabugInternalTrackingDelegate;
import com.instabug.library.util.threading.PoolProvider;

/**
 * Floating Button invocation mode
 */
public class FloatingButtonInvoker implements Invoker<Void>, View.OnClickListener {

    /**
     * Listener whose onInvocationRequested is called from onClick after the button is hidden.
     */
    private InvocationListener invocation;

    /**
     * Shared with the view, whose setLayoutParams override reassigns it; null makes the next show
     * place the button at the configured edge instead of rescaling the old position.
     */
    @Nullable
    private FrameLayout.LayoutParams layoutParams;
    private int buttonSize;
    @Nullable
    private FloatingButtonView floatingButton;
    @Nullable
    private FloatingButtonContainer container;
    /**
     * Set by show and hide on the main thread and read by isActive from any caller; volatile makes
     * those writes visible across threads.
     */
    private volatile boolean shown;
    /**
     * Current button position in pixels, mirrored into the layout margins by setPosition.
     */
    int positionX;
    int positionY = 0;
    /**
     * Kept across calls to show so the old position can be rescaled when the screen size changes.
     */
    private int screenWidth;
    private int screenHeight = 0;
    /**
     * Full display width including system decorations; left at 0 below API 17.
     */
    int realScreenWidth = 0;
    int orientation = 0;
    float density;

    @SuppressLint("ERADICATE_PARAMETER_NOT_NULLABLE")
    public FloatingButtonInvoker(InvocationListener invocation) {
        this.invocation = invocation;
    }

    /**
     * Default placement: right edge, 250 pixels from the top.
     */
    public static class FloatingButtonParams {
        public InstabugFloatingButtonEdge edge = InstabugFloatingButtonEdge.RIGHT;
        public int offset = 250;
    }

    /**
     * Removes the container only when it is attached to a ViewGroup; otherwise shown stays
     * unchanged.
     */
    @MainThread
    private void hide() {
        if (container != null && container.getParent() != null && container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
            shown = false;
        }
    }

    @Override
    public void onClick(View view) {
        hide();
        invocation.onInvocationRequested();

        // set InvocationManager.getInstance().lastUsedInvoker to 'this' instance
        InvocationManager.getInstance().setLastUsedInvoker(this);
    }

    @Override
    public boolean isActive() {
        return shown;
    }

    /**
     * Posted to the main thread because hide touches the view hierarchy.
     */
    @Override
    public void deactivate() {
        PoolProvider.postMainThreadTask(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        });

    }

    /**
     * Uses the last raw touch coordinates as the top-left corner and the view size for the extent;
     * returns an empty Rect before any touch, or when either coordinate is exactly 0.
     */
    public Rect getButtonBounds() {
        if (floatingButton == null ||
                floatingButton.lastRawX == 0 || floatingButton.lastRawY == 0) {
            return new Rect();
        }

        float left = floatingButton.lastRawX;
        float top = floatingButton.lastRawY;
        float right = left + floatingButton.getWidth();
        float bottom = top + floatingButton.getHeight();

        return new Rect((int) left, (int) top, (int) right, (int) bottom);
    }

    /**
     * When enabled, both calls post to the main thread, and clearing layoutParams makes show
     * reposition from the configured edge rather than rescale; otherwise only a hide is posted.
     */
    public void reset() {
        if (Instabug.getState() == InstabugState.ENABLED) {
            deactivate();
            layoutParams = null;
            activate();
        } else {
            PoolProvider.postMainThreadTask(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            });
        }
    }

    /**
     * Does nothing when no current activity is tracked.
     */
    @Override
    public void activate() {
        final Activity activity = InstabugInternalTrackingDelegate.getInstance().getCurrentActivity();
        if (activity != null) {
            PoolProvider.postMainThreadTask(new Runnable() {
                @Override
                public void run() {
                    show(activity);
                }
            });
        }
    }

    /**
     * Must run on the main thread; each call creates new views, and earlier screen dimensions are
     * saved first so an existing position can be scaled to the new size.
     */
    @MainThread
    private void show(Activity activity) {
        container = new FloatingButtonContainer(activity);
        orientation = activity.getResources().getConfiguration().orientation;
        density = activity.getResources().getDisplayMetrics().density;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        int lastScreenWidth = screenWidth;
        int lastScreenHeight = screenHeight;
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // getRealMetrics exists only from API 17, so the real width is read only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            realScreenWidth = displayMetrics.widthPixels;
        }

        // 56 density-independent pixels; at density 2.75 this is 154 pixels.
        buttonSize = (int) (56 * density);

        floatingButton = new FloatingButtonView(activity);
        ShapeDrawable backgroundShape = new ShapeDrawable(new OvalShape());
        ShapeDrawable circleShape = new ShapeDrawable(new OvalShape());
        backgroundShape.getPaint().setColor(Instabug.getPrimaryColor());
        circleShape.getPaint().setColor(Instabug.getPrimaryColor());

        Drawable[] layers = new Drawable[2];
        layers[0] = backgroundShape;
        layers[1] = circleShape;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(0, 0, 0, 0, 0);
        // The second oval is inset 2 pixels on every side over the first, so both layers are drawn
        // in the primary color.
        layerDrawable.setLayerInset(1, 2, 2, 2, 2);
        floatingButton.setBackgroundDrawable(layerDrawable);
        Drawable drawable = activity.getResources().getDrawable(R.drawable.ibg_core_ic_floating_btn);
        assert drawable != null;
        floatingButton.setImageDrawable(drawable);
        floatingButton.setScaleType(ImageView.ScaleType.CENTER);

        // First placement: gravity and starting X follow the configured edge, and the configured
        // offset becomes the starting Y.
        if (layoutParams == null) {
            if (InvocationManager.getInstance().getCurrentInvocationSettings().getFloatingButtonParams().edge == InstabugFloatingButtonEdge.LEFT) {
                layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.LEFT | Gravity.TOP);
                floatingButton.setLayoutParams(layoutParams);

                // A negative X pushes the button 10 pixels past the left edge.
                floatingButton.setPosition(-10, InvocationManager.getInstance().getCurrentInvocationSettings().getFloatingButtonParams().offset);
            } else {
                layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.RIGHT | Gravity.TOP);
                floatingButton.setLayoutParams(layoutParams);
                // Starting X is 10 pixels beyond the screen width on the right edge.
                floatingButton.setPosition(screenWidth + 10, InvocationManager.getInstance().getCurrentInvocationSettings().getFloatingButtonParams().offset);
            }
        } else {
            // resizing according to orientation
            float scaledX = (float) (positionX * screenWidth) / lastScreenWidth;
            float scaledY = (float) (positionY * screenHeight) / lastScreenHeight;
            // Example: positionX 300 with the width going from 1080 to 1920 gives 300 * 1920 /
            // 1080 = 533.33, rounded to 533.
            positionX = Math.round(scaledX);
            positionY = Math.round(scaledY);
            layoutParams.leftMargin = positionX;
            layoutParams.rightMargin = screenWidth - positionX;
            layoutParams.topMargin = positionY;
            layoutParams.bottomMargin = screenHeight - positionY;
            floatingButton.setLayoutParams(layoutParams);
            // Animates the rescaled position back to an edge.
            floatingButton.snapToEdge();
        }


        floatingButton.setOnClickListener(this);
        floatingButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        container.addView(floatingButton);

        // The cast assumes the activity's decor view is a FrameLayout; the container fills it.
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        decorView.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shown = true;
    }


    /**
     * Full-screen layer holding the button, so hide removes both in one call.
     */
    public static class FloatingButtonContainer extends FrameLayout {

        public FloatingButtonContainer(Context context) {
            super(context);
        }

    }

    @SuppressLint("AppCompatCustomView")
    public class FloatingButtonView extends ImageButton {
        private boolean gestureEnabled = true;
        private boolean dragging = false;
        @Nullable
        private GestureDetector gestureDetector;
        @Nullable
        private MoveAnimator moveAnimator;
        private long pressTime;
        /**
         * Raw screen coordinates of the previous touch event, used to compute drag deltas.
         */
        float lastRawX;
        float lastRawY;

        public FloatingButtonView(Context context) {
            super(context);
            gestureDetector = new GestureDetector(context, new FlingListener());
            moveAnimator = new MoveAnimator();
            setId(R.id.instabug_floating_button);
        }

        /**
         * Every event is consumed; a fling ends the gesture handling with a snap, and other events
         * drive tap, drag and release.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            boolean isFling = false;

            //checking for a downward fling
            if (gestureEnabled && gestureDetector != null) {
                isFling = gestureDetector.onTouchEvent(event);
            }

            // A fling skips the action switch and does not update the last raw coordinates.
            if (isFling) {
                snapToEdge();
            } else {
                float rawX = event.getRawX();
                float rawY = event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pressTime = System.currentTimeMillis();
                        if (moveAnimator != null) {
                            moveAnimator.stopAnimation();
                        }
                        dragging = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only a release within 200 ms of the press counts as a click; any drag in
                        // between still moved the button.
                        if (System.currentTimeMillis() - pressTime < 200) {
                            performClick();
                        }
                        dragging = false;
                        snapToEdge();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (dragging) {
                            // Delta from the previous event, so moves add up into a drag.
                            float dx = rawX - lastRawX;
                            float dy = rawY - lastRawY;
                            dragBy(dx, dy);
                        }
                        break;
                }

                lastRawX = rawX;
                lastRawY = rawY;
            }
            return true;
        }

        @Override
        public void setLayoutParams(ViewGroup.LayoutParams params) {
            // Keeps the outer layoutParams field pointing at whatever params this view holds.
            layoutParams = (FrameLayout.LayoutParams) params;
            super.setLayoutParams(params);
        }

        /**
         * Chooses a target X from which half of the screen the button is in and clamps Y near the
         * bottom, then animates there.
         */
        private void snapToEdge() {
            float newX;
            float newY;
            if (InvocationManager.getInstance().getCurrentInvocationSettings().getFloatingButtonParams().edge == InstabugFloatingButtonEdge.LEFT) {
                if (positionX >= (float) screenWidth / 2) {
                    // Example: width 1080 and buttonSize 154 with positionX 600 (at least 540)
                    // gives 1080 - 154 + 10 = 936; otherwise X becomes -10.
                    newX = screenWidth - buttonSize + 10;
                } else {
                    newX = -10;
                }

                if (moveAnimator != null) {
                    // Example: height 1920 and buttonSize 154; positionY 1800 is above 1766, so Y
                    // becomes 1920 - 308 = 1612.
                    if (positionY > screenHeight - buttonSize)
                        newY = screenHeight - buttonSize * 2;
                    else
                        newY = positionY;
                    moveAnimator.animateTo(newX, newY);
                }
            } else {
                if (positionX >= (float) screenWidth / 2) {
                    newX = screenWidth + 10;
                } else {
                    // With the right-edge setting, a button left of center targets buttonSize -
                    // 10, otherwise screenWidth + 10.
                    newX = buttonSize - 10;
                }

                if (moveAnimator != null) {
                    if (positionY > screenHeight - buttonSize)
                        newY = screenHeight - buttonSize * 2;
                    else
                        newY = positionY;
                    moveAnimator.animateTo(newX, newY);
                }
            }
        }


        /**
         * Stores the position and writes all four margins from it; does nothing to the view while
         * layoutParams is null.
         */
        void setPosition(int x, int y) {
            positionX = x;
            positionY = y;
            if (layoutParams != null) {
                layoutParams.leftMargin = positionX;
                layoutParams.rightMargin = screenWidth - positionX;
                // In landscape, when the real width exceeds the usable width, 48 dp is added to
                // the right margin.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && realScreenWidth > screenWidth) {
                    layoutParams.rightMargin = (int) (layoutParams.rightMargin + 48 * density);
                }
                layoutParams.topMargin = positionY;
                layoutParams.bottomMargin = screenHeight - positionY;
                setLayoutParams(layoutParams);
            }
        }


        /**
         * Applies a drag delta to the stored position; the whole move, X included, is dropped when
         * the new Y would not exceed 50.
         */
        void dragBy(float dx, float dy) {
            float newY = positionY + dy;
            //moves that would bring the button within 50px of the top are ignored
            if (newY > 50) {
                setPosition((int) (positionX + dx), (int) newY);
            }
            // Snaps only when not dragging and the button sits within 50 pixels of the right
            // margin and within 250 pixels of mid-height.
            if (layoutParams != null && gestureEnabled && !dragging) {
                if (Math.abs(layoutParams.rightMargin) < 50 && Math.abs(layoutParams.topMargin - getContext().getResources().getDisplayMetrics().heightPixels / 2) < 250) {
                    snapToEdge();
                }
            }
        }


        /**
         * Moves the button toward a target by reposting itself on the main looper until 400 ms
         * have passed.
         */
        private class MoveAnimator implements Runnable {
            private Handler handler;
            private float targetX;
            private float targetY;
            private long startTime;

            private MoveAnimator() {
                handler = new Handler(Looper.getMainLooper());
            }

            @Override
            public void run() {
                if (getParent() != null) {
                    // Progress is elapsed time over 400 ms, capped at 1; at 100 ms the button
                    // covers a quarter of its remaining distance, and since the step is taken from
                    // the current position the motion eases out.
                    float progress = Math.min(1, (System.currentTimeMillis() - startTime) / 400f);
                    float deltaX = (targetX - positionX) * progress;
                    float deltaY = (targetY - positionY) * progress;
                    setPosition((int) (positionX + deltaX), (int) (positionY + deltaY));
                    // At progress 1 the button is placed on the target and no further frame is
                    // posted; frames stop early once the view is detached.
                    if (progress < 1) {
                        handler.post(this);
                    }
                }
            }

            /**
             * Restarts timing from now, so a new target replaces the old one.
             */
            private void animateTo(float x, float y) {
                targetX = x;
                targetY = y;
                startTime = System.currentTimeMillis();
                handler.post(this);
            }

            /**
             * Removes pending frames; called on press so a drag is not fought by an animation.
             */
            private void stopAnimation() {
                handler.removeCallbacks(this);
            }


        }

    }

    /**
     * Treats a fling as handled only when it is mostly vertical and downward.
     */
    static class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Example: moving 40 pixels sideways and 120 down counts; 100 sideways or any upward
            // move does not.
            if (Math.abs(e2.getX() - e1.getX()) < 90 && e2.getY() - e1.getY() > 90) {
                return true;
            }
            return false;
        }
    }
}
