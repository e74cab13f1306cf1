/*
 * Holds the call screen's icon and end-call button content as composable lambdas. They are stored
 * once in object fields, exposed with JvmField, so the same instances are reused rather than built
 * again on each recomposition.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * micVector is defined elsewhere in the package. The end-call icon is the phone icon rotated 135
 * degrees. The RowScope receiver means the button lambda must run inside a row content slot, with
 * an 8 dp gap between icon and text.
 */
internal object CallScreenSingletons {
    // Mikrofon
    @JvmField
    val micIcon: @Composable () -> Unit = {
        Icon(
            imageVector = micVector, contentDescription = "Mikrofon",
            modifier = Modifier.size(28.dp),
            tint = Color.White
        )
    }

    // Ikona ukončit hovor
    @JvmField
    val endCallIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Call, contentDescription = "Ukončit hovor",
            modifier = Modifier
                .size(32.dp)
                .rotate(135.0f),
            tint = Color.White
        )
    }

    // Tlačítko Ukončit (RowScope)
    @JvmField
    val endCallButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Call, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text("Odeslat vzkaz a ukončit")
    }
}
