/*
 * Widens the client's field-of-view option to 30..200 and keeps its value across restarts. A
 * daemon thread finds the option through reflection, swaps its range callbacks, codec and label
 * getter, and then clamps the current value. Once that succeeds, the thread restores the value
 * saved in a small text file and polls once a second, rewriting the file whenever the value
 * changes. A shutdown hook writes the value once more. PATCHED gates the restore and the polling,
 * and RESTORED limits the restore to one run.
 */
package com.solrerex.fovplus;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;

import net.fabricmc.api.ClientModInitializer;

/**
 * All game access goes through classes, fields and methods looked up by name at run time, so any
 * lookup can fail; most failures are caught and then logged or ignored.
 */
public final class FovPlusEntrypoint implements ClientModInitializer {
	/**
	 * MIN_FOV and MAX_FOV bound both the replacement callbacks and clamp, so clamp(250) gives 200
	 * and clamp(10) gives 30.
	 */
	private static final int MIN_FOV = 30;
	private static final int MAX_FOV = 200;
	/**
	 * Set only by patchLoop after tryPatch returns true; patchAndMonitor reads it to decide
	 * whether the restore and the polling run.
	 */
	private static final AtomicBoolean PATCHED = new AtomicBoolean(false);
	/**
	 * Flipped by compareAndSet, so the restore can act only once even if it is called again.
	 */
	private static final AtomicBoolean RESTORED = new AtomicBoolean(false);
	/**
	 * A bare file name; getSaveFilePath resolves it next to the options file when it can.
	 */
	private static final String SAVE_FILE_NAME = "fovplus200_last.txt";

	@Override
	public void onInitializeClient() {
		// Patching runs off the calling thread and retries, because tryPatch returns false until
		// the client, its options and the option object can all be reached.
		Thread patchThread = new Thread(this::patchAndMonitor, "FOVPlus200-Patcher");
		// As a daemon, the thread does not keep the JVM alive, although monitorLoop otherwise
		// loops until interrupted.
		patchThread.setDaemon(true);
		patchThread.start();

		// The hook catches a change made after the last one-second poll of monitorLoop.
		Runtime.getRuntime().addShutdownHook(new Thread(this::persistCurrentFovSafely, "FOVPlus200-Save"));

		System.out.println("[FOV+ 200] loaded");
	}

	private void patchAndMonitor() {
		patchLoop();
		// The restore runs only after a successful patch, so the saved value is set after the
		// range has been replaced.
		if (PATCHED.get()) {
			restoreSavedFovSafely();
			monitorLoop();
		}
	}

