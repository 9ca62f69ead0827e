package git.chexson.chexsonsaeutils.integration.ae2ct;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingPlan;

import com.mojang.logging.LogUtils;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Reflective bridge to ae2ct's recipe helper, exposed as a {@code getJob}/{@code setJob} pair on
 * crafting plan summaries. A class without the expected shape is left alone; a reflective failure
 * logs one warning and leaves the plan summary untouched.
 */
public final class Ae2ctJobBridge {
    /** Result of a bridge call. */
    public enum Outcome {
        /**
         * Also returned for null inputs, for from == to, and when the copy source has no helper,
         * not only for a class shape mismatch.
         */
        NO_AE2CT_SHAPE,
        UNCHANGED,
        FILLED_EMPTY,
        COPIED,
        /**
         * A reflective call threw. Only the first such failure is logged, so repeated failures
         * stay quiet.
         */
        FAILED_SILENT
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    // Member names looked up reflectively on the summary and job classes.
    private static final String GET_JOB = "getJob";
    private static final String SET_JOB = "setJob";
    private static final String WRITE = "write";
    private static final String READ = "read";

    /** True for any plan that is not AE2's own {@link CraftingPlan}. */
    public static boolean takesOver(ICraftingPlan job) {
        // Null is never taken over. The instanceof test also excludes any subclass of
        // CraftingPlan.
        return job != null && !(job instanceof CraftingPlan);
    }

    private Ae2ctJobBridge() {}

    // cached result for classes without the expected getJob/setJob shape
    private static final Shape UNSUPPORTED = new Shape(null, null, null);
    /**
     * Keyed by concrete class, so each class is resolved once. UNSUPPORTED results are cached too
     * and never probed again.
     */
    private static final Map<Class<?>, Shape> SHAPES = new ConcurrentHashMap<>();

    // each warning is logged only once
    private static final AtomicBoolean FILLED_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean FAILED_LOGGED = new AtomicBoolean();

    /**
     * Install an empty recipe helper when the summary's helper is {@code null}, so the summary can
     * still be encoded.
     */
    public static Outcome fillEmptyJobWhenMissing(@Nullable Object summary) {
        if (summary == null) {
            return Outcome.NO_AE2CT_SHAPE;
        }
        try {
            var shape = shapeOf(summary.getClass());
            if (!shape.supported()) {
                return Outcome.NO_AE2CT_SHAPE;
            }
            if (shape.getJob().invoke(summary) != null) {
                return Outcome.UNCHANGED; // a helper is already present
            }
            // Uses the (GenericStack, List) constructor verified in resolveShape. A null stack
            // plus a fresh empty list forms the empty helper.
            var empty = shape.jobConstructor().newInstance(null, new ArrayList<>());
            shape.setJob().invoke(summary, empty);
            // compareAndSet lets exactly one caller log at warn level; every later fill drops to
            // debug.
            if (FILLED_LOGGED.compareAndSet(false, true)) {
                LOGGER.warn("[chexsonsaeutils] ae2ct recipe helper was null before "
                        + "CraftingPlanSummary.write on {}; installed an empty one so ae2:craft_confirm_plan can "
                        + "still be encoded. The ae2ct crafting-tree view stays empty for this plan; further "
                        + "occurrences are logged at debug level.", summary.getClass().getName());
            } else {
                LOGGER.debug("[chexsonsaeutils] ae2ct recipe helper still null on {}, empty one installed again",
                        summary.getClass().getName());
            }
            return Outcome.FILLED_EMPTY;
        } catch (Throwable failure) {
            warnOnce(failure);
            return Outcome.FAILED_SILENT;
        }
    }

