/*
 * Converts any Serializable object graph to a single-line Base64 string and back, with an int
 * format version written ahead of the object and checked by deSerialize before the object is read.
 * Both methods catch every exception, log it and return null, so null from either one means the
 * conversion failed; a null input to deSerialize also gives null.
 */
package com.motorola.motocare.util;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Serializer {
    public static final String serialize(Object object) {
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;
        String r = null;

        try {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            // The version int comes before the object, and deSerialize reads it first and accepts
            // only 1, so a change to this layout needs the number changed on both sides.
            oos.writeInt(1);
            oos.writeObject(object);
            // These flags must match the ones used for decoding in deSerialize; NO_WRAP keeps the
            // result on one line.
            r = Base64.encodeToString(bos.toByteArray(), Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception ex) {
            // On any failure, such as an object that cannot be serialized, r stays null and that
            // is what is returned.
            Log.e("MC_Serializer", "serializeObject: " + ex.toString());
        } finally {
            if(oos != null) {
                try {
                    // Closing the object stream also closes the byte stream it wraps.
                    oos.close();
                }
                catch (Exception ex) {
                        Log.e("MC_Serializer", "serializeObject close: " + ex.toString());
                }
            }
        }

        return r;
    }

    public static final Object deSerialize(String s) {
        ByteArrayInputStream byteArrayInputStream = null;
        ObjectInputStream objectInputStream = null;
        Object o = null;

        if(s != null) {
            try {
                byteArrayInputStream = new ByteArrayInputStream(Base64.decode(s, Base64.NO_PADDING | Base64.NO_WRAP));
                objectInputStream = new ObjectInputStream(byteArrayInputStream);

                int version = objectInputStream.readInt();
                // Any other version gives null rather than reading a stream of unknown layout.
                if (version == 1) {
                    o = objectInputStream.readObject();
                } else {
                    Log.e("MC_Serializer", "Version mismatch in deSerialize.  Read version="+version);
                }
            }
            catch(Exception ex) {
                Log.e("MC_Serializer", "Exception in deSerializeObject s="+s+" e="+ex);
            }
            finally {
                if(objectInputStream != null) {
                    try {
                        objectInputStream.close();
                    }
                    catch (Exception ex) {
                        Log.e("MC_Serializer", "deSerializeObject close:" + ex.toString());
                    }
                }
            }
        }

        return o;
    }
}
