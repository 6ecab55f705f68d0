// Stand-in for Fabric Loader's client entrypoint interface, which no registry here serves: only the
// one method the mod implements. It is compiled with the mod and left out of the mod's jar.
package net.fabricmc.api;

public interface ClientModInitializer {
	void onInitializeClient();
}
