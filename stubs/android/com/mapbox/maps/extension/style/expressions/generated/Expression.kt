// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.extension.style.expressions.generated.Expression (not served):
// an operator and its arguments, kept as built; the stand-in map does not evaluate expressions.
package com.mapbox.maps.extension.style.expressions.generated

class Expression internal constructor(val operator: String, val arguments: List<Any>) {

    override fun toString() = "[\"$operator\"${arguments.joinToString("") { ", $it" }}]"

    class ExpressionBuilder(private val operator: String) {
        private val arguments = ArrayList<Any>()

        fun get(key: String) = apply { arguments += Expression("get", listOf(key)) }
        fun literal(value: Long) = apply { arguments += value }
        fun literal(value: String) = apply { arguments += value }
        fun gte(block: ExpressionBuilder.() -> Unit) = apply { arguments += ExpressionBuilder(">=").apply(block).build() }
        fun lt(block: ExpressionBuilder.() -> Unit) = apply { arguments += ExpressionBuilder("<").apply(block).build() }
        fun build() = Expression(operator, arguments.toList())
    }

    companion object {
        @JvmStatic
        fun concat(vararg expressions: Expression) = Expression("concat", expressions.toList())
    }
}
