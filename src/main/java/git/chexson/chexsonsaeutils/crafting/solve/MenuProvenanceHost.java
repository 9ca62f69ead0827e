package git.chexson.chexsonsaeutils.crafting.solve;

/**
 * A menu that carries planning provenance: the time in milliseconds and the solver
 * that produced the plan.
 */
public interface MenuProvenanceHost {

    long chexsonsaeutils$menuProvenanceMillis();

    String chexsonsaeutils$menuProvenanceSolver();

    /**
     * Time and solver are replaced together in one call.
     */
    void chexsonsaeutils$setMenuProvenance(long provenanceMillis, String provenanceSolver);
}
