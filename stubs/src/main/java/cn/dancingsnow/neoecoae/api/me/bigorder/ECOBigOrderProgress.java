// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderProgress: how far a big order got.
package cn.dancingsnow.neoecoae.api.me.bigorder;

import java.math.BigInteger;

public record ECOBigOrderProgress(BigInteger completed, BigInteger total) {
}
