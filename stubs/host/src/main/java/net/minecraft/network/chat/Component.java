// Stand-in for Minecraft (the host game, not served here): only what the mod and the stand-in server call.
package net.minecraft.network.chat;

@FunctionalInterface
public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
