/*
 * Keeps one ServiceController per class name in a static map, cleared when the application
 * changes; pump drains the shadow's start and stop queues into it.
 */
package standin;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the part of Android's host that Robolectric leaves out: Robolectric only records
 * startService/stopService, and binds nothing by itself. This runs the services the app starts
 * (one instance per class, as Android does) and serves the bound ones, and keeps the shadow ActivityManager's
 * running services current, as getRunningServices answers on Android. Call pump() (or settle(),
 * advance()) after each step that may start a service.
 */
public class ServiceHost {
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private static int startId;
	private static Application application;

	/** A new test brings a new application: the services of the last one are gone, as in a new process. */
	private static void follow() {
		if (application != RuntimeEnvironment.getApplication()) {
			running.clear();
			startId = 0;
			application = RuntimeEnvironment.getApplication();
		}
	}

	@SuppressWarnings("unchecked")
	private static ServiceController<? extends Service> controller(String className, Intent intent) {
		follow();
		ServiceController<? extends Service> c = running.get(className);
		if (c == null) {
			try {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(className), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			running.put(className, c);
			publish();
		}
		return c;
	}

	/** Hands the running services to the shadow ActivityManager. */
	private static void publish() {
		Application app = RuntimeEnvironment.getApplication();
		List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
		for (String className : running.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, className);
			infos.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
	}

	/** The running instance of a service class, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T get(Class<T> cls) {
		follow();
		ServiceController<? extends Service> c = running.get(cls.getName());
		return c == null ? null : (T) c.get();
	}

	/** Lets the app bind these services: each gets its instance's onBind binder. */
	@SafeVarargs
	public static void serveBinds(Class<? extends Service>... classes) {
		Application app = RuntimeEnvironment.getApplication();
		for (Class<? extends Service> cls : classes) {
			Intent intent = new Intent(app, cls);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
					controller(cls.getName(), intent).get().onBind(intent));
		}
	}

	/** Delivers every pending startService and stopService; true when there was any. */
	public static boolean pump() {
		follow();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		boolean any = false;
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			// startId counts across all services here, unlike Android, where each service's start
			// ids begin at 1.
			controller(intent.getComponent().getClassName(), intent).withIntent(intent).startCommand(0, ++startId);
			any = true;
		}
		while ((intent = app.getNextStoppedService()) != null) {
			// A stop destroys the service here even while the app holds a binding to it, unlike
			// Android, which keeps a bound service alive until its clients unbind.
			ServiceController<? extends Service> c = running.remove(intent.getComponent().getClassName());
			if (c != null) {
				c.destroy();
				publish();
			}
			any = true;
		}
		return any;
	}

	/** Runs the main looper's due tasks and the services they start until nothing is left. */
	public static void settle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (pump());
	}

	/** Lets time pass on the main looper, 100 ms at a time, settling after each step. */
	public static void advance(Duration duration) {
		for (long ms = 0; ms < duration.toMillis(); ms += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			settle();
		}
		settle();
	}
}
