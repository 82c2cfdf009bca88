/*
 * Builds the rows of an app picker inside a lazy list: an instance is passed as LazyListScope
 * content and emits one row per entry of filteredApps, showing icon, name, package name and a
 * checkbox. Selection lives in the shared SnapshotStateList of package names that the click and
 * checkbox handlers receive. Because each row reads that list while composing, a change to it
 * recomposes the rows.
 */
package org.cyvotia.vpn.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

/**
 * Rows look up filteredApps by index. currentSelection holds package names, not AppInfo objects,
 * so two entries with the same packageName are selected or cleared together.
 */
class AppSelectorList(
    private val filteredApps: List<AppInfo>,
    private val currentSelection: SnapshotStateList<String>
) : Function1<LazyListScope, Unit> {

    override fun invoke(lazyListScope: LazyListScope) {
        // With key = null the lazy list identifies rows by position, so remembered state belongs
        // to an index rather than to an app; keying the icon painter on the icon itself keeps it
        // correct when the list changes.
        lazyListScope.items(
            count = filteredApps.size,
            key = null,
            contentType = AppSelectorItemContentType(AppSelectorNoContentType, filteredApps),
            itemContent = { index ->
                val app = filteredApps[index]
                val isSelected = currentSelection.contains(app.packageName)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = AppSelectorClick(isSelected, currentSelection, app))
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    val icon = app.icon
                    // The drawable is converted to a bitmap only when the icon changes, not on
                    // every recomposition. An app with no icon gets a plain gray square instead.
                    val iconPainter: Painter = remember(icon) {
                        app.icon?.toBitmap()?.asImageBitmap()?.let { BitmapPainter(it) } ?: ColorPainter(
                            Color.Gray)
                    }
                    // The image has no content description; the name text beside it identifies the
                    // app.
                    Image(
                        painter = iconPainter,
                        contentDescription = null,
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(8.dp))
                    )
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives the text column all the width left after the icon, spacer
                    // and checkbox, so long names ellipsize instead of pushing the checkbox off
                    // the row.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            app.name,
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        Text(
                            app.packageName,
                            color = Color.Gray,
                            fontSize = 10.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    // Both the checkbox (through AppSelectorCheck) and a tap on the row (through
                    // AppSelectorClick, which also gets isSelected as read when the row composed)
                    // change the selection.
                    Checkbox(
                        checked = isSelected,
                        onCheckedChange = AppSelectorCheck(currentSelection, app),
                        colors = CheckboxDefaults.colors(
                            checkedColor = Color(0xFF3B82F6),
                            uncheckedColor = Color.Gray
                        )
                    )
                }
            }
        )
    }
}
