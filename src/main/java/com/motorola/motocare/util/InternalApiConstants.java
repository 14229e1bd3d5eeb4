/*
 * Holds the content URI for the app's internal API provider authority.
 */
package com.motorola.motocare.util;

import android.net.Uri;

public class InternalApiConstants {
    public static final Uri MOTOCARE_INTERNAL_API_URI = Uri.parse("content://com.motorola.motocare.internal.api");
}
