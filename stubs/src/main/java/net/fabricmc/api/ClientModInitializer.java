/*
 * Stand-in for the Fabric loader's client entrypoint type (net.fabricmc.api.ClientModInitializer).
 * The stand-in launcher calls onInitializeClient() on the class that fabric.mod.json names as "client".
 */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
