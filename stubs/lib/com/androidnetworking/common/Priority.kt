// Part of the com.androidnetworking stand-in (see AndroidNetworking.kt). OkHttp runs every request alike, so
// MultiPartBuilder.setPriority takes the priority and ignores it.
package com.androidnetworking.common

/**
 * Only HIGH here; the library's Priority also has LOW, MEDIUM and IMMEDIATE.
 */
enum class Priority { HIGH }
