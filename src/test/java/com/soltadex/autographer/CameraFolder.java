/*
 * Each call builds a new temporary folder by copying every file of stubs/sample and then rewriting
 * its camera.json as plain text. sample applies pairwise string replacements. generated first
 * calls sample, then replaces everything from the images key onward with a built list.
 * IOExceptions are rethrown as IllegalStateException, so callers need not declare them.
 */
package com.soltadex.autographer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Camera folders for the stand-in: the sample with changes, or a generated one. */
public final class CameraFolder {
	private static final File SAMPLE = new File("stubs/sample");

	private CameraFolder() {
	}

	/** A copy of the sample whose camera.json has each text replaced by the next one. */
	public static File sample(String... replacements) {
		try {
			File folder = Files.createTempDirectory("camera").toFile();
			for (File f : SAMPLE.listFiles()) {
				Files.copy(f.toPath(), new File(folder, f.getName()).toPath());
			}
			File json = new File(folder, "camera.json");
			String text = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
			// Arguments are read in pairs, target then replacement, and applied in order with
			// String.replace, so every occurrence changes. An odd count throws
			// ArrayIndexOutOfBoundsException on the last element.
			for (int i = 0; i < replacements.length; i += 2) {
				text = text.replace(replacements[i], replacements[i + 1]);
			}
			Files.write(json.toPath(), text.getBytes(StandardCharsets.UTF_8));
			return folder;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The sample's camera with count images taken every seconds seconds from 2026-11-28 09:00. */
	public static File generated(int count, int seconds) {
		StringBuilder images = new StringBuilder();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
		for (int i = 0; i < count; i++) {
			// A fresh, cleared Calendar per image makes each time exactly the start plus i *
			// seconds. With seconds = 30, image i = 3 is 90 seconds after the start.
			Calendar time = Calendar.getInstance();
			time.clear();
			time.set(2026, Calendar.NOVEMBER, 28, 9, 0, 0);
			time.add(Calendar.SECOND, i * seconds);
			// File names cycle through img1.jpg to img9.jpg via i % 9 + 1, so the tenth image (i =
			// 9) reuses img1.jpg. Entries after the first are preceded by a comma and a newline.
			images.append(i == 0 ? "" : ",\n").append(String.format(Locale.ROOT,
					"{\"file\": \"img%d.jpg\", \"dt\": \"%s\", \"lat\": 51.5, \"lon\": -0.12}", i % 9 + 1, format.format(time.getTime())));
		}
		// The text ends with "]}", so it must replace the last key of the object.
		String json = "\"images\": [" + images + "]}";
		File folder = sample();
		try {
			File file = new File(folder, "camera.json");
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			// Everything before the "images" key is kept, so the sample's other camera fields stay
			// as they are.
			Files.write(file.toPath(), (text.substring(0, text.indexOf("\"images\"")) + json).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return folder;
	}
}
