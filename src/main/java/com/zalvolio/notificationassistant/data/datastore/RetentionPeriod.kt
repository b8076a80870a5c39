package com.zalvolio.notificationassistant.data.datastore

import java.util.concurrent.TimeUnit

enum class RetentionPeriod(val title: String, val durationMs: Long?) {
    HOURS_24("24 小時 (預設)", TimeUnit.HOURS.toMillis(24)),
    DAYS_3("3 天", TimeUnit.DAYS.toMillis(3)),
    DAYS_7("7 天", TimeUnit.DAYS.toMillis(7)),
    DAYS_14("14 天", TimeUnit.DAYS.toMillis(14)),
    /**
     * Fixed at 30 days, not a calendar month.
     */
    MONTH_1("1 個月 (30天)", TimeUnit.DAYS.toMillis(30)),
    /**
     * A null duration marks the only period with no time limit.
     */
    FOREVER("永久保留", null)
}
