package id.co.talvolio.re100

/**
 * rint breaks ties to even, so 0.125.round(2) gives 0.12.
 */
fun Double.round(decimals: Int): Double {
    var multiplier = 1.0
    repeat(decimals) { multiplier *= 10 }
    return Math.rint(this * multiplier) / multiplier
}
