/*
 * Registers an eagerly created ApmRemoteLog component that depends on ApmContext and Subscriber,
 * plus a library-version entry for this module. The factory starts remote logging only when the
 * remote-log or performance component class is in the configured component list, and it logs how
 * long startup took.
 */
package com.aliyun.emas.apm.remote.log;

import android.util.Log;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentContainer;
import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.Dependency;
import com.aliyun.emas.apm.events.Subscriber;
import com.aliyun.emas.apm.performance.ApmPerformanceComponent;
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent;

import java.util.Arrays;
import java.util.List;

public class RemoteLogRegistrar implements ComponentRegistrar {

    private ApmRemoteLog createRemoteLog(ComponentContainer componentContainer) {
        ApmContext context = componentContainer.get(ApmContext.class);
        List<?> productComponents = context.getOptions().getComponents();
        // Both checks look for class objects in the options' component list, so the list must hold
        // Class values for either to match.
        boolean remoteLogEnabled = productComponents.contains(ApmRemoteLogComponent.class);
        boolean apmEnabled = productComponents.contains(ApmPerformanceComponent.class);
        // With neither component present, the factory returns null and nothing is started.
        if (remoteLogEnabled || apmEnabled) {
            long startTs = System.currentTimeMillis();
            ApmRemoteLog apmRemoteLog = ApmRemoteLog.create(context, remoteLogEnabled, apmEnabled, componentContainer.get(Subscriber.class));
            long cost = System.currentTimeMillis() - startTs;
            // With both enabled and a 12 ms startup, the message reads "Initializing Performance
            // RemoteLog blocked main for 12 ms".
            Log.i("Apm-RemoteLog", "Initializing" + (apmEnabled ? " Performance" : "") + (remoteLogEnabled ? " RemoteLog" : "") + " blocked main for " + cost + " ms");
            return apmRemoteLog;
        }
        return null;
    }

    @Override
    public List<Component<?>> getComponents() {
        return Arrays.asList(
                Component.builder(ApmRemoteLog.class)
                        .name("ApmRemoteLog")
                        .add(Dependency.required(ApmContext.class))
                        .add(Dependency.required(Subscriber.class))
                        .factory(this::createRemoteLog)
                        .eagerInDefaultApp()
                        .build(),
                LibraryVersionComponent.create("ApmRemoteLog", "2.2.0")
        );
    }
}
