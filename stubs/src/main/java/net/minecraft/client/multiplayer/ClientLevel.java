// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's view of the world. The stand-in
// client and server share one process, so the client level mirrors the server level's blocks and block entities.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level {
    private final Level mirrored;

    public ClientLevel(Level mirrored) {
        super(true);
        this.mirrored = mirrored;
    }

    @Override
    public long getGameTime() {
        return mirrored.getGameTime();
    }

    @Override
    public @Nullable MinecraftServer getServer() {
        return null;
    }

    @Override
    public RecipeManager getRecipeManager() {
        return mirrored.getRecipeManager();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return mirrored.getBlockState(pos);
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return mirrored.getBlockEntity(pos);
    }
}
