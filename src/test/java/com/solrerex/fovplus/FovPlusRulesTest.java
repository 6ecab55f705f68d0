/*
 * Builds a client on a temporary folder and calls the entrypoint's private steps by name through
 * reflection on one shared instance, after requiring tryPatch to return true. The parameterized
 * test clears the static RESTORED flag and restores from a written file. 500 clamps to 200, 10
 * clamps to 30, and "" or "abc" leave the preset 70. The callback test passes records shaped like
 * each constructor and expects each shape back with its maximum raised to 200, or a class_7174
 * when no shape matches.
 */
package com.solrerex.fovplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntSupplier;
import net.minecraft.class_310;
import net.minecraft.class_7172;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

// The rules the jobs rest on, called on the mod's own steps without its patcher thread.
class FovPlusRulesTest {
	private static final FovPlusEntrypoint MOD = new FovPlusEntrypoint();
	private static Path gameDir;
	private static class_7172<Integer> fov;

	@BeforeAll
	static void patchGame() throws Exception {
		gameDir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "game");
		fov = new class_310(gameDir.toFile()).field_1690.method_42474();
		assertEquals(true, call("tryPatch"));
	}

	@ParameterizedTest
	@CsvSource({"500, 200", "10, 30", "'', 70", "abc, 70"})
	void savedFovIsClampedAndUnreadableRestoresNothing(String saved, int restored) throws Exception {
		// 70 is accepted by either range, so an unreadable file visibly leaves it unchanged.
		fov.method_41748(70);
		Files.writeString(gameDir.resolve("fovplus200_last.txt"), saved);
		Field once = FovPlusEntrypoint.class.getDeclaredField("RESTORED");
		once.setAccessible(true);
		((AtomicBoolean) once.get(null)).set(false);
		call("restoreSavedFovSafely");
		assertEquals(restored, fov.method_41753());
	}

	@Test
	void callbacksAreRebuiltInEachConstructorShape() throws Exception {
		// Min 30 is kept while the supplied max 110 and the cap 110 both become 200.
		SupplierShape supplier = (SupplierShape) call("buildReplacementCallbacks", new SupplierShape(30, () -> 110, 110));
		assertEquals("30 200 200", supplier.min + " " + supplier.max.getAsInt() + " " + supplier.cap);

		// Only max changes. The capped flag stays true.
		BooleanShape bool = (BooleanShape) call("buildReplacementCallbacks", new BooleanShape(30, 110, true));
		assertEquals("30 200 true", bool.min + " " + bool.max + " " + bool.capped);

		// A plain Object matches neither shape and gets a class_7174 whose codec takes 200 but
		// refuses 201.
		class_7172.class_7174 fallback = assertInstanceOf(class_7172.class_7174.class, call("buildReplacementCallbacks", new Object()));
		assertTrue(fallback.codec().apply(200).isPresent() && fallback.codec().apply(201).isEmpty());
	}

	record SupplierShape(int min, IntSupplier max, int cap) {
	}

	record BooleanShape(int min, int max, boolean capped) {
	}

	/**
	 * Picks the first declared method with that name, whatever its parameter types, and invokes it
	 * on MOD. A failure inside the step arrives wrapped in InvocationTargetException.
	 */
	static Object call(String step, Object... args) throws Exception {
		for (Method method : FovPlusEntrypoint.class.getDeclaredMethods()) {
			if (method.getName().equals(step)) {
				method.setAccessible(true);
				return method.invoke(MOD, args);
			}
		}
		throw new NoSuchMethodException(step);
	}
}
