/*
 * Registers the lag-analysis component with the component container. It declares a required
 * SettingProvider, builds the component through the companion's createComponent, and publishes a
 * library version entry under the same name.
 */
package com.aliyun.emas.apm.crash.lag

import com.aliyun.emas.apm.components.Component
import com.aliyun.emas.apm.components.ComponentContainer
import com.aliyun.emas.apm.components.ComponentRegistrar
import com.aliyun.emas.apm.components.Dependency
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagComponent
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent
import com.aliyun.emas.apm.settings.SettingProvider

internal class CrashAnalysisLagRegistrar : ComponentRegistrar {

    companion object {

        @JvmStatic
        fun createComponent(container: ComponentContainer): CrashAnalysisLagComponent {
            // This lookup works because getComponents declares SettingProvider as a required
            // dependency of this component.
            val settingProvider = container.get(SettingProvider::class.java)
            return CrashAnalysisLagFactory.create(settingProvider)
        }
    }


    override fun getComponents(): List<Component<*>> {
        return listOf(
            /*
             * Register CrashAnalysisLagComponent
             */
            Component.builder(CrashAnalysisLagComponent::class.java)
                .name("ApmCrashAnalysisLag")
                .add(Dependency.required(SettingProvider::class.java))
                .factory { CrashAnalysisLagRegistrar.createComponent(it) }
                .build(),

            LibraryVersionComponent.create("ApmCrashAnalysisLag", "1.0.0")
        )
    }

}
