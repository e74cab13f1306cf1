package com.p2p.komunikacep2p.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Sdílené composable lambdy obrazovky AvatarPickerScreen */
object ComposableSingletonsAvatarPickerScreenKt {
    /**
     * Obsah tlačítka pro výběr fotografie z galerie
     */
    internal val lambda1647086308: @Composable RowScope.() -> Unit = {
        Text(
            text = "Vybrat fotografii z galerie",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Lambda klíč pro Title Composable
     */
    internal val lambda439525773: @Composable () -> Unit = {
        Text(
            text = "Změna profilové fotky"
        )
    }

    /**
     * Obsah tlačítka Zpět
     */
    internal val lambda256385708: @Composable RowScope.() -> Unit = {
        Text(
            text = "Zpět"
        )
    }
}
