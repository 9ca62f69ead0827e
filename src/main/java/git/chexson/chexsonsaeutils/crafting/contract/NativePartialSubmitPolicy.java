/*
 * Declares one flag telling whether native partial job submission is supported.
 */
package git.chexson.chexsonsaeutils.crafting.contract;

public interface NativePartialSubmitPolicy {
    boolean supportsNativePartialSubmit();
}