    /**
     * Copy the recipe helper of {@code from} into {@code to}. No-op when either side has no
     * reflective shape, when {@code from} has no helper, or when {@code to} already carries one.
     */
    public static Outcome copyJob(@Nullable Object from, @Nullable Object to) {
        // A summary copied onto itself would change nothing, so it is reported like a missing
        // shape.
        if (from == null || to == null || from == to) {
            return Outcome.NO_AE2CT_SHAPE;
        }
        try {
            var fromShape = shapeOf(from.getClass());
            var toShape = shapeOf(to.getClass());
            if (!fromShape.supported() || !toShape.supported()) {
                return Outcome.NO_AE2CT_SHAPE;
            }
            var upstreamJob = fromShape.getJob().invoke(from);
            if (upstreamJob == null) {
                return Outcome.NO_AE2CT_SHAPE; // source has no helper
            }
            // An existing helper on the target is never overwritten.
            if (toShape.getJob().invoke(to) != null) {
                return Outcome.UNCHANGED; // target already has a helper
            }
            // The source's helper object is handed to setJob as is.
            toShape.setJob().invoke(to, upstreamJob);
            return Outcome.COPIED;
        } catch (Throwable failure) {
            warnOnce(failure);
            return Outcome.FAILED_SILENT;
        }
    }

    private static Shape shapeOf(Class<?> summaryClass) {
        return SHAPES.computeIfAbsent(summaryClass, Ae2ctJobBridge::resolveShape);
    }

    private static Shape resolveShape(Class<?> summaryClass) {
        try {
            // getMethod sees only public members, inherited ones included. A missing method throws
            // and is caught below as UNSUPPORTED.
            var getJob = summaryClass.getMethod(GET_JOB);
            var jobType = getJob.getReturnType();
            // The setter's parameter must be exactly getJob's return type; a setter taking a
            // supertype is not found.
            var setJob = summaryClass.getMethod(SET_JOB, jobType);
            if (getJob.getParameterCount() != 0
                    || Modifier.isStatic(getJob.getModifiers())
                    || Modifier.isStatic(setJob.getModifiers())) {
                return UNSUPPORTED;
            }
            // Helper types from the JDK, Minecraft or AE2 are rejected, so only a third-party
            // helper class matches the ae2ct shape.
            if (jobType == void.class
                    || jobType.isPrimitive()
                    || jobType.isArray()
                    || jobType.getName().startsWith("java.")
                    || jobType.getName().startsWith("net.minecraft.")
                    || jobType.getName().startsWith("appeng.")) {
                return UNSUPPORTED;
            }
            var jobConstructor =
                    jobType.getConstructor(GenericStack.class, List.class);
            var jobWrite = jobType.getMethod(WRITE, RegistryFriendlyByteBuf.class);
            var jobRead = jobType.getMethod(READ, RegistryFriendlyByteBuf.class);
            // write must be an instance method and read a static one, both taking
            // RegistryFriendlyByteBuf; any other form disqualifies the type.
            if (Modifier.isStatic(jobWrite.getModifiers()) || !Modifier.isStatic(jobRead.getModifiers())) {
                return UNSUPPORTED;
            }
            makeAccessible(getJob);
            makeAccessible(setJob);
            makeAccessible(jobConstructor);
            return new Shape(getJob, setJob, jobConstructor);
        } catch (Throwable unrecognized) {
            return UNSUPPORTED;
        }
    }

    private static void makeAccessible(AccessibleObject member) {
        try {
            member.setAccessible(true);
        } catch (Throwable ignored) {
            /* best effort; a later invoke reports any real access failure */
        }
    }

    private static void warnOnce(Throwable failure) {
        if (FAILED_LOGGED.compareAndSet(false, true)) {
            LOGGER.warn(
                    "[chexsonsaeutils] could not inspect ae2ct's recipe helper via reflection; "
                            + "leaving the crafting plan summary untouched",
                    failure);
        }
    }

    /**
     * resolveShape builds this only with all three members set; UNSUPPORTED is the only instance
     * holding nulls.
     */
    private record Shape(
            @Nullable Method getJob,
            @Nullable Method setJob,
            @Nullable Constructor<?> jobConstructor) {
        boolean supported() {
            return getJob != null && setJob != null && jobConstructor != null;
        }
    }
}
