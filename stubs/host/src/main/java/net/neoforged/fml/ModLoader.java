// Stand-in for NeoForge's mod loader (the host loader, not served here): loads mods as FML does.
package net.neoforged.fml;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Loads each mod jar (or class folder): finds the class annotated @Mod and constructs it with the
 * mod's own event bus, then registers every class annotated @EventBusSubscriber on the bus it
 * names. The mod bus accepts only IModBusEvent events, as FML's does.
 */
public class ModLoader {
    private static final String[] ANNOTATIONS = {"Lnet/neoforged/fml/common/Mod;", "Lnet/neoforged/fml/common/EventBusSubscriber;"};

    /** The jars in mods/. */
    public static List<Path> findMods(Path modsDir) throws IOException {
        if (!Files.isDirectory(modsDir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(modsDir)) {
            return files.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        }
    }

    /**
     * Loads the jars or class folders with one class loader, which becomes the calling thread's
     * context class loader as the game's is, and returns the mod instances constructed.
     */
    public static List<Object> load(List<Path> sources) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (Path source : sources) {
            urls.add(source.toUri().toURL());
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ModLoader.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        List<Object> mods = new ArrayList<>();
        for (Path source : sources) {
            List<Class<?>> annotated = new ArrayList<>();
            if (Files.isDirectory(source)) {
                scan(source, loader, annotated);
            } else {
                try (FileSystem jar = FileSystems.newFileSystem(source)) {
                    scan(jar.getPath("/"), loader, annotated);
                }
            }
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            for (Class<?> type : annotated) {
                if (type.isAnnotationPresent(Mod.class)) {
                    System.out.println("[ModLoader] Constructing mod " + type.getAnnotation(Mod.class).value() + " (" + source.getFileName() + ")");
                    mods.add(type.getConstructor(IEventBus.class).newInstance(modBus));
                }
            }
            for (Class<?> type : annotated) {
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null) {
                    (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
                }
            }
        }
        return mods;
    }

    /** Reads the class files for the two annotations' names and loads only the classes that hold one. */
    private static void scan(Path root, ClassLoader loader, List<Class<?>> annotated) throws IOException, ClassNotFoundException {
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(p -> p.toString().endsWith(".class") && !p.getFileName().toString().contains("-")).sorted().toList();
        }
        for (Path file : classes) {
            String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
            if (bytes.contains(ANNOTATIONS[0]) || bytes.contains(ANNOTATIONS[1])) {
                String name = root.relativize(file).toString().replace('\\', '/');
                Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()).replace('/', '.'), false, loader);
                if (type.isAnnotationPresent(Mod.class) || type.isAnnotationPresent(EventBusSubscriber.class)) {
                    annotated.add(type);
                }
            }
        }
    }
}
