/*
 * Lifecycle contract: register with a context, then unregister it later.
 */
package com.motorola.motocare.trigger;

import android.content.Context;

public interface InternalTrigger {
    public void register(Context context);

    public void unregister(Context context);
}
