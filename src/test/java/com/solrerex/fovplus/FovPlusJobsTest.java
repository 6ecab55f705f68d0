/*
 * Starts the client the way Launcher does: initializeMods runs every client entrypoint listed in
 * each fabric.mod.json, then a client is built on a temporary game folder already holding a saved
 * FOV of 150. The ordered tests share gameDir and fov and poll the disk through await and read,
 * checking that 150 is restored and labelled and that a change to 180 is recorded. saveOnExit runs
 * Launcher in a separate JVM, types 90, ends input, and checks the file once the process has
 * exited.
 */
package com.solrerex.fovplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import net.minecraft.class_310;
import net.minecraft.class_7172;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Launcher;

// The mod as the stand-in launcher joins it: loaded from fabric.mod.json into a running client.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FovPlusJobsTest {
	private static Path gameDir;
	private static class_7172<Integer> fov;

	@BeforeAll
	static void startGame() throws Exception {
		// Game folders stay under target/, since the mod's exit hook writes into them after the tests.
		gameDir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "game");
		// Written before initializeMods and before the client exists, so the saved value is
		// already on disk when the entrypoints run.
		Files.writeString(gameDir.resolve("fovplus200_last.txt"), "150");
		Launcher.initializeMods();
		// The constructor also makes this client the one method_1551 returns.
		fov = new class_310(gameDir.toFile()).field_1690.method_42474();
	}

	@Test
	@Order(1)
	void loadWidenAndRestoreSavedFov() throws Exception {
		// The options codec starts at 30..110, and method_1640 leaves out a refused value, so
		// "fov:150" appears only once the range reaches 150.
		await(() -> read(gameDir.resolve("options.txt")).contains("fov:150"));
		assertEquals(150, fov.method_41753());
		// The label joins the option name and value, so 150 gives "FOV: 150".
		assertEquals("FOV: 150", fov.field_37864.apply(150).toString());
	}

	@Test
	@Order(2)
	void recordEachChange() throws Exception {
		// Order 2 relies on the restored 150 from order 1.
		await(() -> fov.method_41753() == 150);
		// 180 is above the starting maximum of 110 and is refused unless the range was widened.
		fov.method_41748(180);
		await(() -> read(gameDir.resolve("fovplus200_last.txt")).equals("180"));
	}

	@Test
	void saveOnExit() throws Exception {
		Path childDir = Files.createTempDirectory(Path.of("target"), "game");
		Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), "standin.Launcher", childDir.toString())
			.redirectErrorStream(true).redirectOutput(childDir.resolve("game.log").toFile()).start();
		// Closing the stream after 90 gives end of input, which ends Launcher's read loop and the
		// process.
		try (OutputStream typed = game.getOutputStream()) {
			typed.write("90\n".getBytes(StandardCharsets.UTF_8));
		}
		// waitFor returns false if the child is still running after 30 seconds.
		assertTrue(game.waitFor(30, TimeUnit.SECONDS));
		assertEquals("90", read(childDir.resolve("fovplus200_last.txt")));
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// 200 tries at 50 ms each give the 10 seconds in the message.
		for (int tries = 0; !condition.getAsBoolean(); tries++) {
			assertTrue(tries < 200, "not within 10 seconds");
			Thread.sleep(50);
		}
	}

	static String read(Path file) {
		try {
			return Files.readString(file, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any failure, a missing file included, reads as "", so a polled check just fails and
			// polling continues.
			return "";
		}
	}
}
