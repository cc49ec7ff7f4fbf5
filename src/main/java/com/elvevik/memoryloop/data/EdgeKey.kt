package com.elvevik.memoryloop.data

/** 无向边的键 "a|b"：两端 id 按固定顺序排列，(a,b) 与 (b,a) 得到同一个键。 */
fun edgeKey(a: String, b: String): String = if (a <= b) "$a|$b" else "$b|$a"
