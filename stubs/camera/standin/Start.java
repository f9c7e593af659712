package standin;

import com.soltadex.autographer.MainActivity;
import com.soltadex.autographer.device.AutographerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The start (stubs/): runs the app in its host, Robolectric, with the camera stand-in serving a
 * folder (-Dcamera=DIR, stubs/sample by default). It does the host's part, launches MainActivity,
 * lets the camera connect to the socket the app listens on, runs the looper until the home screen
 * shows the connected camera or asks for the PIN, prints the screen and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		// Robolectric writes a line to stderr for each broadcast; the start prints only the screen.
		System.setErr(new PrintStream(OutputStream.nullOutputStream()));
		File folder = new File(System.getProperty("camera", "stubs/sample"));
		Camera camera = Camera.load(folder);
		Phone phone = new Phone(camera);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		phone.runUntil(() -> phone.service.getState() == AutographerService.STATE_LISTENING, 10000);
		System.out.println("Listening for the camera (" + folder + ")");
		camera.connect();
		boolean settled = phone.runUntil(() -> phone.service.getState() == AutographerService.STATE_TRUSTING
				|| phone.service.getState() == AutographerService.STATE_CONNECTED
				&& home.findViewById(com.soltadex.autographer.R.id.connectLayout).getVisibility() == android.view.View.VISIBLE
				&& ((android.widget.TextView) home.findViewById(com.soltadex.autographer.R.id.deviceName)).length() > 0, 20000);
		phone.runUntil(() -> false, 500);
		System.out.println("Service state: " + AutographerService.stateName(phone.service.getState()) + (settled ? "" : " (timed out)"));
		if (phone.service.getState() == AutographerService.STATE_TRUSTING) {
			System.out.println("The camera does not know this phone: the home screen asks for its PIN.");
		}
		System.out.println("Home screen shows:");
		System.out.print(Phone.screenText(home));
	}
}
