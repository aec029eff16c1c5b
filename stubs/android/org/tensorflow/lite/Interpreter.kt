// Stand-in for org.tensorflow:tensorflow-lite (Interpreter): the package on Maven Central is an Android AAR whose
// native runtime cannot run on this JVM. The model given is a placeholder asset that names its output shape
// ("output <dims>"); run fills the output arrays from the input by a fixed arithmetic rule: output value k is the
// mean of the k-th of as many equal runs of the input values as the output has values.
package org.tensorflow.lite

import java.nio.ByteBuffer

class Interpreter(model: ByteBuffer) : AutoCloseable {
    private val outputShape: IntArray

    init {
        val bytes = ByteArray(model.remaining()).also { model.duplicate().get(it) }
        val header = String(bytes, Charsets.UTF_8).lineSequence()
            .firstOrNull { it.startsWith("output ") }
            ?: throw IllegalArgumentException("Not a model file: no output shape")
        outputShape = header.removePrefix("output ").trim().split(Regex("\\s+")).map(String::toInt).toIntArray()
    }

    class Tensor(private val dims: IntArray) {
        fun shape(): IntArray = dims.copyOf()
    }

    fun getOutputTensor(index: Int): Tensor {
        require(index == 0) { "Output index $index out of range" }
        return Tensor(outputShape)
    }

    fun run(input: Any, output: Any) {
        val values = flatten(input)
        val outputs = FloatArray(count(output))
        if (values.isNotEmpty()) {
            for (k in outputs.indices) {
                val from = (k.toLong() * values.size / outputs.size).toInt()
                val to = maxOf(from + 1, ((k + 1).toLong() * values.size / outputs.size).toInt())
                var sum = 0.0
                for (i in from until minOf(to, values.size)) sum += values[i]
                outputs[k] = (sum / (minOf(to, values.size) - from)).toFloat()
            }
        }
        fill(output, outputs, 0)
    }

    /**
     * Frees nothing; the library's close releases the native interpreter, after which calls fail.
     */
    override fun close() {}

    private fun flatten(input: Any): FloatArray = when (input) {
        is ByteBuffer -> input.duplicate().order(input.order()).rewind().asFloatBuffer().let { floats ->
            FloatArray(floats.remaining()).also { floats.get(it) }
        }
        is FloatArray -> input
        is Array<*> -> input.map { flatten(it!!) }.reduceOrNull { a, b -> a + b } ?: FloatArray(0)
        else -> throw IllegalArgumentException("Unsupported input ${input.javaClass}")
    }

    private fun count(output: Any): Int = when (output) {
        is FloatArray -> output.size
        is Array<*> -> output.sumOf { count(it!!) }
        else -> throw IllegalArgumentException("Unsupported output ${output.javaClass}")
    }

    private fun fill(output: Any, values: FloatArray, offset: Int): Int = when (output) {
        is FloatArray -> {
            values.copyInto(output, 0, offset, offset + output.size)
            offset + output.size
        }
        is Array<*> -> output.fold(offset) { at, part -> fill(part!!, values, at) }
        else -> offset
    }
}
