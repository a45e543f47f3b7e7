// Stand-in for the Mapbox Maps SDK's expression DSL functions in com.mapbox.maps.extension.style.expressions.dsl.generated
// (not served).
package com.mapbox.maps.extension.style.expressions.dsl.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression

fun all(block: Expression.ExpressionBuilder.() -> Unit): Expression = Expression.ExpressionBuilder("all").apply(block).build()

fun get(key: String): Expression = Expression.ExpressionBuilder("get").literal(key).build()

fun literal(value: String): Expression = Expression.ExpressionBuilder("literal").literal(value).build()
