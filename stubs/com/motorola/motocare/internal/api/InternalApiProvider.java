/*
 * Stand-in for the API provider (authority com.motorola.motocare.internal.api) of the companion
 * program com.motorola.motocare.internal, which is not in this repository and which no registry
 * serves. call() answers the methods the app calls with a Bundle holding "method_version" 1 and
 * "return_value", computed from StorageManager, SignalStrength and CellSignalStrength:
 * getSdCardPath and getVolumeState ("StorageHandler"), getLevel and getNumSignalLevels
 * ("SignalStrengthHandler"). Any other call answers null.
 */
package com.motorola.motocare.internal.api;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;

public class InternalApiProvider extends ContentProvider {

    private static final String RETURN_VALUE = "return_value";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if ("StorageHandler".equals(arg) && "getSdCardPath".equals(method)) {
            // The first removable volume, whatever its state; none leaves the value out.
            StorageVolume volume = findVolume(null);
            if (volume != null) {
                result.putString(RETURN_VALUE, volume.getPath());
            }
        } else if ("StorageHandler".equals(arg) && "getVolumeState".equals(method)) {
            StorageVolume volume = extras == null ? null : findVolume(extras.getString("volume_path"));
            if (volume != null) {
                result.putString(RETURN_VALUE, volume.getState());
            }
        } else if ("SignalStrengthHandler".equals(arg) && "getLevel".equals(method)) {
            SignalStrength signalStrength = extras == null ? null
                    : extras.getParcelable("signalStrength");
            if (signalStrength != null) {
                result.putInt(RETURN_VALUE, signalStrength.getLevel());
            }
        } else if ("SignalStrengthHandler".equals(arg) && "getNumSignalLevels".equals(method)) {
            result.putInt(RETURN_VALUE, CellSignalStrength.getNumSignalStrengthLevels());
        } else {
            return null;
        }
        result.putInt("method_version", 1);
        return result;
    }

    /**
     * The volume mounted at path, or with a null path the first removable volume.
     */
    private StorageVolume findVolume(String path) {
        StorageManager storageManager = getContext().getSystemService(StorageManager.class);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            if (path == null ? volume.isRemovable() : path.equals(volume.getPath())) {
                return volume;
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
