// Stand-in for the game's text class, which no registry serves: a text holding a string.
package net.minecraft;

public final class class_2561 {
	private final String text;

	public class_2561(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
