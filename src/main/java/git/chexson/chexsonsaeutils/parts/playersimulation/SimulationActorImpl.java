/*
 * Drives a server-side fake player that stands just outside a host block, faces one side, and
 * left- or right-clicks the block or entity in the neighbouring cell, returning a short status
 * string for each step. Callers place the actor with position, set the held item with hold,
 * advance time with tickClock, then call act once per step; busy reports whether a press, a mining
 * run or an item use is still open. Mining progress, the press state and the held-tick counter
 * live in this object, while attack charge, cooldowns, item use and the deferred player tick live
 * in the nested Actor. The constructor and save round-trip player data and cooldowns but not the
 * inventory.
 */
package git.chexson.chexsonsaeutils.parts.playersimulation;

import com.mojang.authlib.GameProfile;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** 模拟玩家 ServerPlayer 实现。*/
public final class SimulationActorImpl implements SimulationActor {
    /**
     * Fake player that performs every action; its inventory is emptied on creation and left out of
     * saved data.
     */
    private final Actor player;
    private final ServerLevel level;
    /**
     * Block cell next to the host on the facing side; it stays null until position is called,
     * which clearMining and cancel check for.
     */
    private BlockPos targetPos;
    private Direction face;
    /**
     * Face from the hit that started the current mining run, reused for the abort and stop events
     * so they report the same face as the start event.
     */
    private Direction miningFace;
    private SimulationSettings.ClickFace clickFace;
    /**
     * Block state being mined, or null when no mining run is active; if the block at targetPos
     * stops matching it, mining aborts.
     */
    private BlockState miningState;
    /**
     * Accumulated break progress for the current run; the block is broken once it reaches 1.
     */
    private float progress;
    /**
     * Calls counted since a HOLD press began; act compares it with holdTicks to decide when to
     * release.
     */
    private int heldTicks;
    private boolean pressed;

    public SimulationActorImpl(ServerLevel level, UUID identity, CompoundTag saved) {
        this.level = level;
        // The display name is the first 8 characters of the UUID text in brackets, e.g. an id
        // starting 1234abcd gives [ME-1234abcd].
        this.player = new Actor(level, new GameProfile(identity, "[ME-" + identity.toString().substring(0, 8) + "]"));
        //有存档时恢复模拟玩家状态
        if (!saved.isEmpty()) this.player.load(saved.copy());
        // The UUID is set after load so the given identity wins over any UUID in the saved tag.
        this.player.setUUID(identity);
        this.player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        // The inventory is emptied even after a load, so no items carry over from saved data, and
        // slot 0 becomes the selected hotbar slot.
        this.player.getInventory().clearContent();
        this.player.getInventory().selected = 0;
        // A missing sub-tag reads as an empty compound, so no cooldowns are added for a fresh
        // actor.
        this.player.simulationCooldowns().load(saved.getCompound("simulationCooldowns"));
    }

    public Inventory inventory() {
        return player.getInventory();
    }

