/*
 * Starts the adapter singleton for remote logging and performance monitoring. create builds an
 * adapter config from the APM options, enables the requested plugins, applies the debug flag and
 * starts the adapter. It then subscribes to UserNick events so that later nickname changes reach
 * the adapter. The returned ApmRemoteLog holds no state and only marks that startup ran.
 */
package com.aliyun.emas.apm.remote.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.ha.adapter.AliHaAdapter;
import com.alibaba.ha.adapter.AliHaConfig;
import com.alibaba.ha.adapter.Plugin;
import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmProductOptions;
import com.aliyun.emas.apm.events.Subscriber;
import com.aliyun.emas.apm.user.UserNick;

import java.util.List;

public class ApmRemoteLog {

    private ApmRemoteLog() {

    }

    /* package */ static ApmRemoteLog create(ApmContext apmContext,
                                             boolean tLogEnabled,
                                             boolean apmEnabled,
                                             Subscriber subscriber) {
        AliHaConfig aliHaConfig = buildConfig(apmContext.getOptions());
        // Plugins are added before start so they are in place when the adapter starts; with both
        // flags false no plugin is added, but the adapter is still started.
        if (tLogEnabled) {
            AliHaAdapter.getInstance().addPlugin(Plugin.tlog);
        }
        if (apmEnabled) {
            AliHaAdapter.getInstance().addPlugin(Plugin.apm);
        }
        AliHaAdapter.getInstance().openDebug(apmContext.getOptions().isOpenDebug());
        AliHaAdapter.getInstance().start(aliHaConfig);

        // Each UserNick event's payload is cast and its nickname forwarded, so the nickname from
        // the options at startup can be replaced later.
        subscriber.subscribe(UserNick.class, event -> {
            UserNick userNick = (UserNick) event.getPayload();
            AliHaAdapter.getInstance().updateUserNick(userNick.getUserNick());
        });
        return new ApmRemoteLog();
    }


    /* ---------- Internal methods ---------- */

    private static AliHaConfig buildConfig(ApmOptions apmOptions) {
        AliHaConfig aliHaConfig = new AliHaConfig();
        aliHaConfig.appKey = apmOptions.getAppKey();
        aliHaConfig.appSecret = apmOptions.getAppSecret();
        aliHaConfig.rsaPublicKey = apmOptions.getAppRsaSecret();
        aliHaConfig.application = apmOptions.getApplication();
        // The context comes from the application object, so getApplication must not return null.
        aliHaConfig.context = aliHaConfig.application.getApplicationContext();
        aliHaConfig.isAliyunos = false;
        aliHaConfig.channel = apmOptions.getChannel();
        aliHaConfig.userNick = apmOptions.getUserNick();
        aliHaConfig.appVersion = getAppVersion(apmOptions.getApplication());
        aliHaConfig.noCollectionDataType = apmOptions.getNoCollectionDataType();
        List<ApmProductOptions> productOptions = apmOptions.getProductOptions();
        // Starts at 20 and is overwritten by every RemoteLogOptions found in the product options,
        // so when several are present the last one in the list wins.
        aliHaConfig.tlogFileMaxSize = 20L;
        for (ApmProductOptions productOption : productOptions) {
            if (productOption instanceof RemoteLogOptions) {
                aliHaConfig.tlogFileMaxSize = ((RemoteLogOptions) productOption).getRemoteLogFileMaxSize();
            }
        }
        return aliHaConfig;
    }

    /**
     * Returns the package's versionName, or "0.0" when that name is null or the lookup throws
     * NameNotFoundException.
     */
    private static String getAppVersion(Context context) {
        String version = "0.0";
        String pkName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkName, 0);
            String versionNameTemp = packageInfo.versionName;
            if (null != versionNameTemp) {
                version = versionNameTemp;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

}
