package ru.beldavo.rtuprototype;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start (mvn -q test -Dtest=Start): the stand-in servers come up, the launcher starts
 * the app, and the screen a person then sees is printed and saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Rule
	public final ExternalResource servers = AppHost.servers();

	@Test
	public void start() throws Exception {
		Activity screen = AppHost.follow(AppHost.launch(), 3000);
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : AppHost.texts(screen)) {
			System.out.println("  " + text);
		}
		AppHost.screenshot(screen, new File("target/screen.png"));
	}
}
