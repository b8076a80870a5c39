/*
 * Holds fixed pieces of onboarding UI (a warning row, button labels, help text, search-field
 * icons, bulk on/off labels and a small tag) as composable lambda values. Callers pass them into
 * slots of other composables. Lambdas typed with a RowScope or ColumnScope receiver fit slots that
 * expect that scope; the others fit plain slots. None of them holds state. Colours and text styles
 * are read from MaterialTheme each time a lambda runs, so they follow whatever theme surrounds the
 * call site.
 */
package com.zalvolio.notificationassistant.ui.screens.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.RemoveDone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * As properties of an object, each lambda is built once and the same instance is reused at every
 * call site and recomposition, rather than a new lambda being created each time.
 */
internal object ComposableSingletonsOnboardingScreen {

    /**
     * This has no receiver, so it can sit in any layout. The icon is tinted with the error colour,
     * while the text uses onErrorContainer, a pairing meant for an errorContainer background.
     */
    internal val permissionsRequiredWarning: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content description is null because the text beside the icon already carries the
            // message for screen readers.
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.error,
            )
            // The 8 dp gap keeps the 16 dp icon from touching the text.
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "請先完成上方 3 項權限與防殺設定，方可繼續下一步",
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, which lay their
     * children out in a Row.
     */
    internal val previousStepText: @Composable RowScope.() -> Unit = {
        Text(text = "上一步")
    }

    internal val requestPostNotificationsText: @Composable RowScope.() -> Unit = {
        Text(text = "開啟發送通知權限")
    }

    /**
     * The icon (18 dp), the 8 dp spacer and the bold text sit side by side in the caller's row.
     */
    internal val openAppInfoButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "一鍵前往「應用程式資訊」解除受限制設定", fontWeight = FontWeight.Bold)
    }

    /**
     * This uses a smaller 16 dp icon and a 6 dp gap than the app-info button content, so it looks
     * lighter next to it.
     */
    internal val openListenerSettingsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Security,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "前往系統設定開啟通知存取權")
    }

    /**
     * The ColumnScope receiver only satisfies the slot type. The content adds its own Column so it
     * can apply 12 dp of padding.
     */
    internal val restrictedSettingsHelp: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = "💡 出現「應用程式存取權已遭拒絕」時的操作步驟：",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(modifier = Modifier.height(6.dp))
            // The three steps are joined with newlines into a single Text. Steps 1 and 3 quote the
            // labels of the two buttons above, so changing those labels changes what the steps
            // point to.
            Text(
                text = "1. 點擊上方「一鍵前往應用程式資訊」按鈕 (或在桌面長按圖示 ➔ ⓘ 資訊)。\n" +
                    "2. 點擊右上角「三個點（⋮ 選單）」➔ 點選「允許受限制的設定 (Allow restricted settings)」並通過指紋或 PIN 驗證。\n" +
                    "3. 回到此處點擊「前往系統設定開啟通知存取權」，即可正常切換開關！",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    internal val ignoreBatteryOptimizationText: @Composable RowScope.() -> Unit = {
        Text(text = "加入電池最佳化白名單")
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(text = "搜尋應用程式名稱或套件名稱...")
    }

    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
        )
    }

    /**
     * This is the only icon here with a content description, "清除" (clear), so screen readers
     * announce it; every other icon passes null.
     */
    internal val clearIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Clear, contentDescription = "清除")
    }

    internal val filterListIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.FilterList,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    internal val enableAllText: @Composable () -> Unit = {
        Text(text = "全開")
    }

    internal val doneAllIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.DoneAll,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    internal val disableAllText: @Composable () -> Unit = {
        Text(text = "全關")
    }

    internal val removeDoneIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.RemoveDone,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    /**
     * The 4 dp by 1 dp padding keeps this labelSmall tag compact. The onSecondaryContainer colour
     * suits a secondaryContainer background supplied by the caller.
     */
    internal val systemLabel: @Composable () -> Unit = {
        Text(
            text = "系統",
            modifier = Modifier.padding(
                horizontal = 4.dp,
                vertical = 1.dp,
            ),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style =  MaterialTheme.typography.labelSmall
        )
    }
}
