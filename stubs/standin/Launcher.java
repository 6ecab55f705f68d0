// Stand-in launcher for Fabric Loader and the game: it starts each mod's client entrypoint named in
// fabric.mod.json, makes the client for a game folder, and sets the FOV to each line typed, as the
// player's slider would. End of input or "quit" ends the game.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_310;
import net.minecraft.class_7172;

public final class Launcher {
	public static void main(String[] args) throws Exception {
		initializeMods();
		class_7172<Integer> fov = new class_310(new File(args.length > 0 ? args[0] : "run")).field_1690.method_42474();

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
			try {
				fov.method_41748(Integer.parseInt(line.trim()));
			} catch (NumberFormatException e) {
				System.out.println(line + " is no number");
				continue;
			}
			System.out.println(fov.field_37864.apply(fov.method_41753()));
		}
	}

	public static void initializeMods() throws Exception {
		for (URL modJson : Collections.list(Launcher.class.getClassLoader().getResources("fabric.mod.json"))) {
			try (Reader reader = new InputStreamReader(modJson.openStream(), StandardCharsets.UTF_8)) {
				for (JsonElement entrypoint : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("client")) {
					Class<?> modClass = Class.forName(entrypoint.getAsString());
					((ClientModInitializer) modClass.getDeclaredConstructor().newInstance()).onInitializeClient();
				}
			}
		}
	}
}
