// Stand-in for AE2's appeng.client.gui.widgets.ServerSettingToggleButton: a button showing a setting's value; a click
// moves the setting of the open menu's host to its next value on the server.
package appeng.client.gui.widgets;

import appeng.api.config.Setting;
import appeng.api.util.IConfigurableObject;
import appeng.client.gui.Icon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

public class ServerSettingToggleButton<T extends Enum<T>> extends IconButton {
    private final Setting<T> setting;
    private T currentValue;

    public ServerSettingToggleButton(Setting<T> setting, T defaultValue) {
        super(button -> {
        });
        this.setting = setting;
        this.currentValue = defaultValue;
    }

    public void set(T value) {
        this.currentValue = value;
    }

    @Override
    public void onPress() {
        List<T> values = new ArrayList<>(setting.getValues());
        T next = values.get((values.indexOf(currentValue) + 1) % values.size());
        var player = Minecraft.getInstance().player;
        var menu = player.containerMenu;
        NetworkRegistry.runOnOtherSide(player, () -> {
            if (NetworkRegistry.counterpart(player, menu) instanceof IConfigurableObject server) {
                server.getConfigManager().putSetting(setting, next);
            }
        });
    }

    /**
     * This stub gives no icon for any value, unlike AE2's button, which shows the icon of the
     * current value.
     */
    @Override
    protected @Nullable Icon getIcon() {
        return null;
    }
}
