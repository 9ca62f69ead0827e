package git.chexson.chexsonsaeutils.block.controller;

/**
 * Marker interface for self-powered controller blocks.
 */
public interface SelfPoweredController {
}
