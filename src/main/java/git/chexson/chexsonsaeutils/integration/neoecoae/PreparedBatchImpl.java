/*
 * Adapts a NeoEco prepared batch to this mod's PreparedBatch interface. Every query delegates to
 * the wrapped batch, and push submits it with an energy account whose reservations do nothing.
 */
package git.chexson.chexsonsaeutils.integration.neoecoae;

import appeng.api.stacks.GenericStack;
import appeng.crafting.inv.ListCraftingInventory;

import cn.dancingsnow.neoecoae.api.me.ECOFastPathFacade;

import git.chexson.chexsonsaeutils.crafting.hostbatch.PreparedBatch;

import java.util.List;
import java.util.Objects;

public final class PreparedBatchImpl implements PreparedBatch {
  private final ECOFastPathFacade.PreparedBatch prepared;

  public PreparedBatchImpl(ECOFastPathFacade.PreparedBatch prepared) {
    // A null batch fails at construction with a NullPointerException.
    this.prepared = Objects.requireNonNull(prepared, "prepared");
  }

  @Override
  @SuppressWarnings("deprecation")
  public boolean push(ListCraftingInventory inventory) {
    // The inventory argument is not used; the wrapped batch is submitted and its reservation
    // requests get the no-op reservation.
    return prepared.submit(PASS_THROUGH_ENERGY_ACCOUNT);
  }

  @Override
  public long craftCount() {
    return prepared.craftCount();
  }

  @Override
  public List<GenericStack> inputTotal() {
    return prepared.inputTotal();
  }

  @Override
  public List<GenericStack> outputs() {
    return prepared.outputs();
  }

  @Override
  public List<GenericStack> remainders() {
    return prepared.remainders();
  }

  @Override
  public double power() {
    return prepared.power();
  }

  /**
   * Answers every reservation request, whatever the amount, with the shared no-op reservation. The
   * lambda reads NO_OP_RESERVATION only when called, so its later declaration is already set by
   * then.
   */
  @SuppressWarnings("deprecation")
  private static final ECOFastPathFacade.EnergyAccount PASS_THROUGH_ENERGY_ACCOUNT =
      amount -> PreparedBatchImpl.NO_OP_RESERVATION;

  /**
   * Nothing is held when it is handed out, so commit and refund both do nothing.
   */
  @SuppressWarnings("deprecation")
  private static final ECOFastPathFacade.Reservation NO_OP_RESERVATION =
      new ECOFastPathFacade.Reservation() {
        @Override
        public void commit() {
          // 未预留任何能量，无需提交。
        }

        @Override
        public void refund() {
          // 无需回滚：未发生外部副作用。
        }
      };
}