	private void patchLoop() {
		int attempts = 0;
		// 240 tries with a 500 ms pause give roughly two minutes, plus the time spent inside
		// tryPatch, before the thread gives up.
		while (attempts < 240) {
			if (PATCHED.get()) {
				return;
			}

			try {
				if (tryPatch()) {
					PATCHED.set(true);
					System.out.println("[FOV+ 200] patched vanilla FOV slider to 200");
					return;
				}
			} catch (Throwable t) {
				System.out.println("[FOV+ 200] patch retry failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the loop ends; PATCHED stays false, so
				// patchAndMonitor neither restores nor polls.
				Thread.currentThread().interrupt();
				return;
			}
			attempts++;
		}

		if (!PATCHED.get()) {
			System.out.println("[FOV+ 200] could not find the vanilla FOV option to patch");
		}
	}

	private void monitorLoop() {
		// Null means nothing has been written in this run, so the first readable value is always
		// written.
		Integer lastWritten = null;
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// The option is fetched again on each pass, since getFovOption can put a new
				// object into the options field.
				Object fovOption = getFovOption();
				if (fovOption != null) {
					Integer value = getCurrentFov(fovOption);
					if (value != null) {
						int clamped = clamp(value);
						// Comparing an Integer with an int unboxes, so values are compared, not
						// references; reads of 70, 70 and 90 cause two writes.
						if (lastWritten == null || lastWritten != clamped) {
							writeSavedFov(clamped);
							lastWritten = clamped;
						}
					}
				}
			} catch (Throwable ignored) {
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Each missing step returns false, which patchLoop treats as "not ready, retry".
	 */
	private boolean tryPatch() throws Exception {
		Object client = getMinecraftClient();
		if (client == null) {
			return false;
		}

		Object gameOptions = getGameOptions(client);
		if (gameOptions == null) {
			return false;
		}

		Object fovOption = getFovOption(gameOptions);
		if (fovOption == null) {
			return false;
		}

		return patchSimpleOption(fovOption);
	}

	// Swaps the option's value-range callbacks for ones spanning MIN_FOV..MAX_FOV.
	private boolean patchSimpleOption(Object fovOption) throws Exception {
		Class<?> simpleOptionClass = Class.forName("net.minecraft.class_7172");
		Field callbacksField = simpleOptionClass.getDeclaredField("field_37865");
		callbacksField.setAccessible(true);

		// Null callbacks return false, so patchLoop keeps retrying.
		Object currentCallbacks = callbacksField.get(fovOption);
		if (currentCallbacks == null) {
			return false;
		}

		Object replacementCallbacks = buildReplacementCallbacks(currentCallbacks);
		if (replacementCallbacks == null) {
			System.out.println("[FOV+ 200] unsupported callbacks class: " + currentCallbacks.getClass().getName());
			return false;
		}

		// The codec and the label are patched after the callbacks, and the codec is taken from the
		// new callbacks object.
		callbacksField.set(fovOption, replacementCallbacks);
		patchCodec(simpleOptionClass, fovOption, replacementCallbacks);
		patchTextGetter(simpleOptionClass, fovOption);

		// Re-setting the value moves it into the new range; a stored 250 becomes 200.
		Integer currentValue = getCurrentFov(fovOption);
		if (currentValue != null) {
			setCurrentFov(fovOption, clamp(currentValue));
		}

		return true;
	}

	/**
	 * Tries constructor shapes on the current callbacks class in a fixed order: (int, IntSupplier,
	 * int), then (int, int, boolean), then (int, int), then a nested class looked up by name. It
	 * returns null only when that nested class is missing.
	 */
	private Object buildReplacementCallbacks(Object currentCallbacks) throws Exception {
		Class<?> callbacksClass = currentCallbacks.getClass();

		for (Constructor<?> constructor : callbacksClass.getDeclaredConstructors()) {
			Class<?>[] parameters = constructor.getParameterTypes();
			if (parameters.length == 3
				&& parameters[0] == int.class
				&& IntSupplier.class.isAssignableFrom(parameters[1])
				&& parameters[2] == int.class) {
				constructor.setAccessible(true);
				// The supplier always returns MAX_FOV, so the upper bound does not vary.
				return constructor.newInstance(MIN_FOV, (IntSupplier) () -> MAX_FOV, MAX_FOV);
			}
		}

		for (Constructor<?> constructor : callbacksClass.getDeclaredConstructors()) {
			Class<?>[] parameters = constructor.getParameterTypes();
			if (parameters.length == 3
				&& parameters[0] == int.class
				&& parameters[1] == int.class
				&& parameters[2] == boolean.class) {
				constructor.setAccessible(true);
				// The boolean is copied from the old callbacks so that setting survives the swap.
				boolean capped = extractBoolean(currentCallbacks, false);
				return constructor.newInstance(MIN_FOV, MAX_FOV, capped);
			}
		}

		for (Constructor<?> constructor : callbacksClass.getDeclaredConstructors()) {
			Class<?>[] parameters = constructor.getParameterTypes();
			if (parameters.length == 2
				&& parameters[0] == int.class
				&& parameters[1] == int.class) {
				constructor.setAccessible(true);
				return constructor.newInstance(MIN_FOV, MAX_FOV);
			}
		}

		try {
			Class<?> dynamicClamping = Class.forName("net.minecraft.class_7172$class_7174");
			try {
				Constructor<?> constructor = dynamicClamping.getDeclaredConstructor(int.class, int.class, boolean.class);
				constructor.setAccessible(true);
				boolean capped = extractBoolean(currentCallbacks, false);
				return constructor.newInstance(MIN_FOV, MAX_FOV, capped);
			} catch (NoSuchMethodException ignored) {
				// If this constructor is missing too, the NoSuchMethodException escapes to
				// patchLoop, where it is logged and retried.
				Constructor<?> constructor = dynamicClamping.getDeclaredConstructor(int.class, int.class);
				constructor.setAccessible(true);
				return constructor.newInstance(MIN_FOV, MAX_FOV);
			}
		} catch (ClassNotFoundException ignored) {
			return null;
		}
	}

	/**
	 * Returns the first non-static boolean field among the declared fields of the runtime class,
	 * or defaultValue when there is none or reading it fails.
	 */
	private boolean extractBoolean(Object callbacks, boolean defaultValue) {
		try {
			for (Field field : callbacks.getClass().getDeclaredFields()) {
				if (field.getType() == boolean.class && !Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					return field.getBoolean(callbacks);
				}
			}
		} catch (Throwable ignored) {
		}

		return defaultValue;
	}

	private void patchCodec(Class<?> simpleOptionClass, Object fovOption, Object replacementCallbacks) {
		try {
			Field codecField = simpleOptionClass.getDeclaredField("field_38279");
			codecField.setAccessible(true);

			Method codecMethod;
			try {
				// comp_675 is tried first and codec only if comp_675 is missing; any other failure
				// skips the codec patch without undoing the callbacks swap.
				codecMethod = replacementCallbacks.getClass().getDeclaredMethod("comp_675");
			} catch (NoSuchMethodException ignored) {
				codecMethod = replacementCallbacks.getClass().getDeclaredMethod("codec");
			}

			codecMethod.setAccessible(true);
			Object codec = codecMethod.invoke(replacementCallbacks);
			codecField.set(fovOption, codec);
		} catch (Throwable t) {
			System.out.println("[FOV+ 200] codec patch skipped: " + t.getClass().getSimpleName());
		}
	}

	private void patchTextGetter(Class<?> simpleOptionClass, Object fovOption) {
		try {
			Field optionTextField = simpleOptionClass.getDeclaredField("field_38280");
			optionTextField.setAccessible(true);
			// The option's text is read once and captured by the new getter.
			Object optionText = optionTextField.get(fovOption);

			Field textGetterField = simpleOptionClass.getDeclaredField("field_37864");
			textGetterField.setAccessible(true);

			// The formatter is looked up on class_315 with a (text, int) signature.
			Class<?> textClass = Class.forName("net.minecraft.class_2561");
			Method valueTextFactory = Class.forName("net.minecraft.class_315")
				.getDeclaredMethod("method_41782", textClass, int.class);
			valueTextFactory.setAccessible(true);

			// If the formatting call throws, the label falls back to the plain option text.
			Function<Integer, Object> textGetter = value -> {
				try {
					// A null receiver means the formatter is invoked as a static method.
					return valueTextFactory.invoke(null, optionText, value);
				} catch (Throwable ignored) {
					return optionText;
				}
			};

			// If any lookup above fails, the original getter stays in place and only a log line is
			// printed.
			textGetterField.set(fovOption, textGetter);
		} catch (Throwable t) {
			System.out.println("[FOV+ 200] text getter patch skipped: " + t.getClass().getSimpleName());
		}
	}

	private Object getMinecraftClient() throws Exception {
		Class<?> minecraftClientClass = Class.forName("net.minecraft.class_310");
		// The accessor is invoked with a null receiver as a static method; callers treat a null
		// result as "client not ready".
		Method getInstance = minecraftClientClass.getDeclaredMethod("method_1551");
		return getInstance.invoke(null);
	}

	private Object getGameOptions(Object client) throws Exception {
		// getDeclaredField searches only the runtime class of the client, not its superclasses.
		Field optionsField = client.getClass().getDeclaredField("field_1690");
		optionsField.setAccessible(true);
		return optionsField.get(client);
	}

	/**
	 * Walks the whole client, options and option chain for callers that hold no options object:
	 * the poller and the shutdown hook.
	 */
	private Object getFovOption() throws Exception {
		Object client = getMinecraftClient();
		if (client == null) {
			return null;
		}

		Object gameOptions = getGameOptions(client);
		if (gameOptions == null) {
			return null;
		}

		return getFovOption(gameOptions);
	}

	/**
	 * Returns the field's object only when its class name matches exactly. A Number gives null.
	 * Any other object is replaced by what method_42474 builds, but only if that result has the
	 * matching class; otherwise the result is null.
	 */
	private Object getFovOption(Object gameOptions) throws Exception {
		Class<?> gameOptionsClass = Class.forName("net.minecraft.class_315");
		Field fovField = gameOptionsClass.getDeclaredField("field_1826");
		fovField.setAccessible(true);

		Object fovOption = fovField.get(gameOptions);
		if (fovOption == null) {
			return null;
		}

		// An exact name match, not instanceof, so a subclass takes the rebuild path.
		if ("net.minecraft.class_7172".equals(fovOption.getClass().getName())) {
			return fovOption;
		}

		if (fovOption instanceof Number) {
			return null;
		}

		try {
			Method createFovOption = gameOptionsClass.getDeclaredMethod("method_42474");
			createFovOption.setAccessible(true);
			Object replacementOption = createFovOption.invoke(gameOptions);

			if (replacementOption != null && "net.minecraft.class_7172".equals(replacementOption.getClass().getName())) {
				// Writing the new object back makes later lookups find it instead of the old
				// value.
				fovField.set(gameOptions, replacementOption);
				return replacementOption;
			}
		} catch (NoSuchMethodException ignored) {
			return null;
		}

		return null;
	}

	/**
	 * Turns any failure into null, which every caller reads as "value unknown".
	 */
	private Integer getCurrentFov(Object fovOption) {
		try {
			return getCurrentFovInternal(fovOption);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Tries method_41753, then getValue only if that method is missing, then the field
	 * field_37868. A non-Number result from a method falls through to the field; Numbers are
	 * truncated, so 70.9 gives 70.
	 */
	private Integer getCurrentFovInternal(Object fovOption) throws Exception {
		try {
			Method getValue = fovOption.getClass().getDeclaredMethod("method_41753");
			getValue.setAccessible(true);
			Object raw = getValue.invoke(fovOption);
			if (raw instanceof Number number) {
				return number.intValue();
			}
		} catch (NoSuchMethodException ignored) {
			try {
				Method getValue = fovOption.getClass().getDeclaredMethod("getValue");
				getValue.setAccessible(true);
				Object raw = getValue.invoke(fovOption);
				if (raw instanceof Number number) {
					return number.intValue();
				}
			} catch (NoSuchMethodException ignoredAgain) {
			}
		}

		try {
			Field valueField = fovOption.getClass().getDeclaredField("field_37868");
			valueField.setAccessible(true);
			Object raw = valueField.get(fovOption);
			if (raw instanceof Number number) {
				return number.intValue();
			}
		} catch (NoSuchFieldException ignored) {
			return null;
		}

		return null;
	}

	private void setCurrentFov(Object fovOption, int value) throws Exception {
		// The value is clamped before any write, so 300 is stored as 200.
		int clamped = clamp(value);
		try {
			// Either setter that is found returns at once, so the change callback below runs only
			// on the direct-field path.
			Method setValue = fovOption.getClass().getDeclaredMethod("method_41748", Object.class);
			setValue.setAccessible(true);
			setValue.invoke(fovOption, clamped);
			return;
		} catch (NoSuchMethodException ignored) {
		}

		try {
			Method setValue = fovOption.getClass().getDeclaredMethod("setValue", Object.class);
			setValue.setAccessible(true);
			setValue.invoke(fovOption, clamped);
			return;
		} catch (NoSuchMethodException ignored) {
		}

		try {
			Field valueField = fovOption.getClass().getDeclaredField("field_37868");
			valueField.setAccessible(true);
			valueField.set(fovOption, clamped);
		} catch (NoSuchFieldException ignored) {
			// If neither field exists, getDeclaredField throws and the exception reaches the
			// caller.
			Field valueField = fovOption.getClass().getDeclaredField("value");
			valueField.setAccessible(true);
			valueField.set(fovOption, clamped);
		}

		try {
			// A direct field write bypasses the option's own change handling, so the callback in
			// field_37867 is called here by hand with the clamped value.
			Field changeCallbackField = fovOption.getClass().getDeclaredField("field_37867");
			changeCallbackField.setAccessible(true);
			Object consumer = changeCallbackField.get(fovOption);
			if (consumer instanceof Consumer<?>) {
				@SuppressWarnings("unchecked")
				Consumer<Integer> typedConsumer = (Consumer<Integer>) consumer;
				typedConsumer.accept(clamped);
			}
		} catch (Throwable ignored) {
		}
	}

	private int clamp(int value) {
		// Limits the value to MIN_FOV at the low end and MAX_FOV at the high end; for example 90
		// stays 90.
		return Math.max(MIN_FOV, Math.min(MAX_FOV, value));
	}

	private void restoreSavedFovSafely() {
		// Only the first call passes this check; later calls return at once.
		if (!RESTORED.compareAndSet(false, true)) {
			return;
		}

		try {
			Integer savedFov = readSavedFov();
			if (savedFov == null) {
				return;
			}

			Object client = getMinecraftClient();
			if (client == null) {
				return;
			}

			Object gameOptions = getGameOptions(client);
			if (gameOptions == null) {
				return;
			}

			Object fovOption = getFovOption(gameOptions);
			if (fovOption == null) {
				return;
			}

			// readSavedFov has already clamped savedFov, so setCurrentFov, the options write and
			// the rewrite of the save file all use the same in-range value.
			setCurrentFov(fovOption, savedFov);
			persistGameOptions(gameOptions);
			writeSavedFov(savedFov);
			System.out.println("[FOV+ 200] restored saved FOV: " + savedFov);
		} catch (Throwable t) {
			System.out.println("[FOV+ 200] restore skipped: " + t.getClass().getSimpleName() + ": " + t.getMessage());
		}
	}

	/**
	 * Runs in the shutdown hook and ignores every failure; writeSavedFov clamps the value it
	 * stores.
	 */
	private void persistCurrentFovSafely() {
		try {
			Object fovOption = getFovOption();
			if (fovOption == null) {
				return;
			}

			Integer currentFov = getCurrentFov(fovOption);
			if (currentFov != null) {
				writeSavedFov(currentFov);
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Any failure of method_1640, not only its absence, falls through to a method named write, and
	 * failures of that are ignored too.
	 */
	private void persistGameOptions(Object gameOptions) {
		try {
			Method write = gameOptions.getClass().getDeclaredMethod("method_1640");
			write.setAccessible(true);
			write.invoke(gameOptions);
			return;
		} catch (Throwable ignored) {
		}

		try {
			Method write = gameOptions.getClass().getDeclaredMethod("write");
			write.setAccessible(true);
			write.invoke(gameOptions);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Returns null for a missing, blank or non-numeric file or any other error; " 150\n" gives
	 * 150, and "500" gives 200.
	 */
	private Integer readSavedFov() {
		try {
			Path saveFile = getSaveFilePath();
			if (saveFile == null || !Files.exists(saveFile)) {
				return null;
			}

			String raw = Files.readString(saveFile, StandardCharsets.UTF_8).trim();
			if (raw.isEmpty()) {
				return null;
			}

			return clamp(Integer.parseInt(raw));
		} catch (Throwable ignored) {
			return null;
		}
	}

	private void writeSavedFov(int value) {
		try {
			Path saveFile = getSaveFilePath();
			if (saveFile == null) {
				return;
			}

			Path parent = saveFile.getParent();
			if (parent != null) {
				// The parent directories are created first so the write cannot fail on a missing
				// folder; only IOException is caught here.
				Files.createDirectories(parent);
			}
			// Files.writeString creates or truncates the file, so it always holds a single number.
			Files.writeString(saveFile, Integer.toString(clamp(value)), StandardCharsets.UTF_8);
		} catch (IOException ignored) {
		}
	}

	// Stores the save file next to the game's options file, or in the working directory if that is unknown.
	private Path getSaveFilePath() {
		try {
			// With no client, the relative name is returned and resolves against the working
			// directory.
			Object client = getMinecraftClient();
			if (client == null) {
				return Path.of(SAVE_FILE_NAME);
			}

			Object gameOptions = getGameOptions(client);
			if (gameOptions != null) {
				try {
					Method getOptionsFile = gameOptions.getClass().getDeclaredMethod("method_37294");
					getOptionsFile.setAccessible(true);
					Object file = getOptionsFile.invoke(gameOptions);
					// Only a java.io.File with a parent directory is used; anything else falls
					// through to getOptionsFile and then to the relative name.
					if (file instanceof File optionsFile) {
						Path parent = optionsFile.toPath().getParent();
						if (parent != null) {
							return parent.resolve(SAVE_FILE_NAME);
						}
					}
				} catch (NoSuchMethodException ignored) {
				}

				try {
					Method getOptionsFile = gameOptions.getClass().getDeclaredMethod("getOptionsFile");
					getOptionsFile.setAccessible(true);
					Object file = getOptionsFile.invoke(gameOptions);
					if (file instanceof File optionsFile) {
						Path parent = optionsFile.toPath().getParent();
						if (parent != null) {
							return parent.resolve(SAVE_FILE_NAME);
						}
					}
				} catch (NoSuchMethodException ignored) {
				}
			}
		} catch (Throwable ignored) {
		}

		return Path.of(SAVE_FILE_NAME);
	}
}
