package git.chexson.chexsonsaeutils.block.controller;

import appeng.block.networking.ControllerBlock;

/**
 * Controller block marked as self-powered.
 */
public final class SelfPoweredControllerBlock extends ControllerBlock implements SelfPoweredController {
}
