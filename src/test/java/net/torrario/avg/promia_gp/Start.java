/*
 * Runs the game under Robolectric so a person can play it from the command line. It can first seed
 * the app's files folder from a data directory, then launches a Driver and plays the steps given
 * in a system property in order. A shot step saves screenshots under target/shots and prints the
 * status, and stop() ends the run after the last step.
 */
package net.torrario.avg.promia_gp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Starts the game for a person: mvn -q -Pstart test -Dstart.steps="..." [-Dstart.data=DIR].
 * Left out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// An empty value, the default, skips seeding and starts from whatever the files folder
		// holds.
		String data = System.getProperty("start.data", "");
		if (!data.isEmpty()) {
			final Path from = new File(data).toPath();
			try (Stream<Path> files = Files.walk(from)) {
				// Files.walk gives each folder before its contents, so a folder is created before
				// files are copied into it; the root itself relativizes to "" and maps onto
				// filesDir.
				for (Path p : (Iterable<Path>) files::iterator) {
					// the purchase state is the store's to give, not the start's
					if (from.relativize(p).toString().equals("authentication.dat")) continue;
					Path to = Driver.filesDir().toPath().resolve(from.relativize(p).toString());
					if (Files.isDirectory(p)) Files.createDirectories(to);
					else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Driver d = new Driver();
		d.serverRoot = new File("stubs/server");
		d.help = true;
		d.realTime = true;
		d.launch();
		// Steps are split on ";" and then on whitespace, so "frames 20; tap 600 172; shot title"
		// gives three steps; an unset property yields one empty step, handled by case "".
		for (String step : System.getProperty("start.steps", "").split(";")) {
			String[] w = step.trim().split("\\s+");
			switch (w[0]) {
			case "frames": d.frames(Integer.parseInt(w[1])); break;
			case "tap": d.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
			case "long": d.longPress(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
			// Missing arguments throw ArrayIndexOutOfBoundsException and non-numbers throw
			// NumberFormatException, which end the run.
			case "swipe": d.swipe(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])); break;
			case "key": d.key(Integer.parseInt(w[1])); break;
			case "dialog": d.dialog(w[1]); break;
			case "dialogtap": d.dialogTap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
			case "restart": d.restart(); break;
			case "shot":
				// A showing dialog has its own window, so it is saved to a second file with a
				// -dialog suffix.
				Driver.shot(d.avg.getWindow().getDecorView(), new File("target/shots/" + w[1] + ".png"));
				if (Driver.dialog() != null) {
					Driver.shot(Driver.dialog().getWindow().getDecorView(), new File("target/shots/" + w[1] + "-dialog.png"));
				}
				System.out.println(w[1] + ": " + d.status());
				break;
			case "": break;
			default: throw new IllegalArgumentException("unknown step: " + step);
			}
		}
		d.stop();
	}
}
