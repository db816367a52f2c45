/*
 * Builds the ANR component with a file-backed AnrSessionStore and records the newest instance in a
 * static field. Sessions are opened only when the platform check passes, and the handler is
 * forwarded to the session store.
 */
package com.aliyun.emas.apm.crash.anr;

import android.content.Context;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;

import com.aliyun.emas.apm.crash.internal.CrashAnalysisAnrComponent;
import com.aliyun.emas.apm.crash.internal.CrashAnalysisAnrHandler;
import com.aliyun.emas.apm.crash.internal.Logger;
import com.aliyun.emas.apm.crash.internal.persistence.FileStore;

public class CrashAnalysisAnrComponentImpl implements CrashAnalysisAnrComponent {

    public static CrashAnalysisAnrComponentImpl create(Context context) {
       AnrSessionStore store = new AnrSessionStore(context,new FileStore(context));
        // Each create call replaces the static instance, so it refers to the most recently created
        // component.
        instance= new CrashAnalysisAnrComponentImpl(store);
        return instance;
    }

    public String sessionId;

    public AnrSessionStore sessionStore;

    public static CrashAnalysisAnrComponentImpl instance;

    public CrashAnalysisAnrComponentImpl(AnrSessionStore store) {
        this.sessionStore = store;
    }



    /**
     * SDK 34 and below are supported, and anything above SDK 35 is not. On SDK 35 support depends
     * on the page size, so a 16384-byte page gives false.
     */
    @Override
    public boolean isAnrDetectedSupported() {
        int version = Build.VERSION.SDK_INT;
        if (version <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }
        if (version > Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return false;
        }
        // Android 15上大于4KB的内存页不支持ANR检测
        return !isLargePageSize();
    }

    @Override
    public void prepareAnrSession(String anrSessionId) {
        // When unsupported, sessionId stays unchanged and no session is opened.
        if (isAnrDetectedSupported()){
            Logger.getLogger().v("prepare anr open session: "+anrSessionId);
            this.sessionId = anrSessionId;
            sessionStore.openSession(anrSessionId);
        }

    }

    @Override
    public void setAnrHandler(CrashAnalysisAnrHandler anrHandler) {
        sessionStore.setAnrHandler(anrHandler);
    }

    public final boolean isLargePageSize() {
        // The page size is queried only on Q and later. Older versions, or a failed sysconf call,
        // count as not large.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                long pageSize = Os.sysconf(OsConstants._SC_PAGESIZE);
                return pageSize > 4096L;
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }


}
