package com.aliyun.emas.apm.report

import com.google.android.gms.tasks.Task

/**
 * 通用数据上报接口
 */
interface Reporter {
    /**
     * 对传入的数据进行上报
     *
     * @param data 上报数据
     * @return 异步 Task 对象, 可以通过其判断上报结果
     */
    fun report(data: ReportData): Task<ReportData>
}
