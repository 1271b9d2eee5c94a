/*
 * Static helpers for a media editor: file extensions and MIME types, copying assets to disk, MD5
 * digests, bitmap sample sizes, encoder profile checks, SDK version tests and simple timing.
 * initialize stores a PathProvider and a debug flag in static fields, and the path helpers read
 * that provider. getAssetsFileName, getFileLogPath and getTempFileNameForSdcard return null until
 * a provider is set, while cleanTempFilesByPrefix calls it with no null check. The timing pair
 * shares one static start time, so only the latest checkUseTimeBegin call is measured.
 */
package com.rd.xpk.editor.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

public class EditorUtils
{
    /**
     * Set by initialize and returned unchanged by both isDebuggable and getDebuggable.
     */
    private static boolean debuggable;
    /**
     * Uptime in milliseconds from the last checkUseTimeBegin call, which checkUseTimeEnd subtracts
     * from.
     */
    private static long useTimeStart;
    private static PathProvider pathProvider;

    /**
     * Returns the lowercased text after the last dot, for example "Clip.MP4" gives "mp4". It
     * returns null when the file is null, missing or a directory, when the name is empty or ends
     * with a dot, and when there is no dot.
     */
    private static String getExtension(File file)
    {
        if (file != null && file.exists() && !file.isDirectory())
        {
            String filename = file.getName();
            if (!filename.equals("") && !filename.endsWith("."))
            {
                int index = filename.lastIndexOf(".");
                return index != -1 ? filename.substring(index + 1).toLowerCase(Locale.US) : null;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    private static String getExtension(String filePath)
    {
        int index = filePath.lastIndexOf(".");
        return index != -1 ? filePath.substring(index + 1).toLowerCase(Locale.US) : null;
    }

    static boolean isDebuggable()
    {
        return debuggable;
    }

    /**
     * An existing file at path counts as success and is never rewritten. Any failure during the
     * copy removes the file and is rethrown as an IOException.
     */
    public static boolean assetRes2File(AssetManager assetManager, String name, String path) throws IOException
    {
        File file = new File(path);
        if (file.exists())
        {
            return true;
        }
        else
        {
            boolean result = true;
            FileOutputStream fileOutputStream = null;
            InputStream inputStream = null;

            try
            {
                // Returns before the FileOutputStream is opened, so no empty file is left at path.
                if (assetManager == null)
                {
                    return false;
                }

                fileOutputStream = new FileOutputStream(path);
                byte[] buffer = new byte[1024];

                inputStream = assetManager.open(name);

                int byteCount;
                while ((byteCount = inputStream.read(buffer)) != -1)
                {
                    fileOutputStream.write(buffer, 0, byteCount);
                }

                // The streams are closed here and again in finally; closing a stream a second time
                // has no effect.
                fileOutputStream.flush();
                fileOutputStream.close();
                inputStream.close();
            }
            catch (Exception e)
            {
                // A partial copy would count as success on the next call.
                file.delete();
                throw new IOException(e);
            }
            finally
            {
                if (fileOutputStream != null)
                {
                    try
                    {
                        fileOutputStream.close();
                    }
                    catch (IOException e)
                    {
                    }
                }

                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e)
                    {
                    }
                }

            }

            return result;
        }
    }

    /**
     * Expects options.outWidth and options.outHeight to be filled already. It starts from the
     * smaller of the rounded height and width ratios, then raises the value until the image
     * divided by the sample size squared has at most twice the requested pixels. For example,
     * 4000x1000 with a request of 1000x1000 gives ratios 1 and 4, so it starts at 1. Then
     * 4,000,000 is more than 2,000,000, so it rises to 2, and 4,000,000/4 = 1,000,000 meets the
     * limit. An image that already fits returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        int inSampleSize = 1;
        if (imageHeight > reqHeight || imageWidth > reqWidth)
        {
            int heightRatio = Math.round((float) imageHeight / reqHeight);
            int widthRatio = Math.round((float) imageWidth / reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            float allPixels = imageWidth * imageHeight;
            // Grow the sample size until the decoded pixel count is at most twice the requested area
            while (allPixels / (inSampleSize * inSampleSize) > reqWidth * reqHeight * 2)
            {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }

    /**
     * Creates the directory if needed and puts a ".nomedia" marker in it, which tells Android's
     * media scanner to skip the folder. Failures from mkdirs and createNewFile are ignored.
     */
    public static void checkPath(File path)
    {
        if (!path.exists())
        {
            path.mkdirs();
        }

        File noMediaFile = new File(path, ".nomedia");

        if (!noMediaFile.exists())
        {
            try
            {
                noMediaFile.createNewFile();
            }
            catch (IOException e)
            {
            }
        }

    }

    public static void checkUseTimeBegin()
    {
        useTimeStart = SystemClock.uptimeMillis();
    }

    /**
     * Logs the milliseconds since the last checkUseTimeBegin call. If begin was never called, the
     * start is 0, so the value is the full uptime.
     */
    public static void checkUseTimeEnd(String tag, String flag)
    {
        long useTimeEnd = SystemClock.uptimeMillis();
        Logger.debug(tag, String.format("%s use time:%dms*******************************", flag, useTimeEnd - useTimeStart));
    }

    /**
     * Deletes every file in the provider's temp directory whose name starts with name; an empty
     * prefix matches all of them. listFiles returns null when the directory is missing, and then
     * nothing is done. initialize must have supplied a provider first.
     */
    public static void cleanTempFilesByPrefix(final String name)
    {
        File cacheDir = new File(pathProvider.getTempPath());
        File[] fileList = cacheDir.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.startsWith(name);
            }
        });
        if (fileList != null && fileList.length > 0)
        {
            for (File file : fileList)
            {
                if (file.exists())
                {
                    file.delete();
                }
            }
        }

    }

    /**
     * Builds "<assets dir>/<name>.<extension>", for example "/x/assets/logo.png". As a side effect
     * it creates the directory and its .nomedia marker.
     */
    public static String getAssetsFileName(String name, String extension)
    {
        if (pathProvider == null)
        {
            return null;
        }
        else
        {
            File assetsPath = new File(pathProvider.getAssetsPath());
            checkPath(assetsPath);
            return String.format("%s/%s.%s", assetsPath.getAbsolutePath(), name, extension);
        }
    }

    public static boolean getDebuggable()
    {
        return debuggable;
    }

    public static String getFileLogPath()
    {
        return pathProvider != null ? pathProvider.getFileLogPath() : null;
    }

    /**
     * Reads the file in 1024-byte blocks and returns the MD5 as 32 lowercase hex digits. "%032x"
     * puts back the leading zeros that BigInteger drops. It returns null for anything that is not
     * a regular file and on any read failure.
     */
    public static String getFileMD5(File file)
    {
        if (!file.isFile())
        {
            return null;
        }
        else
        {
            MessageDigest digest = null;
            FileInputStream in = null;
            byte[] buffer = new byte[1024];

            try
            {
                digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);

                int len;
                while ((len = in.read(buffer, 0, 1024)) != -1)
                {
                    digest.update(buffer, 0, len);
                }

                in.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
                return null;
            }

            BigInteger bigInt = new BigInteger(1, digest.digest());
            return String.format("%032x", bigInt);
        }
    }

    /**
     * Returns the size in bytes of the installed package file as a decimal string, or "0" if the
     * lookup fails.
     */
    public static String getFormatPackageSizeInfo(Context context)
    {
        String sourceSize = "0";

        try
        {
            File file = new File(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).publicSourceDir);
            sourceSize = "" + file.length();
        }
        catch (Exception e)
        {
        }

        return sourceSize;
    }

    public static String getMimeType(String str)
    {
        String extension;
        if (str.startsWith("asset://"))
        {
            extension = getExtension(str);
        }
        else
        {
            extension = getExtension(new File(str));
        }

        if (extension == null)
        {
            return "file/*";
        }
        else
        {
            String mimeType = MimeTypeHelper.guessMimeTypeFromExtension(extension);
            return TextUtils.isEmpty(mimeType) ? "file/*" : mimeType;
        }
    }

    /**
     * A 31-multiplier hash over the UTF-8 bytes, with each byte masked to its low 7 bits, so bytes
     * from non-ASCII characters lose their top bit. For example, "ab" gives 97*31 + 98 = 3105.
     * Long strings overflow int and wrap around silently. An empty string gives 0.
     */
    public static int getStringHashCode(String str)
    {
        if (str.length() == 0)
        {
            return 0;
        }
        else
        {
            try
            {
                byte[] bytes = str.getBytes("utf-8");
                int h = 0;

                try
                {
                    for (int i = 0; i < bytes.length; ++i)
                    {
                        h = h * 31 + (bytes[i] & 127);
                    }

                    return h;
                }
                catch (Exception e)
                {
                    return h;
                }
            }
            catch (UnsupportedEncodingException e)
            {
                return 0;
            }
        }
    }

    public static String getTempFileNameForSdcard(String token, String suffix)
    {
        return pathProvider != null ? pathProvider.getTempFileNameForSdcard(token, suffix) : null;
    }

    /**
     * Replaces the provider and debug flag used by all later calls. Calling it again overwrites
     * both.
     */
    public static void initialize(Context context, boolean isDebug, PathProvider pathProvider)
    {
        EditorUtils.pathProvider = pathProvider;
        debuggable = isDebug;
    }

    /**
     * This and the following has* helpers compare the running SDK level with the named Android
     * release, so they return true on that release and every later one.
     */
    public static boolean hasIceCreamSandwich()
    {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean hasJellyBean()
    {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasJellyBeanMR2()
    {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean hasKITKAT()
    {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop()
    {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasMarshmallow()
    {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    public static boolean hasNougat()
    {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
    }

    /**
     * Creates an encoder for mimeType and returns true only if it lists an entry with the same
     * profile and a level at or above the one requested. It returns false when the encoder reports
     * no profile levels or cannot be created. The codec is released in finally on every path,
     * including the early returns.
     */
    public static boolean trySetProfileAndLevel(String mimeType, int profile, int level)
    {
        boolean result = true;
        boolean needSetProfileAndLevel = false;
        MediaCodec codec = null;

        try
        {
            codec = MediaCodec.createEncoderByType(mimeType);
            MediaCodecInfo.CodecCapabilities capabilities = codec.getCodecInfo().getCapabilitiesForType(mimeType);
            if (capabilities.profileLevels == null)
            {
                return false;
            }
            else
            {
                MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
                int profileLevelCount = profileLevels.length;

                for (int i = 0; i < profileLevelCount; ++i)
                {
                    MediaCodecInfo.CodecProfileLevel profileLevel = profileLevels[i];
                    if (profileLevel.profile == profile && profileLevel.level >= level)
                    {
                        needSetProfileAndLevel = true;
                        break;
                    }
                }

                return needSetProfileAndLevel;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = false;
        }
        finally
        {
            if (codec != null)
            {
                codec.release();
            }

        }

        return result;
    }

    /**
     * Supplies the directories and file names that the path helpers forward to. Each method is
     * called only after initialize has stored an implementation.
     */
    public interface PathProvider
    {
        String getAssetsPath();

        String getTempFileNameForSdcard(String token, String suffix);

        String getTempPath();

        String getFileLogPath();
    }
}
