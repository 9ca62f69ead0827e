// Stand-in for AE2's appeng.api.config.PowerMultiplier: how a power amount is scaled.
package appeng.api.config;

public enum PowerMultiplier {
    ONE, CONFIG;

    public double multiply(double value) {
        return value;
    }
}
