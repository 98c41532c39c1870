/*
 * Stand-in for the part of an app's start that Robolectric's host skips: on a device the process
 * creates the content providers its manifest declares before Application.onCreate, and androidx.startup's
 * InitializationProvider runs the initializers listed in its meta-data there (profileinstaller's among
 * them). Robolectric creates a manifest provider only when something first asks for its authority. This
 * shadow of Instrumentation.callApplicationOnCreate (registered in src/test/resources/robolectric.properties)
 * creates them first, as the device's process start does, then lets the application's onCreate run.
 */
package stubs;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import androidx.startup.AppInitializer;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

@Implements(Instrumentation.class)
public class ShadowAppStart extends ShadowInstrumentation {

	@Implementation
	protected void callApplicationOnCreate(Application app) throws Exception {
		// Every test here is a new process on a device, but this JVM keeps androidx.startup's
		// record of the initializers it already ran; a new process starts it empty.
		Field instance = AppInitializer.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
		if (pkg.providers != null) {
			for (ProviderInfo info : pkg.providers) {
				// attachInfo runs the provider's onCreate and the authority is registered, as
				// ActivityThread.installProvider does.
				Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
			}
		}
		app.onCreate();
	}
}
