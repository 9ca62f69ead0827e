// Stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayer: a server player no client plays, used by
// machines to act in the world; no client is linked to it, so what it opens or is sent goes nowhere.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile.getName(), 0);
        setUUID(profile.getId());
    }

    /** A fake player is not ticked as a joined player is. */
    @Override
    public void tick() {
    }
}
