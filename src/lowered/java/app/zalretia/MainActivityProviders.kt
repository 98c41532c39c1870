/*
 * Groups small no-argument providers in one class, with classId choosing what invoke returns. The
 * results are fixed Unit or null values, errors for a missing composition local, the current time
 * in seconds or milliseconds, and the native core's version string. The remaining cases return
 * kotlinx.serialization descriptors for Unit and for the JSON element serializers.
 */
package app.zalretia

import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptorImpl
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.internal.compactArray
import kotlinx.serialization.json.JsonArraySerializer
import kotlinx.serialization.json.JsonLiteralSerializer
import kotlinx.serialization.json.JsonNullSerializer
import kotlinx.serialization.json.JsonObjectSerializer
import kotlinx.serialization.json.JsonPrimitiveSerializer
import zenratix.Zenratix

// Several argument-less lambdas sharing one class; classId selects the body.
class MainActivityProviders(val classId: Int) : Function0<Any?> {

    /**
     * The extra argument is accepted and then dropped, so both constructors give the same object
     * for a given classId.
     */
    constructor(classId: Int, ignored: Any?) : this(classId)

    override fun invoke(): Any? {
        return when (classId) {
            0 -> Unit
            1 -> null
            2 -> throw IllegalStateException("CompositionLocal LocalLifecycleOwner not present")
            3 -> null
            4 -> throw IllegalStateException("CompositionLocal LocalSavedStateRegistryOwner not present")
            // Whole seconds come from integer division, so 12,345 ms gives 12.
            5 -> System.currentTimeMillis() / 1000L
            6 -> {
                val version: String = Zenratix.version()
                version
            }
            7 -> System.currentTimeMillis() / 1000L
            // Returns milliseconds, unlike cases 5 and 7.
            8 -> System.currentTimeMillis()
            9 -> Unit
            // Builds a descriptor named kotlin.Unit with the kind taken from StructureKind.MAP and
            // no elements. The other paths pass a message to m$1 and leave the result null if that
            // call returns.
            10 -> {
                val kind = StructureKind.MAP.`INSTANCE$3`
                val elements = emptyArray<SerialDescriptor>()
                var descriptor: SerialDescriptorImpl? = null
                if (!"kotlin.Unit".isBlank()) {
                    if (kind != StructureKind.MAP.`INSTANCE$1`) {
                        val builder = ClassSerialDescriptorBuilder("kotlin.Unit")
                        descriptor = SerialDescriptorImpl(
                            "kotlin.Unit", kind, builder.elementNames.size, elements.toList(), builder
                        )
                    } else {
                        `Arrangement$$ExternalSyntheticLambda0`.`m$1`("For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead")
                    }
                } else {
                    `Arrangement$$ExternalSyntheticLambda0`.`m$1`("Blank serial names are prohibited")
                }
                descriptor
            }
            // Runs an empty descriptor list through compactArray.
            11 -> ArrayList<SerialDescriptor>(0).compactArray()
            // Cases 12 and above return the shared descriptors of the JSON primitive, null,
            // literal, object and array serializers.
            12 -> JsonPrimitiveSerializer.descriptor
            13 -> JsonNullSerializer.descriptor
            14 -> JsonLiteralSerializer.descriptor
            15 -> JsonObjectSerializer.descriptor
            else -> JsonArraySerializer.descriptor
        }
    }
}
