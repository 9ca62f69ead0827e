package git.chexson.chexsonsaeutils.crafting.solve;

/** Handle for clearing a simulation state so it can be reused. */
public interface FastSimStateReset {

    /**
     * The same instance is reused after this call.
     */
    void chexsonsaeutils$resetForFastReuse();
}
