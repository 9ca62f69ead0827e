// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: the server's level, ticked by the server. Its
// blocks (with their states' property values) and block entities are saved to "blocks.dat" in the world folder and
// loaded from it when the level is made, and its saved data lives in the world's data folder.
package net.minecraft.server.level;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.getWorldPath(LevelResource.DATA), server.registryAccess());
        load();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public void tick() {
        // A tick here only advances the clock and ticks block entities; Minecraft's ServerLevel
        // also ticks entities, weather, scheduled block and fluid ticks and random ticks.
        gameTime++;
        tickBlockEntities();
    }

    private Path blocksFile() {
        return server.getWorldPath(LevelResource.ROOT).resolve("blocks.dat");
    }

    /** Writes every block with its block entity's data, then the dirty saved data. */
    public void save() {
        ListTag blocks = new ListTag();
        for (BlockPos pos : positions()) {
            CompoundTag block = new CompoundTag();
            block.putLong("pos", pos.asLong());
            block.putString("id", BuiltInRegistries.BLOCK.getKey(getBlockState(pos).getBlock()).toString());
            CompoundTag properties = new CompoundTag();
            getBlockState(pos).valueNames().forEach(properties::putString);
            if (!properties.isEmpty()) block.put("properties", properties);
            BlockEntity blockEntity = getBlockEntity(pos);
            if (blockEntity != null) block.put("entity", blockEntity.saveWithoutMetadata(registryAccess()));
            blocks.add(block);
        }
        CompoundTag root = new CompoundTag();
        root.putLong("time", gameTime);
        root.put("blocks", blocks);
        try {
            Files.createDirectories(blocksFile().getParent());
            try (var out = new DataOutputStream(Files.newOutputStream(blocksFile()))) {
                NbtIo.write(root, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dataStorage.save();
    }

    /** Each block entity is made and given its saved data before it joins the level, as a loading chunk does. */
    private void load() {
        if (!Files.exists(blocksFile())) return;
        CompoundTag root;
        try (var in = new DataInputStream(Files.newInputStream(blocksFile()))) {
            root = NbtIo.read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        gameTime = root.getLong("time");
        ListTag blocks = root.getList("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            BlockPos pos = BlockPos.of(block.getLong("pos"));
            CompoundTag properties = block.getCompound("properties");
            java.util.Map<String, String> names = new java.util.LinkedHashMap<>();
            for (String name : properties.getAllKeys()) names.put(name, properties.getString(name));
            BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(block.getString("id"))).defaultBlockState()
                    .withValueNames(names);
            BlockEntity blockEntity = state.getBlock() instanceof EntityBlock entityBlock ? entityBlock.newBlockEntity(pos, state) : null;
            if (blockEntity != null) blockEntity.loadWithComponents(block.getCompound("entity"), registryAccess());
            restoreBlock(pos, state, blockEntity);
        }
    }
}
