// Host stand-in: what Android does before the app's Application starts. It registers the device's
// calendar and contacts providers, then starts the app. Where Android would kill the crashed
// process, the shared test JVM only prints the crash.
package host;

import com.zensarix.social.CooApplication;

import org.robolectric.Robolectric;

public class HostApplication extends CooApplication {

	@Override
	public void onCreate() {
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler((zThread, zError) -> zError.printStackTrace());
	}
}
