// Stand-in for AE2's appeng.client.gui.Icon: the icons AE2's buttons show.
package appeng.client.gui;

public enum Icon {
    SCHEDULING_ROUND_ROBIN, SCHEDULING_RANDOM, CRAFT_HAMMER
}
