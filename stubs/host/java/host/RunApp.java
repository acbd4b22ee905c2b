// Host stand-in: starts the app as Android's launcher does, under Robolectric, against the
// replacement backend (stubs/server) on 127.0.0.1 with the app's development switches. It
// launches the launcher activity, follows it to the screen it opens, saves that screen as a PNG under target/
// and prints the path and the screen's visible texts. Run: see README.
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensarix.social.Start;
import com.zensarix.social.http.DataApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.CooServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

	@Test
	public void start() throws Exception {
		CooServer server = CooServer.start(Integer.getInteger("coo.port", 0));
		DataApiManager.PRODUCTION = false;
		DataApiManager.RELEASE_BUILD = false;
		System.setProperty("coo.server", server.url());
		Activity start = Robolectric.buildActivity(Start.class).setup().get();
		Intent next = Shadows.shadowOf(start).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File png = new File("target/" + screen.getClass().getSimpleName() + ".png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + screen.getClass().getName() + " saved as " + png);
		printTexts(root);
	}

	static void printTexts(View zView) {
		if (zView.getVisibility() != View.VISIBLE)
			return;
		if (zView instanceof TextView && ((TextView) zView).getText().length() > 0)
			System.out.println("  " + ((TextView) zView).getText());
		if (zView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) zView).getChildCount(); i++)
				printTexts(((ViewGroup) zView).getChildAt(i));
	}
}
