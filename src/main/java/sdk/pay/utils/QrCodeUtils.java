/*
 * Renders text as a QR code with ZXing and copies the bit matrix into an ARGB bitmap of the
 * requested size, one pixel per matrix cell.
 */
package sdk.pay.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 二维码生成工具
 */
public class QrCodeUtils {

    /**
     * @return 二维码图片，生成失败时为null
     */
    public static Bitmap createQrCode(String text, int width, int height) {
        try {
            // ZXing scales the code to the requested size. A size that is not positive, or empty
            // text, ends in an IllegalArgumentException that is caught below.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
            // Pixels are stored row by row, so the cell at (3, 2) lands at index 2 * width + 3.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // get takes the column first and then the row; a set cell becomes black and
                    // every other cell white.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            Logger.error("createQrCode exception = " + e.getMessage());
            return null;
        }
    }
}
