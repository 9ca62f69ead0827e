// Stand-in for NeoForge's net.neoforged.fml.common.EventBusSubscriber: marks a class whose static @SubscribeEvent
// methods the loader registers on an event bus, for the dists named, when its mod loads.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    String modid() default "";

    Bus bus() default Bus.GAME;

    enum Bus {
        /** NeoForge's game bus, {@code NeoForge.EVENT_BUS}. */
        GAME,
        /** The mod's own bus. */
        MOD
    }
}
