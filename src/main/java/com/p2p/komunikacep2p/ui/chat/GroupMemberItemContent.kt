/*
 * Draws one group member as a full-width row. The member's peerId sits on the left as small
 * bulleted text. SpaceBetween pushes a GroupMemberBadge to the right edge, inside a rounded
 * primary-container surface. The row has only 2 dp of vertical padding, so consecutive members sit
 * close together.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.komunikacep2p.data.GroupMember

class GroupMemberItemContent(
    private val items: List<GroupMember>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here, so the row count given to the lazy list must equal
        // the size of items.
        val member = items[index]
        // Top alignment keeps the badge level with the first line of text when a long peerId
        // wraps.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp, horizontal = 0.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(text = "• ${member.peerId}", fontSize = 12.sp)
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = MaterialTheme.colorScheme.primaryContainer
            ) {
                GroupMemberBadge(member)
            }
        }
    }
}
