/*
 * Immutable record of one expression check result: a severity, a code and message, a start-to-end
 * span, and the slot index it concerns.
 */
package git.chexson.chexsonsaeutils.parts.automation.expression;

public record MultiLevelEmitterExpressionDiagnostic(
        Severity severity,
        String code,
        String message,
        int start,
        int end,
        int slotIndex
) {
    public enum Severity {
        VALID,
        WARNING,
        INVALID
    }
}
