// Stand-in für den Host (NeoForge/FML): Ordner im Spielordner.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir = Path.of("run");
    private final String name;

    FMLPaths(String name) {
        this.name = name;
    }

    /** Vom Host vor dem Laden der Mods gesetzt. */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }

    /** Legt den Ordner an, wenn er fehlt. */
    public Path get() {
        try {
            return Files.createDirectories(gameDir.resolve(name)).toAbsolutePath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
