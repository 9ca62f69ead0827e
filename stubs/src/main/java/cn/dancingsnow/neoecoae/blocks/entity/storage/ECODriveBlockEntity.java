// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.blocks.entity.storage.ECODriveBlockEntity: a NeoECOAE storage block entity,
// known only by its type here.
package cn.dancingsnow.neoecoae.blocks.entity.storage;

public interface ECODriveBlockEntity {
}
