/*
 * Encrypts and decrypts UTF-8 text as single-line Base64 using AES in ECB mode, and whole files
 * using AES in CBC mode. Both paths get their key from getSecretKey, which pads a string key with
 * '0' characters up to 16. The text methods look up the key again on every call through
 * getCurrentSecretKey, which prefers the "decrypt_key" value stored in the "userInfo" preferences.
 * decryptNew is a stricter decrypt: it first converts URL-safe Base64 and checks that the input
 * round-trips. Every failure is logged through handleException and reaches the caller as null. The
 * hex helpers at the end stand apart from the rest.
 */
package com.zalvavia.mm.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.zalvavia.mm.app.MyApplication;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES128ECB {
    private static final String TAG = "AES128ECB --> ";
    private static final Charset CHARSET_UTF8 = StandardCharsets.UTF_8;
    private static final String KEY_ALGORITHM = "AES";
    private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";
    public static final int SECRET_KEY_LENGTH = 16;
    private static final String DEFAULT_VALUE = "0";
    /**
     * Evaluated once when the class loads, so MyApplication must already have an instance by then.
     * The text methods call getCurrentSecretKey afresh each time and fall back to this value only
     * when no key is stored, so a key saved to preferences later takes effect without reloading
     * the class.
     */
    private static final String secretKey = getCurrentSecretKey();

    /**
     * Returns the stored preference key when it is non-empty, otherwise this class's secretKey
     * field. An empty stored string counts as absent, the same as a missing entry.
     */
    private static String getCurrentSecretKey() {
        // 优先使用动态密钥
        Context context = MyApplication.getInstance().getApplicationContext();
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            String dynamicKey = sharedPreferences.getString("decrypt_key", "");
            Log.d(TAG, "使用动态密钥qqqqq");
            if (!dynamicKey.isEmpty()) {
                Log.d(TAG, "使用动态密钥wwwww");
                return dynamicKey;
            }
        }
        Log.d(TAG, "使用默认密钥");
        return secretKey;
    }
    /**
     * 加密
     *
     * @param content
     * @return
     */
    public static String encrypt(String content) {
        try {
            // ECB takes no IV, so the same content and key always produce the same Base64 output.
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);// 创建密码器
            String currentKey = getCurrentSecretKey();
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(currentKey));// 初始化
            byte[] byteResult = cipher.doFinal(content.getBytes(CHARSET_UTF8));
            Log.d(TAG, "encrypt: " + byteResult);
            // NO_WRAP keeps the result on one line. Any exception, including one from a null
            // content, goes to handleException and gives a null return.
            return base64Encode(byteResult);
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

