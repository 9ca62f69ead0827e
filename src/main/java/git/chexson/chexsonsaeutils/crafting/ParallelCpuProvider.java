/*
 * Lets an implementer report whether it can process parallel CPU jobs.
 */
package git.chexson.chexsonsaeutils.crafting;

public interface ParallelCpuProvider {
    boolean canProcessParallelCpuJobs();
}
