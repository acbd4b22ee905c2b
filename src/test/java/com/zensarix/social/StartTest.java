/*
 * Checks where the launcher activity leads. With no stored user it starts the intro pages and
 * finishes, and the last intro page leads to the log-on screen. With a user set on the application
 * it goes straight to MainActivity. Robolectric only records started activities, so each screen is
 * built from the intent the previous one started.
 */
package com.zensarix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zensarix.social.activities.Intro;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.objects.user;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

	@Test
	public void loggedOutStartShowsIntroPagesThenTheLogOnScreen() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		Intent intro = shadowOf(start).getNextStartedActivity();
		assertEquals(Intro.class.getName(), intro.getComponent().getClassName());
		assertTrue(start.isFinishing());

		Intro pages = Robolectric.buildActivity(Intro.class, intro).setup().get();
		assertEquals("Create Secure Groups", ((TextView) pages.findViewById(R.id.intro_text)).getText().toString());
		Button next = pages.findViewById(R.id.intro_next);
		// After two taps the button on the last page reads Sign In. The looper is idled first,
		// then a third tap leaves the intro.
		next.performClick();
		next.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sign In", next.getText().toString());
		next.performClick();

		Intent main = shadowOf(pages).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The visible create-account control shows that MainActivity opened on the log-on screen.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.logon_create).getVisibility());
		assertNotNull(activity.findViewById(R.id.logon_signin));
	}

	@Test
	public void loggedInStartOpensTheMainScreen() {
		user me = new user();
		// Only an id and a first name are set, which is enough for Start to treat the app as
		// logged in.
		me.mUserID = 5;
		me.mFirstName = "Ann";
		CooApplication.getInstance().setAppUser(me);

		Start start = Robolectric.buildActivity(Start.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}
}
