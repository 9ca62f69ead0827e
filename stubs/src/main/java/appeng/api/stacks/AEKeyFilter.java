// Stand-in for AE2's appeng.api.stacks.AEKeyFilter: a predicate on keys.
package appeng.api.stacks;

@FunctionalInterface
public interface AEKeyFilter {
    boolean matches(AEKey what);

    static AEKeyFilter none() {
        return what -> true;
    }
}
