// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.crafting.amount.NEMath: long arithmetic that saturates.
package cn.dancingsnow.neoecoae.crafting.amount;

public final class NEMath {
    private NEMath() {}

    public static long saturatingAdd(long left, long right) {
        long sum = left + right;
        if (((left ^ sum) & (right ^ sum)) < 0) return left < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        return sum;
    }
}
