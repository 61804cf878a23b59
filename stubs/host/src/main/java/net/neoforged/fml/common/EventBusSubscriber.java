// Stand-in for NeoForge (the host loader, not served here): only what the mod and the stand-in server call.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";

    Bus bus() default Bus.GAME;

    enum Bus {
        /** NeoForge.EVENT_BUS, for game events. */
        GAME,
        /** The mod's own bus, for events that implement IModBusEvent. */
        MOD
    }
}
