// Stand-in for the game's options, which no registry serves: the FOV option and the options file of
// one game folder.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class class_315 {
	private final File optionsFile;
	private final class_7172<Integer> field_1826;

	public class_315(File gameDir) {
		optionsFile = new File(gameDir, "options.txt");
		class_2561 name = new class_2561("FOV");
		field_1826 = new class_7172<>(name, new class_7172.class_7174(30, 110), 70, value -> method_41782(name, value), value -> {
		});
	}

	public class_7172<Integer> method_42474() {
		return field_1826;
	}

	public static class_2561 method_41782(class_2561 name, int value) {
		return new class_2561(name + ": " + value);
	}

	public File method_37294() {
		return optionsFile;
	}

	// Writes options.txt; a FOV that the option's codec refuses is left out.
	public void method_1640() throws IOException {
		String fov = field_1826.encode().map(value -> "fov:" + value + "\n").orElse("");
		if (fov.isEmpty()) {
			System.out.println("options.txt: FOV " + field_1826.method_41753() + " not saved");
		}
		Files.writeString(optionsFile.toPath(), fov, StandardCharsets.UTF_8);
	}
}
