/*
 * Script-facing event that gathers direct-processing rule changes into one
 * DirectProcessingPackRulesBuilder. Each public method parses its string arguments as resource
 * locations, checks machine and marker ids against the item registry, and applies a single builder
 * call through change. Once finish has run, further changes are rejected, and any earlier failure
 * makes finish throw instead of building.
 */
package git.chexson.chexsonsaeutils.integration.kubejs;

import dev.latvian.mods.kubejs.event.KubeEvent;
import dev.latvian.mods.rhino.util.HideFromJS;

import git.chexson.chexsonsaeutils.crafting.directprocessing.DirectProcessingPackRules;
import git.chexson.chexsonsaeutils.crafting.directprocessing.DirectProcessingPackRulesBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;

public final class DirectProcessingKubeEvent implements KubeEvent {
    private final DirectProcessingPackRulesBuilder builder = new DirectProcessingPackRulesBuilder();
    /**
     * failed is set by a change that throws or by the plugin's exception handler; closed is set by
     * finish even when finish then throws.
     */
    private boolean failed;
    private boolean closed;

    public void disableImportType(String id) {
        change(rules -> rules.disableImportType(id(id)));
    }

    public void disableImportMachine(String id) {
        change(rules -> rules.disableImportMachine(machine(id)));
    }

    public void disableType(String id) {
        change(rules -> rules.disableType(id(id)));
    }

    public void disableMachine(String id) {
        change(rules -> rules.disableMachine(machine(id)));
    }

    public void jeiImport(boolean enabled) {
        change(rules -> rules.jeiImport(enabled));
    }

    public void automaticDiscovery(boolean enabled) {
        change(rules -> rules.automaticDiscovery(enabled));
    }

    public void disableAutomaticDiscovery(String machine) {
        change(rules -> rules.disableAutomaticDiscovery(machine(machine)));
    }

    public void importTypeWhitelist(String[] ids) {
        change(rules -> rules.importTypeWhitelist(ids(ids)));
    }

    public void addMachineTypes(String machine, String[] ids) {
        change(rules -> rules.addMachineTypes(machine(machine), ids(ids)));
    }

    public void replaceMachineTypes(String machine, String[] ids) {
        change(rules -> rules.replaceMachineTypes(machine(machine), ids(ids)));
    }

    public void marker(String item) {
        // A marker given with no types passes an empty id list to the builder.
        marker(item, new String[0]);
    }

    public void marker(String item, String[] types) {
        change(rules -> rules.marker(machine(item), ids(types)));
    }

    @HideFromJS
    public void markFailed() {
        failed = true;
    }

    @HideFromJS
    public DirectProcessingPackRules finish() {
        closed = true;
        if (failed) {
            throw new IllegalStateException("直连 KubeJS 规则存在脚本错误，拒绝发布部分配置");
        }
        return builder.build();
    }

    /**
     * A change after finish throws without marking failed. A change that throws, a bad id
     * included, marks the event failed before rethrowing, so a script that catches the error still
     * cannot publish rules.
     */
    private void change(Consumer<DirectProcessingPackRulesBuilder> operation) {
        if (closed) {
            throw new IllegalStateException("直连魔改事件已结束，只能在事件回调中配置");
        }
        try {
            operation.accept(builder);
        } catch (RuntimeException exception) {
            failed = true;
            throw exception;
        }
    }

    private static ResourceLocation id(String id) {
        return ResourceLocation.parse(id);
    }

    /**
     * Ids that parse but name no registered item, or resolve to air, are rejected here; a
     * malformed id already fails in ResourceLocation.parse.
     */
    private static ResourceLocation machine(String id) {
        var location = id(id);
        if (!BuiltInRegistries.ITEM.containsKey(location)
                || BuiltInRegistries.ITEM.get(location) == Items.AIR) {
            throw new IllegalArgumentException("未知或无效的标记物品: " + id);
        }
        return location;
    }

    private static List<ResourceLocation> ids(String[] ids) {
        // One bad id fails the whole list, so the builder never receives a partial list.
        return Arrays.stream(ids).map(DirectProcessingKubeEvent::id).toList();
    }
}
