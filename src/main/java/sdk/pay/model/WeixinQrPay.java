/*
 * Payment type that decrypts its parameter string into JSON whose paramList holds a url and a
 * type, then hands the url to WeChat in one of three ways. Type "3" renders a 200x200 QR code,
 * saves it under the external-storage qrcode folder with a media scan, and opens the scanner. Type
 * "4" saves a QR image and shares it to a friend. Any other type shares the URL-decoded url as
 * text. Every launch goes through startWeixin, which fires the leave listener in finally. An empty
 * decryption result, bad JSON, blank fields or a failed image step ends the flow before any
 * launch, so the listener is not fired.
 */
package sdk.pay.model;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.base.PayBase;
import sdk.pay.utils.CryptoUtils;
import sdk.pay.utils.DateUtils;
import sdk.pay.utils.ErrorReporter;
import sdk.pay.utils.FileUtils;
import sdk.pay.utils.Logger;
import sdk.pay.utils.QrCodeUtils;
import sdk.pay.utils.StreamUtils;
import sdk.pay.utils.ToastUtils;

/**
 *微信扫码支付
 */

public class WeixinQrPay extends PayBase {
    /**
     * Logged and reported when QR rendering returns null in the scan flow.
     */
    private final String qrErrorMessage = "create qrcode failed!";
    /**
     * 存储二维码图片的后缀*_share.jpg
     */
    private final String shareFileSuffix = "_share.jpg";
    /**
     * 存储二维码图片的后缀*_scan.jpg
     */
    private final String scanFileSuffix = "_scan.jpg";

    /**
     * The Activity serves as the context for launches, toasts, file access and package lookups.
     */
    public WeixinQrPay(String payParams, Activity activity) {
        super(payParams, activity);
    }


    /**
     * 启动微信页面
     */
    private void startWeixin(Intent mIntent) {
        // Catches any exception, typically a missing WeChat activity, and shows a toast instead of
        // crashing; finally still notifies the listener.
        try {
            context.startActivity(mIntent);
        } catch (Exception e) {
            Logger.error("startWeixin reason = " + e.getMessage());
            e.printStackTrace();
            ToastUtils.show(context,"WeiXin can't be found!");
            ErrorReporter.getInstance().reportException("startWeixin Exception e = " + e.getMessage());
        } finally {
            notifyPrepareLeave();
        }

    }

    /**
     * 保存二维码图片并获取对应的文件
     */
    private File saveShareImage(Bitmap image) {
        // Same qrcode folder as saveImageToGallery; it is prepared and created before writing.
        File file = new File(Environment.getExternalStorageDirectory(), "qrcode");
        FileUtils.prepareDirectory(context, file);
        FileUtils.createDirectory(file);
        // The name is the current date string plus "_share.jpg", keeping share images apart from
        // "_scan.jpg" files.
        String fileName = DateUtils.getDateString() + shareFileSuffix;
        File currentFile = new File(file, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(currentFile);
            // Written at full JPEG quality 100, whereas the gallery copy uses 90.
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.error("saveAndGetFile FileNotFoundException = " + e.getMessage());
            ErrorReporter.getInstance().reportException("saveAndGetFile FileNotFoundException = " + e.getMessage());
            // A null result tells sendBitmapToFriend to skip the share.
            currentFile = null;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error("saveAndGetFile IOException = " + e.getMessage());
            ErrorReporter.getInstance().reportException("saveAndGetFile IOException = " + e.getMessage());
            currentFile = null;
        } finally {
            // Closes the stream on every path; fos is still null if opening the file failed.
            StreamUtils.closeQuietly(fos);
        }
        // null when writing failed
        return currentFile;
    }

    /**
     * 解密微信支付的信息，获取真实可用的URL信息
     */
    private String decryptPayResult(String result){
        String finalStr = null;

        if (!TextUtils.isEmpty(result)) {
            // Maps the URL-safe alphabet back to standard Base64 before decoding, so "ab-_~~"
            // becomes "ab+/==".
            byte[] encrypted = Base64.decode(result.replace("-", "+").replace("_", "/").replace("~", "="), Base64.DEFAULT);
            byte[] decrypted = CryptoUtils.decrypt(encrypted, "", "");
            if (decrypted == null) {
                Logger.debug("getPayTypes decryptResult exception");
            }
            // A failed decryption becomes an empty string rather than null, so pay then fails JSON
            // parsing and reports a JSONException. Only empty input yields null.
            finalStr = new String(decrypted == null ? new byte[0] : decrypted);

        }
        Logger.debug(finalStr);
        return finalStr;
    }

    /**
     * 发送URL到微信好友进行支付
     */
    private void sendUrlToFriend(String url) {
        Logger.debug("sendUrlToFriend url = " + url);
        // Percent-decodes with the platform default charset, and '+' turns into a space, so
        // "a%3Db+c" becomes "a=b c".
        String finalUrl = URLDecoder.decode(url);
        Intent mIntent = new Intent();
        // 设置微信的包名与分享页面activity
        mIntent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
        // The share screen reads plain text from EXTRA_TEXT under ACTION_SEND with a text MIME
        // type.
        mIntent.setAction(Intent.ACTION_SEND);
        mIntent.setType("text/*");
        mIntent.putExtra(Intent.EXTRA_TEXT, finalUrl);
        startWeixin(mIntent);
        Logger.verbose("sendUrlToFriend end");
    }

