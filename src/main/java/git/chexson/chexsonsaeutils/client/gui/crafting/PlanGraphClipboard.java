/*
 * Copies a BufferedImage to the Windows clipboard as a 32-bit device-independent bitmap by calling
 * kernel32 and user32 through JNA. copy allocates one global memory block, fills it through
 * writeDib while the block is locked, and then opens, empties and sets the clipboard in that
 * order. The clipboard takes ownership of the block only when SetClipboardData succeeds; on every
 * other path copy frees the block itself. Each failing Win32 call becomes an IOException that
 * carries the system error code, built by failure.
 */
package git.chexson.chexsonsaeutils.client.gui.crafting;

import com.mojang.logging.LogUtils;
import com.sun.jna.Function;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;

import java.awt.image.BufferedImage;
import java.io.IOException;

/** 将导出图以 DIB 格式写入 Windows 剪贴板。 */
final class PlanGraphClipboard {
    private PlanGraphClipboard() {}

    static void copy(BufferedImage image, long windowHandle) throws IOException {
        if (!Platform.isWindows()) {
            throw new IOException("当前平台尚未提供图片剪贴板接口");
        }
        var kernel = NativeLibrary.getInstance("kernel32");
        var user = NativeLibrary.getInstance("user32");
        // The block holds a 40-byte header plus 4 bytes per pixel, so 100 × 50 gives 40 + 20000 =
        // 20040 bytes. The exact-arithmetic calls throw ArithmeticException instead of wrapping
        // when the image is huge.
        var bytes = Math.addExact(40L, Math.multiplyExact((long) image.getWidth() * image.getHeight(), 4L));
        var handle = function(kernel, "GlobalAlloc").invokePointer(new Object[] { 0x0002, new BaseTSD.SIZE_T(bytes) });
        if (handle == null) {
            throw failure("分配图片剪贴板内存");
        }
        boolean opened = false;
        boolean transferred = false;
        try {
            var memory = function(kernel, "GlobalLock").invokePointer(new Object[] { handle });
            if (memory == null) {
                throw failure("锁定图片剪贴板内存");
            }
            try {
                writeDib(image, memory);
            } finally {
                function(kernel, "GlobalUnlock").invokeInt(new Object[] { handle });
            }

            // The block is already unlocked by this point, which it must be before it is handed
            // over. windowHandle is the window that opens the clipboard.
            if (function(user, "OpenClipboard").invokeInt(new Object[] { new Pointer(windowHandle) }) == 0) {
                throw failure("打开图片剪贴板");
            }
            opened = true;
            if (function(user, "EmptyClipboard").invokeInt(new Object[0]) == 0) {
                throw failure("清空图片剪贴板");
            }
            if (function(user, "SetClipboardData").invokePointer(new Object[] { 8, handle }) == null) {
                throw failure("写入图片剪贴板");
            }
            transferred = true;
        } finally {
            if (opened && function(user, "CloseClipboard").invokeInt(new Object[0]) == 0) {
                LogUtils.getLogger().warn("关闭图片剪贴板失败，系统错误码 {}", Native.getLastError());
            }
            // Once the clipboard holds the handle, it must not be freed here. GlobalFree returns
            // null on success, so a non-null result means the release failed.
            if (!transferred && function(kernel, "GlobalFree").invokePointer(new Object[] { handle }) != null) {
                LogUtils.getLogger().warn("释放图片剪贴板内存失败，系统错误码 {}", Native.getLastError());
            }
        }
    }

    /**
     * Writes a bottom-up DIB. It first writes a zeroed 40-byte header holding the header size, the
     * width, a positive height, one plane and 32 bits per pixel. It then writes the rows starting
     * from the image's last row, each as raw ARGB ints. target must hold at least 40 + width ×
     * height × 4 bytes.
     */
    static void writeDib(BufferedImage image, Pointer target) {
        target.clear(40);
        target.setInt(0, 40);
        target.setInt(4, image.getWidth());
        target.setInt(8, image.getHeight());
        target.setShort(12, (short) 1);
        target.setShort(14, (short) 32);
        var row = new int[image.getWidth()];
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(0, image.getHeight() - 1 - y, image.getWidth(), 1, row, 0, image.getWidth());
            target.write(40L + (long) y * row.length * 4L, row, 0, row.length);
        }
    }

    private static Function function(NativeLibrary library, String name) {
        return library.getFunction(name, Function.ALT_CONVENTION);
    }

    private static IOException failure(String operation) {
        return new IOException(operation + "失败，系统错误码 " + Native.getLastError());
    }
}
