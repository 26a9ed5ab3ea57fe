/* Stand-in for Fabric Loader's ModInitializer: a plain replacement holding only what MineControl calls. */
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
