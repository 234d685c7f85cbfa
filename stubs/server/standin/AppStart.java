/*
 * The start command's launcher: Robolectric is the app's host here. It starts the business
 * server stand-in, lets Robolectric create SysApp and launch MainActivity, the launcher, follows
 * the screen that MainActivity opens and prints what that screen shows.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtatra.spdkeyb.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	public static void main(String[] args) {
		BusinessServer server = BusinessServer.start();
		Result result = JUnitCore.runClasses(AppStart.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Activity screen = open(Robolectric.buildActivity(MainActivity.class));
		Intent next = shadowOf(screen).getNextStartedActivity();
		while (screen.isFinishing() && next != null) {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = open(Robolectric.buildActivity(cls, next));
			next = shadowOf(screen).getNextStartedActivity();
		}
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	/** As Android does, an activity that finishes in onCreate is not started or resumed. */
	public static Activity open(ActivityController<? extends Activity> controller) {
		controller.create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
