/*
 * Holds fixed composable lambdas: an alarm icon and three Arabic text labels. Each is built once
 * as an object val, so every caller reuses the same lambda instance.
 */
package com.prineren.fajralarm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessAlarm
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsRingActivityKt {
  /**
   * A null contentDescription marks the icon as decorative; 20 dp of padding on each side of the
   * 36 dp icon gives a 76 dp square.
   */
  val accessAlarmIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.AccessAlarm,
      contentDescription = null,
      modifier = Modifier.padding(20.dp).size(36.dp),
      tint = Gold,
    )
  }

  /**
   * The RowScope receiver fits the content slot of Material3 buttons.
   */
  val scanStopCodeLabel: @Composable RowScope.() -> Unit = {
    Text("امسح رمز الإيقاف")
  }

  val enterBackupCodeLabel: @Composable RowScope.() -> Unit = {
    Text("إدخال الرمز الاحتياطي")
  }

  val stopAdhanLabel: @Composable RowScope.() -> Unit = {
    Text("أوقف الأذان")
  }
}
