// Stand-in for AE2's appeng.api.config.IncludeExclude: whether a partition list lets its keys in (or, in AE2, keeps
// them out; nothing here sets that).
package appeng.api.config;

public enum IncludeExclude {
    WHITELIST
}
