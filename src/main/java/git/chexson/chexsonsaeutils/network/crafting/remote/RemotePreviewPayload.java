/*
 * Defines the two payloads of a remote preview exchange: a Request naming a menu, query id, page,
 * search text and two flags, and a Response holding a page of Rows, each with detail lines.
 * Neither record does the work itself: the static server and client handlers must be set through
 * bindServer and bindClient before a packet arrives, or the queued work fails on requireNonNull.
 * Each record's codec writes and reads its fields in one fixed order, so a change to write must be
 * matched in read.
 */
package git.chexson.chexsonsaeutils.network.crafting.remote;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class RemotePreviewPayload {
    /**
     * Set by bindServer and replaced by any later bind; read on the main thread inside the queued
     * work of Request.handle.
     */
    private static BiConsumer<Request, ServerPlayer> server;
    private static Consumer<Response> client;

    private RemotePreviewPayload() {
    }

    public static void bindServer(BiConsumer<Request, ServerPlayer> handler) {
        server = Objects.requireNonNull(handler);
    }

    public static void bindClient(Consumer<Response> handler) {
        client = Objects.requireNonNull(handler);
    }

    /**
     * search is limited to 128 characters in both write and read, and writeUtf fails on longer
     * text, so it must be trimmed before building a Request.
     */
    public record Request(int menuId, long queryId, int page, String search, boolean problemsOnly,
                          boolean refresh) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("chexsonsaeutils",
                "remote_preview_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.ofMember(
                (instance, buffer) -> instance.write(buffer), buffer -> read(buffer));

        private void write(RegistryFriendlyByteBuf b) {
            b.writeVarInt(menuId);
            b.writeLong(queryId);
            b.writeVarInt(page);
            b.writeUtf(search, 128);
            b.writeBoolean(problemsOnly);
            b.writeBoolean(refresh);
        }

        private static Request read(RegistryFriendlyByteBuf b) {
            return new Request(b.readVarInt(), b.readLong(), b.readVarInt(), b.readUtf(128), b.readBoolean(),
                    b.readBoolean());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Runs the bound handler on the main thread; a packet whose sender is not a ServerPlayer
         * is dropped without error.
         */
        public static void handle(Request value, IPayloadContext context) {
            context.enqueueWork(() -> {
                Player sender = context.player();
                if (sender instanceof ServerPlayer player) {
                    Objects.requireNonNull(server, "远程预览服务未装配").accept(value, player);
                }
            });
        }
    }

    public record Response(int menuId, long queryId, int page, int pages, String message,
                           List<Row> rows) implements CustomPacketPayload {
        /**
         * Copies rows so later edits to the caller's list do not reach the payload; List.copyOf
         * also rejects null rows.
         */
        public Response {
            rows = List.copyOf(rows);
        }

        public static final Type<Response> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("chexsonsaeutils",
                "remote_preview_response"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Response> CODEC = StreamCodec.ofMember(
                (instance, buffer) -> instance.write(buffer), buffer -> read(buffer));

        private void write(RegistryFriendlyByteBuf b) {
            b.writeVarInt(menuId);
            b.writeLong(queryId);
            b.writeVarInt(page);
            b.writeVarInt(pages);
            b.writeUtf(message, 512);
            // The row count goes before the rows so read knows how many to expect; read accepts
            // only 0 to 8, so senders must keep a page to eight rows.
            b.writeVarInt(rows.size());
            for (Row row : rows) {
                b.writeUtf(row.source(), 256);
                b.writeUtf(row.output(), 256);
                b.writeUtf(row.amount(), 2048);
                b.writeUtf(row.status(), 256);
                b.writeVarInt(row.details().size());
                for (String line : row.details()) {
                    b.writeUtf(line, 512);
                }
            }
        }

        private static Response read(RegistryFriendlyByteBuf b) {
            int menu = b.readVarInt();
            long query = b.readLong();
            int page = b.readVarInt();
            int pages = b.readVarInt();
            String message = b.readUtf(512);
            int size = b.readVarInt();
            // The count is bounded before any allocation or loop, so a malformed count such as 9
            // or -1 throws instead of driving a long read.
            if (size < 0 || size > 8) {
                throw new IllegalArgumentException("远程预览页尺寸越界");
            }
            ArrayList<Row> rows = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                String source = b.readUtf(256);
                String output = b.readUtf(256);
                String amount = b.readUtf(2048);
                String status = b.readUtf(256);
                int lines = b.readVarInt();
                // Detail lines per row are bounded the same way, from 0 to 32.
                if (lines < 0 || lines > 32) {
                    throw new IllegalArgumentException("远程预览详情尺寸越界");
                }
                ArrayList<String> details = new ArrayList<>();
                for (int n = 0; n < lines; n++) {
                    details.add(b.readUtf(512));
                }
                rows.add(new Row(source, output, amount, status, details));
            }
            return new Response(menu, query, page, pages, message, rows);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Response value, IPayloadContext context) {
            // There is no player check here; every response goes to the bound client handler on
            // the main thread.
            context.enqueueWork(() -> Objects.requireNonNull(client, "远程预览客户端未装配").accept(value));
        }
    }

    public record Row(String source, String output, String amount, String status, List<String> details) {
        /**
         * Copies details for the same reason rows are copied in Response.
         */
        public Row {
            details = List.copyOf(details);
        }
    }
}
