/*
 * On creation, registers activity tracking, enables the SDK and builds a floating button invoker
 * whose listener shows a toast. Each resume then activates the invoker and each pause deactivates
 * it.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.instabug.library.Instabug;
import com.instabug.library.InstabugState;
import com.instabug.library.invocation.invoker.FloatingButtonInvoker;
import com.instabug.library.tracking.InstabugInternalTrackingDelegate;

/**
 * The app's part: it tracks its activities, enables the SDK and shows the floating button while
 * it is resumed.
 */
public class ExampleActivity extends Activity {

    FloatingButtonInvoker invoker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InstabugInternalTrackingDelegate.init(getApplication());
        Instabug.setState(InstabugState.ENABLED);
        invoker = new FloatingButtonInvoker(
                () -> Toast.makeText(this, "Invocation requested", Toast.LENGTH_SHORT).show());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs after super.onResume(), which dispatches onActivityResumed, so the tracking
        // delegate already holds this activity; with no tracked activity, activate shows nothing.
        invoker.activate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        invoker.deactivate();
    }
}
