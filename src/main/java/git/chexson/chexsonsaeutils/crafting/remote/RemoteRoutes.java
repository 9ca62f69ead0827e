package git.chexson.chexsonsaeutils.crafting.remote;

import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The live remote endpoints of the server. An endpoint registers itself on each tick and leaves on unload; which
 * receiver grid it feeds and which outputs it offers are read from it when asked, so a route follows its endpoint.
 */
public final class RemoteRoutes {
    /** Registration order is kept so equal routes are asked in the order they joined. */
    private static final Set<RemoteEndpoint> ENDPOINTS = new LinkedHashSet<>();

    /** Higher priority first, then the lighter load. */
    private static final Comparator<RemoteEndpoint> PREFERENCE = Comparator
            .comparingInt(RemoteEndpoint::priority).reversed()
            .thenComparing(RemoteEndpoint::load);

    private RemoteRoutes() {
    }

    public static synchronized void register(RemoteEndpoint endpoint) {
        ENDPOINTS.add(Objects.requireNonNull(endpoint));
    }

    public static synchronized void unregister(RemoteEndpoint endpoint) {
        ENDPOINTS.remove(endpoint);
    }

    /** Forgets every endpoint, as the server stops. */
    public static synchronized void clear() {
        ENDPOINTS.clear();
    }

    /** Every endpoint into the receiver grid that offers the output, ready or not, in order of preference. */
    public static synchronized List<RemoteEndpoint> sources(IGrid receiver, AEKey output) {
        var result = new ArrayList<RemoteEndpoint>();
        for (var endpoint : ENDPOINTS) {
            if (endpoint.receiverGrid() == receiver && endpoint.outputs().contains(output)) result.add(endpoint);
        }
        result.sort(PREFERENCE);
        return result;
    }

    /** Orders the amount of the output for the receiver grid from the first ready endpoint that takes it. */
    public static boolean enqueue(IGrid receiver, AEKey output, BigInteger amount) {
        return offer(receiver, output, null, amount);
    }

    /** As {@link #enqueue}, but never to the endpoint {@code excluded} (the one that could not make the batch). */
    public static boolean enqueueAlternative(IGrid receiver, AEKey output, UUID excluded, BigInteger amount) {
        return offer(receiver, output, Objects.requireNonNull(excluded), amount);
    }

    private static boolean offer(IGrid receiver, AEKey output, UUID excluded, BigInteger amount) {
        if (receiver == null || amount.signum() <= 0) return false;
        for (var endpoint : sources(receiver, output)) {
            if (endpoint.identity().equals(excluded) || !endpoint.ready()) continue;
            if (endpoint.accept(output, amount)) return true;
        }
        return false;
    }
}