    /**
     * 获取fileprovider 中的auth
     */
    private String getFileProviderAuthority() {
        // Stays null if no matching provider is declared or the package lookup fails.
        String fileAuthority = null;
        try {
            ProviderInfo[] providers = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers) {
                // Matches on the provider class name, so only a support-library FileProvider
                // declared in this app's manifest counts. If several match, the last one wins.
                if (provider.name.equals("android.support.v4.content.FileProvider")) {
                    fileAuthority = provider.authority;
                    Logger.debug("getFileProvider auth = " + fileAuthority);
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.error("getPayTypes onResponse PackageManager.NameNotFoundException = " + e.getMessage());
            ErrorReporter.getInstance().reportException("getPayTypes onResponse PackageManager.NameNotFoundException = " + e.getMessage());
        }
        return fileAuthority;

    }

    /**
     * 发送二维码URLbitmap到微信好友
     */
    private void sendBitmapToFriend(String url) {
        Logger.debug("sendBitmapToFriend url = " + url);
        // Renders the url at a fixed 200x200 pixels, the same size as the scan flow.
        Bitmap bitmap = QrCodeUtils.createQrCode(url, 200, 200);
        if (bitmap != null) {
            File file = saveShareImage(bitmap);
            if (file != null) {
                Intent mIntent = new Intent();
                // 设置微信的包名与分享页面activity
                mIntent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                mIntent.setAction(Intent.ACTION_SEND);
                mIntent.setType("image/*");
                // 需要分享的图片uri
                mIntent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(context, getFileProviderAuthority(), file) : Uri.fromFile(file));
                startWeixin(mIntent);
            } else {
                Logger.debug("sendBitmapToFriend file not exsit");
            }
        } else {
            Logger.debug("sendBitmapToFriend bitmap not exsit");
        }

    }

    /**
     * 创建支付二维码
     */
    private void createAndSaveQrCode(String url) {
        // Returns null on failure, which is reported and ends the flow with no WeChat launch.
        Bitmap bitmap = QrCodeUtils.createQrCode(url, 200, 200);
        if (bitmap == null) {
            Logger.debug(qrErrorMessage);
            ErrorReporter.getInstance().reportError(qrErrorMessage);
        } else {
            // The image is saved before the scanner opens. Save errors are only logged, so the
            // scanner still opens even if saving failed.
            saveImageToGallery(bitmap);
            //扫一扫
            openWeixinScanner();
        }
    }

    /**
     * 将二维码图片保存到本地磁盘并通知媒体库扫描
     */
    public void saveImageToGallery(Bitmap mBitmap) {
        File appDir = new File(Environment.getExternalStorageDirectory(), "qrcode");
        FileUtils.prepareDirectory(context, appDir);
        FileUtils.createDirectory(appDir);
        // Date string used as the file-name prefix, giving "<date>_scan.jpg".
        String mDate = DateUtils.getDateString();
        Logger.debug("date = " + mDate);
        String fileName = mDate + scanFileSuffix;
        File file = new File(appDir, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            //通过io流的方式来压缩保存图片
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            //通知媒体库扫描：用户可以立刻在本地文件目录中寻找到指定图片的文件。
            MediaScannerConnection.scanFile(context, new String[]{Environment.getExternalStorageDirectory() + File.separator + "qrcode" + File.separator + fileName}, null, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.error("saveImageToGallery FileNotFoundException = " + e.getMessage());
            ErrorReporter.getInstance().reportException("saveImageToGallery FileNotFoundException = " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error("saveImageToGallery IOException = " + e.getMessage());
            ErrorReporter.getInstance().reportException("saveImageToGallery IOException = " + e.getMessage());
        } finally {
            StreamUtils.closeQuietly(fos);
        }
    }

    @Override
    public void pay(PrepareLeaveListener listener) {
        // Set first, because the finally block in startWeixin calls notifyPrepareLeave.
        this.listener = listener;
        String realPayParams = decryptPayResult(getPayParams());
        //解密之后paramList数据
        if (realPayParams != null) {
            try {
                // paramList is itself a JSON string and is parsed a second time, e.g.
                // {"paramList":"{\"url\":\"u\",\"type\":\"3\"}"}. A missing key throws
                // JSONException.
                String param = new JSONObject(realPayParams).getString("paramList");
                JSONObject paramJson = new JSONObject(param);
                String url = paramJson.getString("url");
                String type = paramJson.getString("type");
                Logger.verbose("type = " + type + " url = " + url);
                // getString never returns null here, so this check catches empty values. Returning
                // early skips the listener notification.
                if (TextUtils.isEmpty(type) || TextUtils.isEmpty(url)) {
                    Logger.debug("pay type or url is null");
                    return;
                }
                //生成二维码
                if ("3".equals(type)) {
                    createAndSaveQrCode(url);
                    //微信好友分享图片
                } else if ("4".equals(type)) {
                    sendBitmapToFriend(url);
                    //微信好友分享字符串
                } else {
                    sendUrlToFriend(url);
                }
            } catch (JSONException e) {
                Logger.error("pay json exception reason " + e.getMessage());
                e.printStackTrace();
                ErrorReporter.getInstance().reportException("pay json exception reason " + e.getMessage());
            }
        } else {
            Logger.debug("pay result is null");
        }

    }

    /**
     * 微信扫一扫
     */
    public void openWeixinScanner() {
        // Opens WeChat's launcher activity in a new task, with the scanner-shortcut extra set so
        // that it starts on the scan screen.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startWeixin(intent);
    }
}
