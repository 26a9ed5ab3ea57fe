/*
 * Binds every action slug to the handler that runs it, all in one shared ActionRegistry. Most
 * handlers already fit the (level, player, donation) shape and are passed as method references.
 * The few that also need config or blastQueue are wrapped in lambdas that capture those objects.
 * It also installs the static BlastQueue.blastHandler, which turns queued blasts into nuclear
 * strikes.
 */
package stream.landmark.minecontrol.snapshot;

public final class EffectRegistrar {
    private EffectRegistrar() {}

    public static void registerEffects(ActionRegistry registry, ModConfig config, BlastQueue blastQueue) {
        registry.register("waving_armor_stand", TrollEffects::spawnArmorStand);
        registry.register("light_switch", TrollEffects::switchLights);
        registry.register("zap", TrollEffects::zapPlayer);
        registry.register("flashbang", TrollEffects::flashbang);
        registry.register("condense", TrollEffects::scatterEntities);
        registry.register("hey_listen", TrollEffects::spawnNaviAllay);
        registry.register("yellow_snow", (level, player, donation) -> TrollEffects.bladderEvent(level, player, donation, config));
        registry.register("void_trap", TrollEffects::voidTrap);
        registry.register("four_twenty", (level, player, donation) -> TrollEffects.makeHigh(level, player, donation, config));
        registry.register("distort", (level, player, donation) -> TrollEffects.distortTime(level, player, donation, config));
        registry.register("bucket_clutch", TrollEffects::launchPlayer);

        registry.register("cow_cow_cow", MobEvents::summonCows);
        registry.register("saddle_pig", MobEvents::summonSaddlePig);
        registry.register("bee_swarm", MobEvents::unleashBees);
        registry.register("homing_chickens", MobEvents::launchChickens);
        registry.register("giant", MobEvents::summonGiant);
        registry.register("warden", MobEvents::summonWarden);
        registry.register("wither", MobEvents::summonWither);

        registry.register("kick_the_furnace", DisasterEvents::startFurnaceRain);
        registry.register("explode_next_block", (level, player, donation) -> DisasterEvents.applyStrikeCount(level, player, donation, blastQueue));
        registry.register("meteor_shower", DisasterEvents::meteorShower);
        registry.register("tsunami", DisasterEvents::tsunami);
        registry.register("nuke", DisasterEvents::nuclearStrikeAtPlayer);
        registry.register("repair_chunk", DisasterEvents::regenerateChunks);

        registry.register("earthquake", DisasterEffects::earthquake);
        registry.register("volcano", DisasterEffects::volcano);
        registry.register("tornado", DisasterEffects::tornado);

        registry.register("neo", NeoFreezeEffect::freeze);

        // This assigns a static field, so the most recent call decides how every queued blast is
        // handled. Each blast strikes at pos on behalf of the level's first player, and nothing
        // happens if the level has no players.
        BlastQueue.blastHandler = (blastLevel, pos) -> {
            var players = blastLevel.players();
            if (!players.isEmpty()) {
                DisasterEvents.nuclearStrike(blastLevel, players.getFirst(), pos);
            }
        };
        registry.register("magic_rug", WeatherEffects::magicRug);
        registry.register("bee_allergy", BlackHoleEffects::summonBeeSwarm);
        registry.register("black_hole", BlackHoleEffects::startBlackHole);
    }
}
