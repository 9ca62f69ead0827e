// Stand-in for AE2's appeng.api.config.IncludeExclude: whether a partition list lets its keys in or keeps them out.
package appeng.api.config;

public enum IncludeExclude {
    WHITELIST, BLACKLIST
}
