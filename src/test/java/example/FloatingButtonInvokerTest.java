/*
 * Drives the floating button through the example activity. It checks size, margins, bounds and the
 * active flag after activation, drags, swipes, reset and a move to landscape. The params belong to
 * the singleton InvocationManager and are changed in place, so setUp restores the right edge and
 * offset 250 before each test. ExampleActivity.onCreate sets Instabug's static state back to
 * ENABLED on each start().
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.instabug.library.Instabug;
import com.instabug.library.InstabugState;
import com.instabug.library.R;
import com.instabug.library.invocation.InvocationManager;
import com.instabug.library.invocation.invoker.FloatingButtonInvoker;
import com.instabug.library.invocation.util.InstabugFloatingButtonEdge;
import com.instabug.library.tracking.InstabugInternalTrackingDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * What the floating button does, run through the example app under Robolectric's default
 * 320x470 px screen at density 1, so the button is 56 px.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingButtonInvokerTest {

    private static final int SIZE = 56;
    private static final int WIDTH = 320;
    private static final int HEIGHT = 470;

    private final FloatingButtonInvoker.FloatingButtonParams params =
            InvocationManager.getInstance().getCurrentInvocationSettings().getFloatingButtonParams();
    private ActivityController<ExampleActivity> controller;
    private ExampleActivity activity;

    @Before
    public void setUp() {
        params.edge = InstabugFloatingButtonEdge.RIGHT;
        params.offset = 250;
    }

    private void start() {
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // runToEndOfTasks advances the paused main looper's clock so that delayed tasks also run,
        // so the snap has finished when it returns.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    private View button() {
        return activity.getWindow().getDecorView().findViewById(R.id.instabug_floating_button);
    }

    private void assertHidden() {
        assertNull(button());
        assertFalse(activity.invoker.isActive());
    }

    private FrameLayout.LayoutParams margins() {
        return (FrameLayout.LayoutParams) button().getLayoutParams();
    }

    private void touch(int action, float x, float y, long time) {
        button().dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    /** A slow drag, held past 200 ms so that it is no tap, then idled until the snap ends. */
    private void drag(float fromX, float fromY, float toX, float toY) throws InterruptedException {
        long time = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, fromX, fromY, time);
        touch(MotionEvent.ACTION_MOVE, toX, toY, time + 1000);
        Thread.sleep(250);
        touch(MotionEvent.ACTION_UP, toX, toY, time + 2000);
        idle();
    }

    /** A quick swipe, done well within 200 ms. */
    private void swipe(float dx, float dy) {
        long time = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 100, 100, time);
        touch(MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, time + 20);
        touch(MotionEvent.ACTION_UP, 100 + dx, 100 + dy, time + 40);
        idle();
    }

    @Test
    public void showsAtTheConfiguredEdgeAndOffset() {
        start();
        assertTrue(activity.invoker.isActive());
        assertEquals(SIZE, button().getWidth());
        assertEquals(SIZE, button().getHeight());
        // At the right edge the button sits 10 px past the screen side, so the right margin is
        // -10; the top margin is the configured offset.
        assertEquals(-10, margins().rightMargin);
        assertEquals(250, margins().topMargin);
    }

    @Test
    public void deactivateHidesTheButton() {
        start();
        activity.invoker.deactivate();
        idle();
        assertHidden();
    }

    @Test
    public void withNoCurrentActivityNothingShows() {
        start();
        assertSame(activity, InstabugInternalTrackingDelegate.getInstance().getCurrentActivity());
        controller.pause();
        idle();
        assertNull(InstabugInternalTrackingDelegate.getInstance().getCurrentActivity());
        activity.invoker.activate();
        idle();
        assertHidden();
    }

    @Test
    public void dragMovesWithTheFingerAndSnapsToTheNearerSide() throws InterruptedException {
        start();
        long time = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 300, 260, time);
        touch(MotionEvent.ACTION_MOVE, 200, 300, time + 1000);
        // The margins shift by the finger's movement: moving 100 px left turns the right margin
        // from -10 to 90, and moving 40 px down turns the top from 250 to 290.
        assertEquals(90, margins().rightMargin);
        assertEquals(290, margins().topMargin);
        // a move that would bring the button within 50 px of the top is ignored
        touch(MotionEvent.ACTION_MOVE, 200, 60, time + 1500);
        assertEquals(290, margins().topMargin);
        // The ignored move still serves as the reference point. From (200, 60) to (100, 120) is
        // 100 px left and 60 px down, so the right margin goes from 90 to 190 and the top from 290
        // to 350.
        touch(MotionEvent.ACTION_MOVE, 100, 120, time + 1600);
        Thread.sleep(250);
        touch(MotionEvent.ACTION_UP, 100, 120, time + 2000);
        // a press held past 200 ms is no tap
        assertTrue(activity.invoker.isActive());
        assertNull(ShadowToast.getLatestToast());
        idle();
        // positionX (the right edge) is now 130, in the left half
        assertEquals(WIDTH - SIZE + 10, margins().rightMargin);
        assertEquals(350, margins().topMargin);

        drag(100, 350, 300, 350);
        assertEquals(-10, margins().rightMargin);

        // within one button of the bottom it is lifted
        drag(300, 350, 300, 440);
        assertEquals(HEIGHT - 2 * SIZE, margins().topMargin);
    }

    @Test
    public void startsAtTheLeftEdgeAndSnapsToTheNearerSide() throws InterruptedException {
        params.edge = InstabugFloatingButtonEdge.LEFT;
        params.offset = 100;
        start();
        assertEquals(-10, margins().leftMargin);
        assertEquals(100, margins().topMargin);
        drag(20, 300, 200, 300);
        // Dragging 180 px right from the left edge snaps the button to the far side, giving a left
        // margin of 274; dragging back restores -10.
        assertEquals(WIDTH - SIZE + 10, margins().leftMargin);
        drag(200, 300, 20, 300);
        assertEquals(-10, margins().leftMargin);
    }

    @Test
    public void downwardFlingSnapsAndSidewaysSwipeIsATap() {
        start();
        // Moving 100 px down and 80 px left within 40 ms keeps the button active. It snaps back to
        // the right edge, and its top moves by the full 100 px, from 250 to 350.
        swipe(-80, 100);
        assertTrue(activity.invoker.isActive());
        assertEquals(-10, margins().rightMargin);
        assertEquals(350, margins().topMargin);

        // With 200 px of sideways movement, the same quick gesture counts as a tap: the toast
        // shows and the invoker goes inactive.
        swipe(-200, 100);
        assertFalse(activity.invoker.isActive());
        assertEquals("Invocation requested", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boundsAreTheLastTouchPointPlusTheButtonSize() throws InterruptedException {
        start();
        assertTrue(activity.invoker.getButtonBounds().isEmpty());
        drag(300, 260, 290, 270);
        // After release at (290, 270), the bounds are Rect(290, 270, 346, 326), built from that
        // point and the 56 px size.
        assertEquals(new Rect(290, 270, 290 + SIZE, 270 + SIZE), activity.invoker.getButtonBounds());
    }

    @Test
    public void resetPlacesTheButtonAgainWhileEnabledAndHidesItOtherwise() throws InterruptedException {
        start();
        drag(300, 260, 100, 400);
        activity.invoker.reset();
        idle();
        assertEquals(-10, margins().rightMargin);
        assertEquals(250, margins().topMargin);

        Instabug.setState(InstabugState.DISABLED);
        // With the state DISABLED, reset leaves no button attached and the invoker inactive.
        activity.invoker.reset();
        idle();
        assertHidden();
    }

    @Test
    public void showAgainScalesThePositionToTheNewScreen() {
        start();
        activity.invoker.deactivate();
        RuntimeEnvironment.setQualifiers("+land");
        activity.invoker.activate();
        idle();
        // In landscape the expected top is 250 × 320 / 470 ≈ 170.2, which rounds to 170.
        assertEquals(Math.round(250f * WIDTH / HEIGHT), margins().topMargin);
        assertEquals(-10, margins().rightMargin);
    }
}
