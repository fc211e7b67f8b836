/*
 * Replacement (stubs/) for androidx.core's ContextCompat, which no registry here serves: only the
 * member that this app calls, over the platform's own permission check.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public final class ContextCompat {

    private ContextCompat() {}

    /** PERMISSION_GRANTED when this process holds {@code permission}, else PERMISSION_DENIED. */
    public static int checkSelfPermission(Context context, String permission) {
        // Unlike androidx.core, which answers POST_NOTIFICATIONS below API 33 from whether
        // notifications are enabled, this stub always asks the platform.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
