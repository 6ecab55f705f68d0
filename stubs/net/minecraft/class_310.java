// Stand-in for the game's client, which no registry serves: the running client and its options.
package net.minecraft;

import java.io.File;

public final class class_310 {
	private static volatile class_310 running;
	public final class_315 field_1690;

	public class_310(File gameDir) {
		field_1690 = new class_315(gameDir);
		running = this;
	}

	public static class_310 method_1551() {
		return running;
	}
}