//解密
    public static String decrypt(String content) {
        try {
            // Expects standard Base64 exactly as encrypt produced it. A wrong key or altered data
            // normally fails the PKCS5 padding check in doFinal, which is caught and yields null.
            byte[] decodeResult = base64Decode(content);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);// 创建密码器
            String currentKey = getCurrentSecretKey();
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(currentKey));// 初始化
            byte[] byteResult = cipher.doFinal(decodeResult);
            return new String(byteResult, CHARSET_UTF8);
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    public static String decryptNew(String content) {
        try {
            // Returns before anything is logged, so the substring calls below always see at least
            // one character.
            if (content == null || content.isEmpty()) {
                Log.e(TAG, "decrypt: 输入数据为空");
                return null;
            }

            // 调试信息
            Log.d(TAG, "decrypt: 输入数据长度 = " + content.length());
            Log.d(TAG, "decrypt: 输入数据前20字符 = " + (content.length() > 20 ? content.substring(0, 20) : content));

            // 清理特殊字符，兼容标准Base64和URL安全Base64
            if (content.contains("-") || content.contains("_")) {
                Log.d(TAG, "decrypt: 检测到 URL 安全的 Base64 格式，进行转换");
                content = content.replace('-', '+').replace('_', '/');
                // 补齐Base64需要的等号
                int padding = 4 - content.length() % 4;
                if (padding != 4) {
                    StringBuilder sb = new StringBuilder(content);
                    for (int i = 0; i < padding; i++) {
                        sb.append('=');
                    }
                    content = sb.toString();
                }
                Log.d(TAG, "decrypt: 转换后数据长度 = " + content.length());
                Log.d(TAG, "decrypt: 转换后数据前20字符 = " + (content.length() > 20 ? content.substring(0, 20) : content));
            }

            // 验证Base64格式
            if (!isBase64(content)) {
                Log.e(TAG, "decrypt: 转换后数据仍然不是有效的Base64格式");
                return null;
            }

            byte[] decodeResult = base64Decode(content);
            if (decodeResult == null || decodeResult.length == 0) {
                Log.e(TAG, "decrypt: Base64解码后数据为空");
                return null;
            }

            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);// 创建密码器
            String currentKey = getCurrentSecretKey();
            SecretKeySpec secretKeySpec = getSecretKey(currentKey);
            Log.d(TAG, "decrypt: 密钥算法 = " + secretKeySpec.getAlgorithm());
            Log.d(TAG, "decrypt: 密钥长度 = " + secretKeySpec.getEncoded().length);

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);// 初始化
            // Uses the same ECB key path as decrypt, so output from encrypt decrypts here too.
            byte[] byteResult = cipher.doFinal(decodeResult);

            if (byteResult == null || byteResult.length == 0) {
                Log.e(TAG, "decrypt: 解密后数据为空");
                return null;
            }

            String result = new String(byteResult, CHARSET_UTF8);
            Log.d(TAG, "decrypt: 解密成功，结果长度 = " + result.length());
            Log.d(TAG, "decrypt: 解密结果 = " + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "decrypt: 解密异常 = " + e.getMessage());
            e.printStackTrace();
            handleException(e);
            return null;
        }
    }

    /**
     * Decodes, re-encodes with NO_WRAP and compares the two, so only canonical single-line
     * standard Base64 passes. Base64.decode throws IllegalArgumentException on malformed input,
     * which is caught and reported as false.
     */
    private static boolean isBase64(String content) {
        try {
            // 标准Base64解码测试
            byte[] decoded = Base64.decode(content, Base64.NO_WRAP);
            // 重新编码，验证字符串是否匹配，保证正确性
            String reEncoded = Base64.encodeToString(decoded, Base64.NO_WRAP);
            return content.equals(reEncoded);
        } catch (Exception e) {
            Log.e(TAG, "isBase64: 检查失败 = " + e.getMessage());
            return false;
        }
    }

    /**
     * 获取密钥
     *
     * @param secretKey 长度不足SECRET_KEY_LENGTH时以DEFAULT_VALUE补齐
     * @return AES密钥
     */
    public static SecretKeySpec getSecretKey(final String secretKey) {
        // Short keys are padded by toMakeKey, and the UTF-8 bytes of the result become the AES
        // key, so 16 ASCII characters give a 128-bit key.
        String needKey = toMakeKey(secretKey, SECRET_KEY_LENGTH, DEFAULT_VALUE);
        return new SecretKeySpec(needKey.getBytes(CHARSET_UTF8), KEY_ALGORITHM);
    }


    /**
     * 密钥长度不足时补齐到指定长度
     */
    private static String toMakeKey(String secretKey, int strLength, String text) {
        // Keys are only lengthened, never cut. "abc" becomes "abc" followed by thirteen '0'
        // characters, while a key of 16 or more characters comes back unchanged. A null secretKey
        // throws here.
        int strLen = secretKey.length();
        if (strLen < strLength) {
            StringBuilder builder = new StringBuilder();
            builder.append(secretKey);
            /* 长度不足时通过循环填充  */
            for (int i = 0; i < strLength - strLen; i++) {
                builder.append(text);
            }
            secretKey = builder.toString();
        }

        return secretKey;
    }

    /**
     * 使用来自Android平台提供的类进行Base64编码
     *
     * @param data 加密后的bytes
     * @return Base64的转码后的文本
     */
    public static String base64Encode(byte data[]) {
//网络标准中不要换行
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * 使用来自Android平台提供的类进行Base64解码
     *
     * @param content 不换行的Base64文本
     * @return 解码的bytes
     */
    public static byte[] base64Decode(String content) {
        return Base64.decode(content, Base64.NO_WRAP);
    }

    /**
     * Logs the stack trace and the exception text only. The caller decides the return value, which
     * is null in every method of this class.
     */
    private static void handleException(Exception e) {
        e.printStackTrace();
        Log.e(TAG, TAG + e);
    }

    /****
     * 使用AES作为对称密钥加密文件
     *
     * @param originFile 需要加密的文件
     * @param optFileDir 加密后的文件存放路径
     * @param newFileKey 新文件名称
     * @param secretKey  密钥
     *
     * @return 返回加密后的文件
     */
    public static File encryptFile(File originFile, String optFileDir, String newFileKey, String secretKey) {
        try {
            //加密后的文件
            File fileInfo = new File(optFileDir, newFileKey);
            //文件输出流
            FileOutputStream fileOutputStream = new FileOutputStream(fileInfo);
            //加密工具类
            Cipher aesCipher = initFileAESCipher(secretKey, Cipher.ENCRYPT_MODE);
            //加密输入流
            CipherInputStream cipherInputStream = new CipherInputStream(new FileInputStream(originFile), aesCipher);
            // CipherInputStream encrypts as bytes are read from originFile, so this loop copies
            // ciphertext straight into the output. The final padded block is produced when the
            // input reaches its end.
            int b = 0;
            //每次读取多少个字节
            byte[] buf = new byte[2048];
            //指向文件末尾返回-1
            while ((b = (cipherInputStream.read(buf))) != -1) {
                //已读取字节的内容写到输出流中
                fileOutputStream.write(buf, 0, b);
                fileOutputStream.flush();
            }
            //关闭流
            cipherInputStream.close();
            // 关闭输出流
            closeStream(fileOutputStream);
            return fileInfo;
        } catch (Exception e) {
            handleException(e);
            return null;
        }
    }

    /***
     * 使用AES作为对称密钥，解密文件
     * @param originFile 需要解密的文件
     * @param optFileDir 解密后的文件存放路径
     * @param newFileKey 新文件名称
     * @param secretKey  秘钥
     * @return 返回解密的文件
     */
    public static File decryptFile(File originFile, String optFileDir, String newFileKey, String secretKey) {
        try {
            File fileInfo = new File(optFileDir, newFileKey);
            // initFileAESCipher catches its own setup failures, so this method catches only
            // IOException from the streams.
            Cipher aesCipher = initFileAESCipher(secretKey, Cipher.DECRYPT_MODE);
            FileInputStream fileInputStream = new FileInputStream(originFile);
            CipherOutputStream cipherOutputStream = new CipherOutputStream
                    (new FileOutputStream(fileInfo), aesCipher);
            // 定义每次读取多少个字节
            int b = 0;
            // Decryption happens on write. CipherOutputStream holds back the last block until
            // close, which checks and strips the padding, so the output file is complete only
            // after the close below.
            byte[] buff = new byte[2048];
            // 指向文件末尾返回-1
            while ((b = fileInputStream.read(buff)) >= 0) {
                // 已读取字节的内容写到输出流中
                cipherOutputStream.write(buff, 0, b);
                cipherOutputStream.flush();
            }
            // 关闭输出流
            cipherOutputStream.close();
            closeStream(fileInputStream);
            return fileInfo;
        } catch (IOException e) {
            handleException(e);
        }
        return null;
    }


    private static Cipher initFileAESCipher(String secretKey, int cipherMode) {
        try {
            SecretKeySpec sKeySpec = getSecretKey(secretKey);
            // The file methods use CBC, unlike the ECB text methods. The IV is a fresh zeroed
            // array of block size, built the same way for both modes, so decryptFile reverses
            // encryptFile output only when given the same key.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(cipherMode, sKeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            return cipher;
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    /***
     * 关闭Java IO
     * @param closeables
     */
    private static void closeStream(Closeable closeables) {
        // A null argument is ignored. Close failures are logged, not thrown.
        if (null != closeables) {
            try {
                closeables.close();
            } catch (Exception e) {
                handleException(e);
            }
        }
    }

    /**
     * Parses a hex string two characters per byte; for example, "4F" gives (4 << 4) + 15 = 79. The
     * length must be even, because each loop step reads two characters. Non-hex characters are not
     * rejected; they enter the sum as -1 from char2Byte.
     */
    public static byte[] string2Byte(String bytesStr) {
        int nBytesLen;
        byte[] bOut;
        int nBytesIndex = 0;
        int nOutIndex = 0;
        byte chCode, chCode2;
        nBytesLen = bytesStr.length();
        bOut = new byte[nBytesLen / 2];

        while (nOutIndex < (nBytesLen + 1) / 2) {
            chCode = char2Byte(bytesStr.charAt(nBytesIndex++));
            chCode2 = char2Byte(bytesStr.charAt(nBytesIndex++));
            bOut[nOutIndex++] = (byte) ((chCode << 4) + chCode2);
        }
        return bOut;
    }

    /**
     * Returns the 0-15 value of one hex digit in either letter case, or -1 for any other
     * character.
     */
    public static byte char2Byte(char ch) {
        byte chCode;
        if ('a' <= ch && ch <= 'f') {
            chCode = (byte) (ch - 'a' + 10);
        } else if ('A' <= ch && ch <= 'F') {
            chCode = (byte) (ch - 'A' + 10);
        } else if ('0' <= ch && ch <= '9') {
            chCode = (byte) (ch - '0');
        } else {
            chCode = (byte) -1;
        }
        return chCode;
    }
}
