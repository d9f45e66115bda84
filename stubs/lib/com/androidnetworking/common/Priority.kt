// Part of the com.androidnetworking stand-in (see AndroidNetworking.kt). OkHttp runs every request alike, so the
// priority is only kept.
package com.androidnetworking.common

enum class Priority { HIGH }
