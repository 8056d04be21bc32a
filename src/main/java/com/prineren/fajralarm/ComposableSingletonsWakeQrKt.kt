/*
 * Holds fixed composable lambdas with Arabic text, each created once as an object val and shared
 * by every caller; five are RowScope labels for button content.
 */
package com.prineren.fajralarm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsWakeQrKt {
  val enableScanLabel: @Composable RowScope.() -> Unit = {
    Text("تفعيل المسح")
  }

  val closeLabel: @Composable RowScope.() -> Unit = {
    Text("إغلاق")
  }

  /**
   * It has no RowScope receiver, so it suits a plain slot such as a dialog title.
   */
  val stopByScanTitle: @Composable () -> Unit = {
    Text("إيقاف المنبّه بمسح رمز")
  }

  val saveCodeImageLabel: @Composable RowScope.() -> Unit = {
    Text("حفظ صورة الرمز")
  }

  val allowCameraLabel: @Composable RowScope.() -> Unit = {
    Text("السماح بالكاميرا")
  }

  val backLabel: @Composable RowScope.() -> Unit = {
    Text("رجوع")
  }
}
