// Stand-in for the game's slider option, which no registry serves: only the members the mod reaches
// by reflection, and the range callbacks it swaps.
package net.minecraft;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public final class class_7172<T> {
	// Range callbacks, codec, name text, value label, change callback and value.
	private class_7174 field_37865;
	private Function<T, Optional<String>> field_38279;
	private final class_2561 field_38280;
	public Function<T, class_2561> field_37864;
	private final Consumer<T> field_37867;
	private volatile T field_37868;

	public class_7172(class_2561 name, class_7174 callbacks, T value, Function<T, class_2561> label, Consumer<T> onChange) {
		field_38280 = name;
		field_37865 = callbacks;
		field_38279 = callbacks.codec();
		field_37868 = value;
		field_37864 = label;
		field_37867 = onChange;
	}

	public T method_41753() {
		return field_37868;
	}

	public void method_41748(T value) {
		if (!field_37865.accepts(value)) {
			System.out.println(field_38280 + ": " + value + " refused, kept " + field_37868);
			return;
		}
		field_37868 = value;
		field_37867.accept(value);
	}

	// Encodes the value through the option's codec: empty when the codec refuses it.
	Optional<String> encode() {
		return field_38279.apply(field_37868);
	}

	// Range callbacks for an integer slider: accepts min..max.
	public static final class class_7174 {
		private final int min;
		private final int max;

		public class_7174(int min, int max) {
			this.min = min;
			this.max = max;
		}

		boolean accepts(Object value) {
			return value instanceof Integer number && number >= min && number <= max;
		}

		public <T> Function<T, Optional<String>> codec() {
			return value -> accepts(value) ? Optional.of(value.toString()) : Optional.empty();
		}
	}
}
