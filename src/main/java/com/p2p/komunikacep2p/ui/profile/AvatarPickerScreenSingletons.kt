package com.p2p.komunikacep2p.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Sdílené composable lambdy obrazovky AvatarPickerScreen */
object AvatarPickerScreenSingletons {
    /**
     * Obsah tlačítka pro výběr fotografie z galerie
     */
    internal val pickPhotoButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Vybrat fotografii z galerie",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Obsah titulku
     */
    internal val titleText: @Composable () -> Unit = {
        Text(
            text = "Změna profilové fotky"
        )
    }

    /**
     * Obsah tlačítka Zpět
     */
    internal val backButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Zpět"
        )
    }
}
