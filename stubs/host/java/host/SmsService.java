// Host stand-in for the phone's SMS service, which Robolectric lacks: splits a text into the parts
// one SMS carries (160 characters, or 153 each when it takes several); sending is recorded by
// Robolectric's own SmsManager shadow, which this extends.
package host;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

@Implements(SmsManager.class)
public class SmsService extends ShadowSmsManager {

	@Implementation
	protected ArrayList<String> divideMessage(String zText) {
		ArrayList<String> parts = new ArrayList<>();
		int size = zText.length() <= 160 ? 160 : 153;
		for (int i = 0; i < zText.length(); i += size)
			parts.add(zText.substring(i, Math.min(zText.length(), i + size)));
		return parts;
	}
}
