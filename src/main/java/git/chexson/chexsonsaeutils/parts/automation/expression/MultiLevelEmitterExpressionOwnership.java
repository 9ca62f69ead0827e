/*
 * Two-value marker that labels an expression as either AUTO or CUSTOM.
 */
package git.chexson.chexsonsaeutils.parts.automation.expression;

public enum MultiLevelEmitterExpressionOwnership {
    AUTO,
    CUSTOM
}
