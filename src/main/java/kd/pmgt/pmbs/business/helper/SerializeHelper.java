/*
 * Turns an object into a Base64 string of its Java serialization bytes and back again, so it can
 * be kept where only strings are stored. Both directions wrap checked failures in
 * IllegalStateException.
 */
package kd.pmgt.pmbs.business.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * 对象序列化帮助类（Java 序列化 + Base64，可存入页面缓存）
 */
public class SerializeHelper {

    /** 序列化为字符串 */
    public static String serialize(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Encoding happens after the try block. Closing the object stream first flushes all its
        // bytes into the buffer.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** 由字符串还原对象 */
    public static Object unserialize(String str) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(str)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