    public void position(BlockPos host, Direction face, SimulationSettings.ClickFace clickFace, boolean sneaking) {
        this.face = face;
        this.clickFace = clickFace;
        this.targetPos = host.relative(face);
        // The eye sits 0.501 blocks from the host's centre toward the face, just past the host's
        // surface; e.g. host (0,64,0) facing EAST gives eye (1.001,64.5,0.5) and targetPos
        // (1,64,0).
        var eye = Vec3.atCenterOf(host).add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.501));
        player.setShiftKeyDown(sneaking);
        // Feet are placed one current eye height below the computed point, so getEyePosition
        // returns that point.
        player.setPos(eye.x, eye.y - player.getEyeHeight(), eye.z);
        player.setOnGround(true);
        //朝向决定命中轮廓；上下朝向时水平角取南
        player.setYRot(switch (face) {
            case SOUTH -> 0;
            case WEST -> 90;
            case NORTH -> 180;
            case EAST -> -90;
            default -> 0;
        });
        // Pitch -90 looks straight up and 90 straight down, matching vertical faces; horizontal
        // faces look level.
        player.setXRot(face == Direction.UP ? -90 : face == Direction.DOWN ? 90 : 0);
    }

    /**
     * Installs the stack in the main hand; if an item use is running, its use item is pointed at
     * this new stack so the use continues with it.
     */
    public void hold(ItemStack stack) {
        player.refreshHand(stack);
        if (player.isUsingItem()) player.resumeUse(stack);
    }

    /**
     * Only marks a player tick as pending and advances attack charge, tick count and cooldowns;
     * the rest of that tick runs on the next hold call.
     */
    public void tickClock() {
        player.advanceClock();
    }

    public boolean busy() {
        return pressed || miningState != null || player.isUsingItem();
    }

    /**
     * Runs one step and then decides whether the press ends. TAP releases after every call; HOLD
     * starts counting on its first call, so with holdTicks 3 calls 1 and 2 leave heldTicks at 1
     * and 2 and call 3 releases, while a negative holdTicks never releases by count.
     */
    public String act(SimulationSettings.Click click, SimulationSettings.Target target, SimulationSettings.Cooldown cooldown,
                      SimulationSettings.Press press, int holdTicks, boolean repeatAllowed) {
        if (press == SimulationSettings.Press.HOLD && !pressed) {
            pressed = true;
            heldTicks = 0;
        }
        var result = advance(click, target, cooldown, repeatAllowed);
        //被阻止时取消当前动作，否则按点按/长按规则松开
        if ("blocked".equals(result)) cancel();
        else if (press == SimulationSettings.Press.TAP || (holdTicks >= 0 && ++heldTicks >= holdTicks)) release(click);
        return result;
    }

    /**
     * Chooses the action for this step in priority order: a running item use, a running mining
     * run, the repeat gate, the cooldown gate, then a fresh click on an entity, a block or the
     * air; the returned string goes back through act.
     */
    private String advance(SimulationSettings.Click click, SimulationSettings.Target target, SimulationSettings.Cooldown cooldown,
                           boolean repeatAllowed) {
        //IGNORE 模式下清除主手物品的冷却
        if (cooldown == SimulationSettings.Cooldown.IGNORE && !player.getMainHandItem().isEmpty())
            player.getCooldowns().removeCooldown(player.getMainHandItem().getItem());
        if (player.isUsingItem()) {
            player.advanceUse();
            return "using";
        }
        //进行中的挖掘优先于冷却检查
        if (miningState != null) return mine();
        //不允许重复点击时拦在动作之前，不碰目标与手
        if (!repeatAllowed) return "holding";
        // MATCH waits while the main-hand item is on cooldown or, for a left click on an entity,
        // while attack charge is below full.
        if (cooldown == SimulationSettings.Cooldown.MATCH && (!player.getMainHandItem().isEmpty() && player.getCooldowns().isOnCooldown(player.getMainHandItem().getItem())
                || click == SimulationSettings.Click.LEFT && target == SimulationSettings.Target.ENTITY && player.getAttackStrengthScale(0) < 1)) return "cooldown";
        // IGNORE fills the attack charge so the attack below is made with full charge.
        if (cooldown == SimulationSettings.Cooldown.IGNORE) player.fillAttackClock();
        if (target == SimulationSettings.Target.ENTITY) {
            var entity = findEntity();
            if (entity == null) return "no_target";
            if (click == SimulationSettings.Click.LEFT) {
                player.attack(entity);
                player.swing(InteractionHand.MAIN_HAND);
                return "attacking";
            }
            // The interaction point is the bounding box centre, expressed relative to the entity's
            // position.
            var relative = entity.getBoundingBox().getCenter().subtract(entity.position());
            // The event hook answers first and a null result falls back to the entity's own
            // interactAt; each later step runs only if the previous result neither consumed the
            // action nor was FAIL, ending with using the item in the air.
            InteractionResult result = CommonHooks.onInteractEntityAt(player, entity, relative, InteractionHand.MAIN_HAND);
            if (result == null) result = entity.interactAt(player, relative, InteractionHand.MAIN_HAND);
            if (!result.consumesAction() && result != InteractionResult.FAIL) result = player.interactOn(entity, InteractionHand.MAIN_HAND);
            if (!result.consumesAction() && result != InteractionResult.FAIL) useAir();
        } else if (target == SimulationSettings.Target.BLOCK) {
            var hit = blockHit();
            // A miss, or a hit on some other block such as one in front of the target, counts as
            // no target.
            if (hit.getType() != HitResult.Type.BLOCK || !hit.getBlockPos().equals(targetPos)) return "no_target";
            if (click == SimulationSettings.Click.LEFT) return startMine(hit);
            //与启动挖掘相同的权限检查：无权限时不调用 useItemOn
            if (!level.mayInteract(player, targetPos) || !level.getWorldBorder().isWithinBounds(targetPos)) return "blocked";
            // Same fallback rule as for entities: a result that is neither consuming nor FAIL
            // falls through to using the item in the air.
            InteractionResult result = player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
            if (!result.consumesAction() && result != InteractionResult.FAIL) useAir();
        } else if (click == SimulationSettings.Click.RIGHT) {
            useAir();
        } else {
            // A left click with the remaining target option only swings the arm.
            player.swing(InteractionHand.MAIN_HAND);
        }
        // Reports using when the click started an item use that is still running, such as drawing
        // a bow.
        return player.isUsingItem() ? "using" : "interacting";
    }

    private void useAir() {
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    //从眼睛位置沿朝向射线检测目标方块
    private BlockHitResult blockHit() {
        // The eye is 0.001 inside the target cell's near face, so the 1.5-block ray crosses the
        // whole target cell.
        Vec3 start = player.getEyePosition();
        //先取原版自然命中；显式指定点击面时改为该面最外侧轮廓的中心
        BlockHitResult detected = level.clip(new ClipContext(start,
                start.add(Vec3.atLowerCornerOf(face.getNormal()).scale(1.5)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // Only a hit on targetPos is moved to the chosen face; misses and hits on other blocks are
        // returned as detected.
        if (detected.getType() == HitResult.Type.BLOCK && detected.getBlockPos().equals(targetPos) && clickFace != SimulationSettings.ClickFace.AUTO) {
            var shape = level.getBlockState(targetPos).getShape(level, targetPos, CollisionContext.of(player));
            return SimulationClickFaces.hit(detected, shape, clickFace);
        }
        return detected;
    }

    /**
     * Returns the nearest live, pickable, non-spectator entity whose box overlaps the target cell
     * and whose box centre the eye can see, or null when none qualifies. An entity is visible when
     * the collider ray misses or stops no nearer than its centre, with 0.01 of squared-distance
     * slack so a stop at the centre itself still passes.
     */
    private Entity findEntity() {
        Vec3 start = player.getEyePosition();
        return level.getEntities(player, new AABB(targetPos), entity -> entity.isAlive() && entity.isPickable() && !entity.isSpectator())
                .stream().filter(entity -> {
                    var center = entity.getBoundingBox().getCenter();
                    var obstruction = level.clip(new ClipContext(start, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                    return obstruction.getType() == HitResult.Type.MISS || start.distanceToSqr(obstruction.getLocation()) + 1e-2 >= start.distanceToSqr(center);
                }).min(Comparator.comparingDouble(entity -> entity.distanceToSqr(start))).orElse(null);
    }

    /**
     * Starts a mining run once permission, world border, survival restrictions and the start event
     * allow it, applies the held item's on-hit enchantment effects, lets the block react to the
     * attack unless the event denied block use, and then takes the first progress step at once.
     */
    private String startMine(BlockHitResult hit) {
        if (!level.mayInteract(player, targetPos) || !level.getWorldBorder().isWithinBounds(targetPos) || player.blockActionRestricted(level, targetPos, GameType.SURVIVAL))
            return "blocked";
        //事件可整体取消，也可只否决方块交互
        var start = CommonHooks.onLeftClickBlock(player, targetPos, hit.getDirection(), ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK);
        if (start.isCanceled() || start.getUseItem() == TriState.FALSE) return "blocked";
        miningFace = hit.getDirection();
        miningState = level.getBlockState(targetPos);
        EnchantmentHelper.onHitBlock(level, player.getMainHandItem(), player, player, EquipmentSlot.MAINHAND, Vec3.atCenterOf(targetPos), miningState,
                item -> player.onEquippedItemBroken(item, EquipmentSlot.MAINHAND));
        if (start.getUseBlock() != TriState.FALSE) miningState.attack(level, targetPos, player);
        // The snapshot is retaken after the attack reaction, so a state it sets is the one mined.
        miningState = level.getBlockState(targetPos);
        // Progress restarts from zero for every new run.
        progress = 0;
        return mine();
    }

    /**
     * Adds one step of break progress per call; e.g. a block giving 0.25 per call shows crack
     * stages 2, 5 and 7 and breaks on the fourth call.
     */
    private String mine() {
        // Block states are shared instances, so != catches any change, including a change of a
        // single property.
        if (level.getBlockState(targetPos) != miningState) {
            CommonHooks.onLeftClickBlock(player, targetPos, miningFace, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK);
            clearMining();
            //方块已变化：中止挖掘并停住
            return "holding";
        }
        if (!level.mayInteract(player, targetPos) || !level.getWorldBorder().isWithinBounds(targetPos)) {
            //失去权限时直接终止挖掘
            cancel();
            return "blocked";
        }
        progress += miningState.getDestroyProgress(player, level, targetPos);
        if (progress >= 1) {
            var finish = CommonHooks.onLeftClickBlock(player, targetPos, miningFace, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK);
            // The block is broken only when the stop event is neither cancelled nor denies item
            // use; a destroyBlock refusal is also reported as blocked.
            boolean destroyed = !finish.isCanceled() && finish.getUseItem() != TriState.FALSE && player.gameMode.destroyBlock(targetPos);
            clearMining();
            return destroyed ? "broken" : "blocked";
        }
        // The crack stage is capped at 9; clearMining removes it again by sending -1.
        level.destroyBlockProgress(player.getId(), targetPos, Math.min(9, (int) (progress * 10)));
        return "mining";
    }

    /**
     * Removes the crack overlay only when a run was active, then resets the run; it sends no abort
     * event, so release and cancel send one first.
     */
    private void clearMining() {
        if (miningState != null && targetPos != null) level.destroyBlockProgress(player.getId(), targetPos, -1);
        miningState = null;
        progress = 0;
    }

    /**
     * Ends a press normally: a left-click release aborts unfinished mining, and an item in use is
     * released, which runs its release behaviour, such as firing a bow.
     */
    private void release(SimulationSettings.Click click) {
        if (click == SimulationSettings.Click.LEFT && miningState != null)
            CommonHooks.onLeftClickBlock(player, targetPos, miningFace, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK);
        if (player.isUsingItem()) player.releaseUsingItem();
        clearMining();
        pressed = false;
        heldTicks = 0;
    }

    /**
     * Unlike release, stops an item use without its release behaviour and aborts mining whatever
     * the click.
     */
    public void cancel() {
        //中途取消也发出对称的中止事件
        if (miningState != null && targetPos != null)
            CommonHooks.onLeftClickBlock(player, targetPos, miningFace, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK);
        clearMining();
        player.stopUsingItem();
        pressed = false;
        heldTicks = 0;
    }

    /**
     * Empties the main hand and the use item without events or modifier changes, so the next
     * refreshHand still compares against the previously applied stack.
     */
    public void suspendHand() {
        player.detachHand();
    }

    /**
     * Writes player data without the inventory, with cooldowns stored under the key the
     * constructor reads.
     */
    public CompoundTag save() {
        var tag = new CompoundTag();
        player.saveWithoutId(tag);
        //模拟玩家物品栏不持久化
        tag.remove("Inventory");
        tag.put("simulationCooldowns", player.simulationCooldowns().save());
        return tag;
    }

    /**
     * Fake player whose cooldowns are a SimulationCooldowns and whose main-hand changes are
     * applied by hand, with equipment events, attribute modifier swaps and a deferred player tick.
     */
    private static final class Actor extends FakePlayer {
        /**
         * Set by advanceClock and cleared by the next refreshHand, which then runs the deferred
         * player tick.
         */
        private boolean clockPending;
        /**
         * Copy of the stack whose modifiers and effects were last applied, used to detect a real
         * change of held item.
         */
        private ItemStack attributed = ItemStack.EMPTY;

        Actor(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        @Override
        protected ItemCooldowns createItemCooldowns() {
            return new SimulationCooldowns();
        }

        SimulationCooldowns simulationCooldowns() {
            return (SimulationCooldowns) getCooldowns();
        }

        void refreshHand(ItemStack stack) {
            // The same item with the same components counts as unchanged even if the count
            // differs, so count-only changes fire no event and swap no modifiers.
            boolean changed = !ItemStack.isSameItemSameComponents(attributed, stack);
            if (changed) {
                NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, EquipmentSlot.MAINHAND, attributed.copy(), stack));
                EnchantmentHelper.stopLocationBasedEffects(attributed, this, EquipmentSlot.MAINHAND);
                // Old modifiers are removed before the new stack is put in hand and new ones are
                // added after it, with ids already present left alone.
                attributed.forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
                    var instance = getAttribute(attribute);
                    if (instance != null) instance.removeModifier(modifier.id());
                });
            }
            setItemInHand(InteractionHand.MAIN_HAND, stack);
            if (changed) {
                stack.forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
                    var instance = getAttribute(attribute);
                    if (instance != null && !instance.hasModifier(modifier.id())) instance.addTransientModifier(modifier);
                });
            }
            // Location-based enchantment effects are refreshed on every call, changed or not.
            EnchantmentHelper.runLocationChangedEffects((ServerLevel) level(), stack, this, EquipmentSlot.MAINHAND);
            attributed = stack.copy();
            // The deferred tick runs after the new stack is in hand, so inventory and effect ticks
            // see the current item.
            if (clockPending) {
                clockPending = false;
                //补跑一次被推迟的玩家 tick
                EventHooks.firePlayerTickPre(this);
                EnchantmentHelper.tickEffects((ServerLevel) level(), this);
                getInventory().tick();
                tickEffects();
                EventHooks.firePlayerTickPost(this);
            }
        }

        void advanceClock() {
            clockPending = true;
            attackStrengthTicker++;
            tickCount++;
            getCooldowns().tick();
        }

        //攻击蓄力直接填满
        void fillAttackClock() {
            attackStrengthTicker = 1000;
        }

        //用新的主手实例续接正在进行的使用
        void resumeUse(ItemStack stack) {
            useItem = stack;
        }

        //只推进使用时间
        void advanceUse() {
            // Uses the current main-hand stack, so hold must have installed the matching stack
            // before this runs.
            updateUsingItem(getMainHandItem());
        }

        //临时清空主手，不重置其余状态
        void detachHand() {
            setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            useItem = ItemStack.EMPTY;
        }
    }
}
