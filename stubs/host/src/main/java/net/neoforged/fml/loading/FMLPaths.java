// Stand-in for NeoForge (the host loader, not served here): only what the mod and the stand-in server call.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /** The server's config/ folder, under the folder it runs in. */
    CONFIGDIR;

    public Path get() {
        return Path.of("config").toAbsolutePath();
    }
}
