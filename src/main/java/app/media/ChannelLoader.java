/*
 * Reads a bundled binary resource, decodes it with a repeating XOR key, and fills the public
 * static channel settings from it in a fixed field order, including any embedded images.
 * formatVersion turns the loaded version byte into display text. loadChannel must run before these
 * fields are read; after a failure, the fields keep whatever was assigned before the error.
 */
package app.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 渠道配置加载器。
 * 从 JAR 内嵌的 channel.xxl 加密文件中读取渠道配置信息。
 */
public final class ChannelLoader {

    public static String sponsorId = "";
    public static String sponsorKey = "";
    public  static String channelName = "";

    public static byte bannerMode = 0;
    public static byte extraMode = 0;

    public static Image[] images = null;
    public static int[] imageIds = null;

    public static String serverUrl = "";
    public static int versionCode;
    public static boolean trialMode = false;
    public static String[] urls = { "", "" };
    public static byte category;
    public static String region = "";

    private static boolean hasSponsor = false;
    public static boolean enabled;
    public static String infoText = "";

    private ChannelLoader() {}

    /**
     * 将版本号格式化为“主版本.次版本”字符串，次版本为 0 时只返回主版本。
     * 参数未使用。
     */
    public static String formatVersion(boolean flag) {
        // The version byte holds the major version in its tens and the minor in its units: 12
        // gives "1.2" and 10 gives "1".
        int major = versionCode / 10;
        int minor = versionCode % 10;
        return new StringBuffer().append(major).append("").append(minor == 0 ? "" : ".").append(minor == 0 ? "" : String.valueOf(minor)).toString();
    }

    /**
     * 加载渠道配置文件。
     * 读取并解密 /channel.xxl，解析其中的渠道配置；成功返回 true，出错返回 false。
     */
    public static boolean loadChannel() {
        try {
            // A missing resource gives null here, and the resulting exception is caught below, so
            // the method returns false.
            InputStream in = "".getClass().getResourceAsStream("/channel.xxl");
            byte[] keyBytes = "<channel-xor-key>".getBytes();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int len;
            // Reads the whole file into memory until read returns 0 or -1, because decoding needs
            // every byte.
            while ((len = in.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }
            in.close();
            byte[] data = baos.toByteArray();
            baos.close();
            // 按字节与密钥循环异或解密
            for (int i = 0; i < data.length; i++) {
                data[i] ^= keyBytes[i % keyBytes.length];
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Fields are read in a fixed order and some are read only to be discarded, so the file
            // layout must match exactly; the two sponsor strings are present only when the flag
            // byte is 1.
            dis.readShort();
            hasSponsor = dis.readByte() == 1;
            dis.readUTF();
            if (hasSponsor) {
                sponsorId = dis.readUTF();
                sponsorKey = dis.readUTF();
            }
            channelName = dis.readUTF();
            dis.readUTF();
            dis.readUTF();
            trialMode = dis.readByte() == 1;
            urls[0] = dis.readUTF();
            urls[1] = dis.readUTF();
            byte imgCount = dis.readByte();
            bannerMode = dis.readByte();
            // Each image is stored as an id, a length, and that many encoded bytes; a count of
            // zero or less leaves images and imageIds null.
            if (imgCount > 0) {
                images = new Image[imgCount];
                imageIds = new int[imgCount];
                for (int i = 0; i < imgCount; i++) {
                    imageIds[i] = dis.readInt();
                    int size = dis.readInt();
                    byte[] imgData = new byte[size];
                    dis.read(imgData);
                    images[i] = Image.createImage(imgData, 0, size);
                }
            }
            dis.readUTF();
            serverUrl = dis.readUTF();
            // Read as a signed byte, so the version ranges from -128 to 127.
            versionCode = dis.readByte();
            infoText = dis.readUTF();
            dis.readByte();
            category = dis.readByte();
            region = dis.readUTF();
            enabled = dis.readByte() == 1;
            dis.close();
            bais.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
