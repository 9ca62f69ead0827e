package git.chexson.chexsonsaeutils.crafting.status;

public enum AmountNumberStyle {
    /** Abbreviated amount text; also the fallback for unrecognised values. */
    ABBREVIATED,

    /** Scientific-notation text. */
    SCIENTIFIC;

    /**
     * Trims and ignores case; null or any other text gives ABBREVIATED.
     */
    public static AmountNumberStyle parse(String raw) {
        return raw != null && raw.trim().equalsIgnoreCase(SCIENTIFIC.name()) ? SCIENTIFIC : ABBREVIATED;
    }
}
