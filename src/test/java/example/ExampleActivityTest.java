/*
 * Builds the example activity through create, start and resume, then runs queued main-thread tasks
 * so the button is attached to the decor view. It taps the button and checks three results: the
 * listener's toast appears, the button is removed, and the manager records this invoker as the
 * last used one.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.instabug.library.R;
import com.instabug.library.invocation.InvocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Test
    public void tapOnTheButtonReachesTheListener() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        View button = decor.findViewById(R.id.instabug_floating_button);
        assertNotNull(button);

        long now = SystemClock.uptimeMillis();
        // The down and up events share one point and are 50 ms apart, so the gesture is a quick
        // tap with no movement.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Runs the tasks the tap posted to the main looper, so the toast and the removal have
        // happened before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Invocation requested", ShadowToast.getTextOfLatestToast());
        assertNull(decor.findViewById(R.id.instabug_floating_button));
        assertSame(activity.invoker, InvocationManager.getInstance().getLastUsedInvoker());
    }
}
