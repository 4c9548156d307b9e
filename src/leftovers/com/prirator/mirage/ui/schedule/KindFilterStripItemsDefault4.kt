/*
 * Renders one chip of the set-kind filter as an item of a lazy list. The kind at the given index
 * is compared with the selected kind, and the chip is drawn as a circle-shaped, glass-styled Box
 * holding a single-line label. A null kind stands for the "all" option, and tapping a chip passes
 * its own kind, null included, to the selection callback. The scope and index are checked against
 * the previous composition first, so an unchanged chip can skip its body. The click lambda is kept
 * across recompositions and is rebuilt only when the callback or the kind changes.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.prirator.mirage.core.logic.ScheduleFormatters
import com.prirator.mirage.core.model.SetKind
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

import java.util.List

import kotlin.Unit
import kotlin.jvm.functions.Function4

class KindFilterStripItemsDefault4(
  private val items: List<SetKind?>,
  private val selectedKindInlined: SetKind?,
  private val onSelectKindInlined: Function1<SetKind?, Unit>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    // Holds the caller's change flags together with the results of this method's own comparisons
    // of scope and index.
    var dirty: Int
    sourceInformation(composer, "CN(it)179@8971L22:LazyDsl.kt#428nma")
    // Record whether the scope and index arguments changed since the last composition
    if (changed and 6 == 0) {
      // Bits 0x6 are clear when the caller did not report on scope, so the composer compares it
      // and records 0x4 if it changed or 0x2 if it did not.
      dirty = changed or (
        if (composer.changed(scope)) 0x4 else 0x2
        )
    }
    else {
      dirty = changed
    }
    // Index works the same way in bits 0x30, recording 0x20 if it changed or 0x10 if it did not.
    if (changed and 0x30 == 0) {
      dirty = dirty or (
        if (composer.changed(index)) 0x20 else 0x10
        )
    }
    // The body may be skipped only when dirty masked by 0x93 equals 0x92. For example, changed =
    // 0x80 with scope and index both unchanged gives 0x80 | 0x2 | 0x10 = 0x92.
    if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
          802480018,
          dirty,
          -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:179)",
        )
      }
      val kind: SetKind? = items.get(index)
      composer.startReplaceGroup(1113442726)
      sourceInformation(composer, "CN(kind)*1304@53618L22,1296@53201L905:ScheduleTab.kt#8d40y6")
      // Plain equality, so a null selection matches the null "all" chip and makes it the selected
      // one.
      val selected: Boolean = selectedKindInlined == kind
      val m1: Modifier = Modifier.defaultMinSize(minHeight = 40.dp)
      val shape: Shape = CircleShape
      val style: GlassStyle
      // The selected chip uses the primary button glass, and every other chip uses the ordinary
      // button glass.
      if (selected) {
        style = GlassStyle.primaryButton
      }
      else {
        style = GlassStyle.button
      }
      // The tag is "kind_" followed by the kind's name, or "kind_all" when the kind is null.
      val chipModifier: Modifier = m1.mirageGlass(
        shape,
        style,
        tag = "kind_" + (kind?.name ?: "all"),
      )
      // Click handler remembered per callback and kind
      sourceInformationMarkerStart(composer, 1975594106, "CC(remember):ScheduleTab.kt#9igjgp")
      // Null maps to -1 so the "all" chip never shares the key of the kind whose ordinal is 0.
      // Either key changing, or nothing being stored yet, rebuilds the lambda.
      val invalid: Boolean = composer.changed(onSelectKindInlined) or composer.changed(kind?.ordinal ?: -1)
      var remembered: Any? = composer.rememberedValue()
      if (invalid || remembered === Composer.Empty) {
        remembered = { -> onSelectKindInlined.invoke(kind) }
        composer.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick: () -> Unit = remembered as () -> Unit
      sourceInformationMarkerEnd(composer)
      // The click area covers the whole glass chip, and the 16 dp horizontal padding is applied
      // inside it, around the label.
      val clickModifier: Modifier = chipModifier
        .clickable(role = Role.Tab, onClick = onClick)
        .padding(horizontal = 16.dp)
      val contentAlignment: Alignment = Alignment.Center
      // Box layout node holding the label
      sourceInformationMarkerStart(
        composer,
        1042775818,
        "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3431L131:Box.kt#2w3rfo",
      )
      // Centres the label, and false leaves the incoming minimum constraints off the child, so
      // only the Box itself gets the 40 dp minimum height.
      val measurePolicy: MeasurePolicy = maybeCachedBoxMeasurePolicy(contentAlignment, false)
      sourceInformationMarkerStart(
        composer,
        -1159599143,
        "CC(Layout)N(content,modifier,measurePolicy)81@3362L27,84@3528L415:Layout.kt#80mrfh",
      )
      val compositeKeyHash: Int = composer.compositeKeyHashCode.hashCode()
      val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
      val materializedModifier: Modifier = composer.materializeModifier(clickModifier)
      val factory: () -> ComposeUiNode = ComposeUiNode.Constructor
      sourceInformationMarkerStart(
        composer,
        -553112988,
        "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp",
      )
      if (composer.applier !is Applier<*>) {
        invalidApplier()
      }
      composer.startReusableNode()
      // On first insertion a new layout node is created; on later compositions the existing node
      // is reused and only its properties are updated.
      if (composer.inserting) {
        composer.createNode(factory)
      }
      else {
        composer.useNode()
      }
      val updater = Updater<ComposeUiNode>(composer)
      // Measure policy, composition locals and the composite key hash are written to the node
      // before the modifier.
      updater.set(
        measurePolicy,
        ComposeUiNode.SetMeasurePolicy,
      )
      updater.set(
        localMap,
        ComposeUiNode.SetResolvedCompositionLocals,
      )
      updater.set(
        compositeKeyHash,
        ComposeUiNode.SetCompositeKeyHash,
      )
      updater.reconcile(
        ComposeUiNode.ApplyOnDeactivatedNodeAssertion,
      )
      updater.set(
        materializedModifier,
        ComposeUiNode.SetModifier,
      )
      sourceInformationMarkerStart(composer, 1833054614, "C72@3476L9:Box.kt#2w3rfo")
      val boxScope: BoxScope = BoxScopeInstance
      sourceInformationMarkerStart(composer, 459511530, "C1308@53777L315:ScheduleTab.kt#8d40y6")
      // The label keeps to one line with no wrapping, and it switches to the primary button text
      // colour when the chip is selected.
      Text(
        text = ScheduleFormatters.kindLabel(kind),
        color = if (selected) MirageColors.primaryButtonText else MirageColors.textPrimary,
        softWrap = false,
        maxLines = 1,
        style = MirageType.detailMedium,
        composer = composer,
        changed = 0,
        changed1 = 27648,
      )
      // Markers close in reverse order of opening: the two content markers close before the node
      // ends, and the composable-node, Layout and Box markers close after it.
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      composer.endNode()
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    else {
      // When nothing changed, the previous output for this chip is kept as it is.
      composer.skipToGroupEnd()
    }
  }
}
