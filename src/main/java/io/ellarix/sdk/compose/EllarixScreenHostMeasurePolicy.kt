package io.ellarix.sdk.compose

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

// Passes the incoming constraints unchanged to every child, sizes itself to the
// largest child (or the minimum constraints when there are none) and places all
// children at the origin.
@Suppress("DEPRECATION")
internal object EllarixScreenHostMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Each child gets the same constraints, so with a 0..400 width range each child may take
        // any width in that range.
        val placeables = measurables.map { it.measure(constraints) }
        // With children 120 and 300 wide the width is 300; with no children it falls back to
        // minWidth, which is often 0.
        val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
        val height = placeables.maxOfOrNull { it.height } ?: constraints.minHeight
        return layout(width, height, emptyMap()) {
            // Children overlap at the origin; placeRelative mirrors that position under
            // right-to-left layout.
            for (p in placeables) p.placeRelative(0, 0)
        }
    }
}
