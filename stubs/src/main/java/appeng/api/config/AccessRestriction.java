// Stand-in for AE2's appeng.api.config.AccessRestriction: which ways power or items may flow.
package appeng.api.config;

public enum AccessRestriction {
    READ_WRITE
}
