/*
 * Lays out the app's one window: the rendered scene on the left and the material editor on the
 * right, both fed by one RenderSpec state held here. The editor never changes that state in place.
 * It hands back a whole new spec, which is stripped of unused blobs before it is stored. Storing
 * it makes SceneDisplayRoot render again and EditTabs recompose from the same spec.
 */
package org.dravonia.grmapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.dravonia.grmapp.renderclient.make_test_scene
import org.dravonia.grmapp.ui.EditTabs
import org.dravonia.grmapp.ui.SceneDisplayRoot
import protokt.v1.grm.protobuf.RenderConfig
import protokt.v1.grm.protobuf.UInt2

@Composable
internal fun App() {
    // Kept across recompositions and starts from the test scene at 512 by 512.
    var renderSpec by remember { mutableStateOf(RenderSpec(make_test_scene(), RenderConfig{resolution = UInt2 {x = 512u; y = 512u}})) }

    // safeContentPadding keeps the content clear of the window's insets, and TopStart pins the row
    // to the top left.
    Box(modifier = Modifier.safeContentPadding().fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Row() {
            // Weights 5 and 4 give the display five ninths of the row width.
            Box(modifier = Modifier.weight(5.0F)) {
                SceneDisplayRoot(renderSpec)
            }
            Box (modifier = Modifier.weight(4.0F)) {
                EditTabs(renderSpec) {
                    // Each edit replaces the whole spec, so the display and the editor recompose
                    // from the same state.
                    renderSpec = it.trimmedBlobs()
                }
            }
        }
    }
}
