/*
 * Renders a group member's role string as one composable Text at 9 sp, padded 4 dp on each
 * horizontal side; as a composable function type it can only be invoked during composition.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.komunikacep2p.data.GroupMember

internal class GroupMemberRoleText(private val member: GroupMember) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = member.role,
            modifier = Modifier.padding(horizontal = 4.dp),
            fontSize = 9.sp
        )
    }
}
