/* Stand-in for Fabric Loader's ClientModInitializer: a plain replacement holding only what MineControl calls. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
